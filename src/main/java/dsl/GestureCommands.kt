/*
 * Defines the tap and gesture commands of the scripting language, each one a CommandSpec built by
 * createSpec. A spec pairs help text (category, description, usage snippet, scalar hint) with the
 * parameters it accepts. It also holds a function that turns the parsed spec into a command
 * object, and a DsCall that describes the short call form. Parameter lists start from the shared
 * ParamCatalog groups (pointParams, elementParams, gestureParams) and add command-specific
 * CommandProperties through toSpec. The private list is reachable only through
 * GestureCommands.commands.
 */
package dsl

import dsl.DeviceParser.parseOptionalTarget
import dsl.DeviceParser.parseTarget
import dsl.ParamCatalog.directions
import dsl.ParamCatalog.elementParams
import dsl.ParamCatalog.gestureParams
import dsl.ParamCatalog.pointParams
import dsl.RegistryTables.indexOptions
import dsl.SpecFactory.createSpec
import dsl.SpecFactory.keysOf

/**
 * Exposes the file-private gestureCommands list through a getter. Every read returns that same
 * list, which was built once when the top-level property was initialised, so callers never cause
 * the specs to be rebuilt. Code outside this file can reach the specs only through this getter,
 * because the list itself is private. Specs for a new tap or gesture command belong in
 * gestureCommands; this object needs no change.
 */
object GestureCommands {
/** Returns the tap and gesture command specs. */
    val commands: List<CommandSpec> get() = gestureCommands
}

/**
 * Each alias maps the spec name to its DsCall name, for example "tapOn" to "tap" and
 * "scrollUntilVisible" to "scrollTo". Swipe, scroll, pinchIn and pinchOut have no alias because
 * both names are the same. TARGET commands read their element or point from rawValue through
 * parseTarget. The pinch commands use parseOptionalTarget and set subjectOptional, so a bare
 * "pinchIn" is accepted. VALUE commands name the key that the positional value fills, such as
 * direction or fromCoordinate. Properties that take a nested selector, such as from, are listed in
 * anchors. Defaults are given as strings: count "1", distance "0.6", maxScrolls "20", and
 * direction "UP" for scrollTo. The drag spec groups toCoordinate with direction, so that either a
 * drop target or a direction is given.
 */
