/*
 * Defines one catalogue of named command options, so the DSL can refer to them as Kotlin
 * properties instead of raw key strings. Each property is built once, when the object is first
 * accessed, by an OptionDef factory chosen by value kind: boolean, integer, duration, number,
 * direction, text, element, target, entries or items. Some options pass a ValueType to narrow
 * their kind. Several key strings are reused by two properties of different kinds.
 */
package dsl

object CommandProperties {
    // Behavior
    val optional = OptionDef.boolOption("optional")
    val retryOnFail = OptionDef.intOption("retryOnFail")

    // Selector
    val text = OptionDef.text("text")
    val id = OptionDef.text("id")
    val testTag = OptionDef.text("testTag")
    val containsText = OptionDef.text("containsText")
    val textRegex = OptionDef.text("textRegex")
    val label = OptionDef.text("label")
    val className = OptionDef.text("className")
    val index = OptionDef.intOption("index")
    val enabled = OptionDef.boolOption("enabled")
    val clickable = OptionDef.boolOption("clickable")
    val visible = OptionDef.boolOption("visible")
    /**
     * The only element option here given an explicit ValueType; the spatial element options below
     * use element's single-argument form.
     */
    val childOf = OptionDef.element("childOf", ValueType.String)
    val excludeSubtreesUnder = OptionDef.text("excludeSubtreesUnder")

    // Spatial
    val below = OptionDef.element("below")
    val above = OptionDef.element("above")
    val leftOf = OptionDef.element("leftOf")
    val rightOf = OptionDef.element("rightOf")
    val containsChild = OptionDef.element("containsChild")
    val siblingOf = OptionDef.element("siblingOf")

    // Point and crop
    val point = OptionDef.text("point")
    /**
     * The crop keys mirror the selector keys above with a crop prefix and keep the same kinds:
     * text for cropText through cropClassName, and an integer for cropIndex, matching index.
     */
    val cropText = OptionDef.text("cropText")
    val cropContainsText = OptionDef.text("cropContainsText")
    val cropTextRegex = OptionDef.text("cropTextRegex")
    val cropId = OptionDef.text("cropId")
    val cropTestTag = OptionDef.text("cropTestTag")
    val cropClassName = OptionDef.text("cropClassName")
    val cropIndex = OptionDef.intOption("cropIndex")

    // Wait/timing
    val count = OptionDef.intOption("count")
    val timeout = OptionDef.durationOption("timeout")
    val quick = OptionDef.boolOption("quick")

    // Tap/gesture
    val offsetX = OptionDef.intOption("offsetX")
    val offsetY = OptionDef.intOption("offsetY")
    val duration = OptionDef.durationOption("duration")
    val direction = OptionDef.directionOption("direction")
    /**
     * speed is text narrowed to ValueType.Enum, as are all, as, orientation, on and platform
     * below, while direction has its own directionOption factory.
     */
    val speed = OptionDef.text("speed", ValueType.Enum)
    val distance = OptionDef.numberOption("distance")
    val maxScrolls = OptionDef.intOption("maxScrolls")

    // Swipe/drag
    val from = OptionDef.element("from")
    /**
     * Reuses the key "from" of the element option above but is built as a target, so the two are
     * told apart by the property, not by the key string.
     */
    val fromCoordinate = OptionDef.target("from")
    val toCoordinate = OptionDef.target("to")
    val longPress = OptionDef.boolOption("longPress")

    // App
    val appId = OptionDef.text("appId")
    val androidAppId = OptionDef.text("androidAppId")
    val iosAppId = OptionDef.text("iosAppId")
    val clearState = OptionDef.boolOption("clearState")
    val keepFiles = OptionDef.text("keepFiles")
    val stopApp = OptionDef.boolOption("stopApp")
    /**
     * permissions, arguments and environment are built with entries, while flags below is built
     * with items.
     */
    val permissions = OptionDef.entries("permissions")
    val arguments = OptionDef.entries("arguments")
    val flags = OptionDef.items("flags")
    val environment = OptionDef.entries("environment")

    // Input
    val link = OptionDef.text("link")
    val all = OptionDef.text("all", ValueType.Enum)
    val clearFirst = OptionDef.boolOption("clearFirst")
    val hideKeyboardAfter = OptionDef.boolOption("hideKeyboardAfter")
    val characters = OptionDef.intOption("characters")
    val domain = OptionDef.text("domain")
    val length = OptionDef.intOption("length")
    val format = OptionDef.text("format")
    val into = OptionDef.text("into")
    /**
     * Backticks are needed because as is a Kotlin keyword; the option key itself is the plain
     * string "as".
     */
    val `as` = OptionDef.text("as", ValueType.Enum)
    val expected = OptionDef.text("expected")
    val that = OptionDef.text("that")
    val tolerance = OptionDef.numberOption("tolerance")
    val ignore = OptionDef.element("ignore")
    val crop = OptionDef.element("crop")

    val key = OptionDef.text("key")
    val equals = OptionDef.text("equals")
    val contains = OptionDef.text("contains")
    val interval = OptionDef.durationOption("interval")

    // Media
    val name = OptionDef.text("name")
    val path = OptionDef.text("path")
    val regex = OptionDef.text("regex")
    val folder = OptionDef.text("folder")

    // Device
    val change = OptionDef.text("change")
    val content = OptionDef.text("content")
    val orientation = OptionDef.text("orientation", ValueType.Enum)
    val scale = OptionDef.numberOption("scale")
    /**
     * Shares the key "move" with moveParams in the location group; this one is a duration and the
     * other an entries option.
     */
    val moveTime = OptionDef.durationOption("move")
    val set = OptionDef.text("set")
    val timezone = OptionDef.text("timezone")
    val restore = OptionDef.boolOption("restore")

    // Location
    val moveParams = OptionDef.entries("move")
    val turnParams = OptionDef.entries("turn")
    val tiltParams = OptionDef.entries("tilt")
    /**
     * Uses the same key "set" as the device option set, one as entries and the other as text.
     */
    val setParams = OptionDef.entries("set")
    val reset = OptionDef.boolOption("reset")
    val jump = OptionDef.boolOption("jump")

    // Images
    val imageSource = OptionDef.text("imageSource")
    val on = OptionDef.text("on", ValueType.Enum)
    val size = OptionDef.text("size")

    val phone = OptionDef.text("phone")
    val model = OptionDef.text("model")
    val osVersion = OptionDef.text("osVersion")
    val appVersion = OptionDef.text("appVersion")
    val pushToken = OptionDef.text("pushToken")
    val email = OptionDef.text("email")
    val latitude = OptionDef.numberOption("latitude")
    val longitude = OptionDef.numberOption("longitude")

    // Finger
    val fingerId = OptionDef.intOption("fingerId")
    val match = OptionDef.boolOption("match")

    val command = OptionDef.text("command")
    val app = OptionDef.text("app")
    val language = OptionDef.text("language")
    val message = OptionDef.text("message")

    // Loop/retry
    val times = OptionDef.intOption("times")
    /**
     * The only option here given ValueType.Commands.
     */
    val commands = OptionDef.text("commands", ValueType.Commands)
    /**
     * An element option under the key "visible", which the boolean visible selector option also
     * uses.
     */
    val visibleMatch = OptionDef.element("visible")
    val notVisible = OptionDef.element("notVisible")
    val platform = OptionDef.text("platform", ValueType.Enum)
}