private val gestureCommands: List<CommandSpec> = listOf(
    createSpec(
        name = "tapOn",
        category = "Tap & Gesture",
        description = "Tap an element or a screen point",
        snippet = """
            tap("Text")
            tap(id("plus"), count = 3)
            tap(point(120, 640))
        """.trimIndent(),
        scalarHint = "Element text, or a screen point \"x,y\"",
        params = pointParams + listOf(
            CommandProperties.count.toSpec("Number of taps", false, "1"),
            CommandProperties.timeout.toSpec("Max wait for the element to appear"),
            CommandProperties.quick.toSpec("Skip the wait for the screen to settle after the tap", false,
                "false"),
            CommandProperties.offsetX.toSpec("Horizontal offset from the element center (px)"),
            CommandProperties.offsetY.toSpec("Vertical offset from the element center (px)"),
        ),
        function = ::toTapCommand,
        call = DsCall(
            name = "tap",
            subject = SelectorRole.TARGET,
            options = indexOptions(
                CommandProperties.count, CommandProperties.timeout, CommandProperties.quick,
                CommandProperties.offsetX, CommandProperties.offsetY),
        ),
        aliases = mapOf("tapOn" to "tap"),
    ),
    createSpec(
        name = "doubleTapOn",
        category = "Tap & Gesture",
        description = "Double-tap an element or a screen point",
        snippet = """
            doubleTap("Text")
            doubleTap(point(120, 640))
        """.trimIndent(),
        scalarHint = "Element text, or a screen point \"x,y\"",
        params = pointParams,
        function = { spec ->
            DoubleTapCommand(
                spec.name,
                spec.kind,
                parseTarget(spec.rawValue, spec.lookup)
            )
        },
        call = DsCall(
            name = "doubleTap",
            subject = SelectorRole.TARGET,
        ),
        aliases = mapOf("doubleTapOn" to "doubleTap"),
    ),
    createSpec(
        name = "longPressOn",
        category = "Tap & Gesture",
        description = "Long-press an element or a screen point",
        snippet = """
            longPress("Text")
            longPress(id("photo"), duration = 2s)
        """.trimIndent(),
        scalarHint = "Element text, or a screen point \"x,y\"",
        params = pointParams + listOf(
            CommandProperties.duration.toSpec("How long to hold")
        ),
        function = { spec ->
            LongPressCommand(
                commandId = spec.name,
                source = spec.kind,
                target = parseTarget(spec.rawValue, spec.lookup),
                duration = spec.lookup.read(CommandProperties.duration)
            )
        },
        call = DsCall(
            name = "longPress",
            subject = SelectorRole.TARGET,
            options = indexOptions(
                CommandProperties.duration,
            ),
        ),
        aliases = mapOf("longPressOn" to "longPress"),
    ),
    createSpec(
        name = "swipe",
        category = "Tap & Gesture",
        description = "Swipe across the screen, or from an element, in a direction",
        snippet = """
            swipe(up, duration = 300ms)
            swipe(left, from = id("carousel"))
        """.trimIndent(),
        scalarHint = "Direction",
        params = listOf(
            CommandProperties.direction.toSpec("Swipe direction", false, null, directions),
            CommandProperties.duration.toSpec("Swipe duration"),
        ) + gestureParams,
        function = ::buildPointerDevice,
        call = DsCall(
            name = "swipe",
            subject = SelectorRole.VALUE,
            valueKey = CommandProperties.direction,
            options = indexOptions(
                CommandProperties.duration, CommandProperties.from),
            anchors = keysOf(CommandProperties.from),
            upper = true,
        ),
    ),
    createSpec(
        name = "scroll",
        category = "Tap & Gesture",
        description = "Scroll the screen, or from an element, one step",
        snippet = """
            scroll
            scroll(down, from = id("feed"), distance = 0.3)
        """.trimIndent(),
        scalarHint = "Direction",
        params = listOf(
            CommandProperties.direction.toSpec("Scroll direction", false, null, directions),
            CommandProperties.speed.toSpec("Swipe speed", false,
                enum = listOf("slow", "fast")),
            CommandProperties.distance.toSpec("Fraction of the screen to scroll (0.1-0.95)",
                false, "0.6")
        ) + gestureParams,
        function = ::buildTouchDevice,
        call = DsCall(
            name = "scroll",
            subject = SelectorRole.VALUE,
            valueKey = CommandProperties.direction,
            options = indexOptions(
                CommandProperties.speed, CommandProperties.distance,
                CommandProperties.from),
            anchors = keysOf(CommandProperties.from),
            upper = true,
        ),
    ),
    createSpec(
        name = "scrollUntilVisible",
        category = "Tap & Gesture",
        description = "Scroll until an element is on screen",
        snippet = """
            scrollTo("My Text", direction = down)
            scrollTo(id("footer"), maxScrolls = 10, from = id("list"))
        """.trimIndent(),
        scalarHint = "Text of the element to scroll to",
        params = elementParams + gestureParams + listOf(
            CommandProperties.direction.toSpec("Scroll direction", false, "UP", directions),
            CommandProperties.maxScrolls.toSpec("Scroll attempts before giving up",
                false, "20"),
            CommandProperties.timeout.toSpec("Max wait"),
            CommandProperties.speed.toSpec("Swipe speed", false,
                enum = listOf("slow", "fast")),
            CommandProperties.duration.toSpec("Duration of each swipe; overrides speed"),
        ),
        function = ::buildDeviceEntry,
        call = DsCall(
            name = "scrollTo",
            subject = SelectorRole.SELECTOR,
            options = indexOptions(
                CommandProperties.direction, CommandProperties.maxScrolls, CommandProperties.timeout,
                CommandProperties.speed, CommandProperties.duration, CommandProperties.from),
            anchors = keysOf(CommandProperties.from),
        ),
        aliases = mapOf("scrollUntilVisible" to "scrollTo"),
    ),
    createSpec(
        name = "dragAndDrop",
        category = "Tap & Gesture",
        description = "Drag one element onto another, or to the far edge of its container",
        snippet = """
            drag(id("card_a"), to = id("drop_zone"))
            drag(id("slide_thumb"), direction = right)
            drag(point(100, 400), to = point(300, 400), duration = 800ms)
            drag("Item", to = "Trash", longPress = true)
        """.trimIndent(),
        params = listOf(
            CommandProperties.fromCoordinate.toSpec("Element to drag: its text, point(x, y), or a nested selector", true),
            CommandProperties.toCoordinate.toSpec("Drop target: its text, point(x, y), or a nested selector"),
            CommandProperties.direction.toSpec("Instead of to: drag this way to the far edge of the element it sits in (slide-to-confirm)", enum = directions),
            CommandProperties.duration.toSpec("How long the move takes (default: a fast move)"),
            CommandProperties.longPress.toSpec("Press long before moving, for an element dragged only after a long press", false, "false"),
        ),
        // Either a drop target or a direction is given
        groups = listOf(keysOf(CommandProperties.toCoordinate, CommandProperties.direction)),
        function = ::toDragCommand,
        call = DsCall(
            name = "drag",
            subject = SelectorRole.VALUE,
            valueKey = CommandProperties.fromCoordinate,
            options = indexOptions(
                CommandProperties.toCoordinate, CommandProperties.direction,
                CommandProperties.duration, CommandProperties.longPress),
            anchors = keysOf(CommandProperties.fromCoordinate, CommandProperties.toCoordinate),
        ),
        aliases = mapOf("dragAndDrop" to "drag"),
    ),
    createSpec(
        name = "pinchIn",
        category = "Tap & Gesture",
        description = "Pinch in (zoom out) on an element, a screen point, or the screen centre",
        snippet = """
            pinchIn(id("map"))
            pinchIn(point(200, 400))
            pinchIn
        """.trimIndent(),
        scalarHint = "Element text, or a screen point \"x,y\"",
        params = pointParams,
        function = { spec ->
            PinchInCommand(
                spec.name,
                spec.kind,
                parseOptionalTarget(spec.rawValue, spec.lookup)
            )
        },
        call = DsCall(
            name = "pinchIn",
            subject = SelectorRole.TARGET,
            subjectOptional = true,
        ),
    ),
    createSpec(
        name = "pinchOut",
        category = "Tap & Gesture",
        description = "Pinch out (zoom in) on an element, a screen point, or the screen centre",
        snippet = """
            pinchOut(id("map"))
            pinchOut(point(200, 400))
            pinchOut
        """.trimIndent(),
        scalarHint = "Element text, or a screen point \"x,y\"",
        params = pointParams,
        function = { spec ->
            PinchOutCommand(
                spec.name,
                spec.kind,
                parseOptionalTarget(spec.rawValue, spec.lookup)
            )
        },
        call = DsCall(
            name = "pinchOut",
            subject = SelectorRole.TARGET,
            subjectOptional = true,
        ),
    ),
)
