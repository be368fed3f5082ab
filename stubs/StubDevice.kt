// Stand-in for the device a caller hands to the engine: a screen of elements read from a small
// JSON file, no real device behind it. It finds elements for selectors on that screen, changes it
// as the actions would (a tap focuses or toggles, typed text lands in the focused field, launch
// sets the foreground app), fails a check that doesn't hold with an AssertionError, prints each
// call it takes, and draws its screen as a PNG for screenshots. Screenshots, and recordings that
// hold the calls it took while recording, are written as files to its outputs folder.
package stubs

import dsl.Contact
import dsl.DeviceDriver
import dsl.Direction
import dsl.ElementQuery
import dsl.ElementTarget
import dsl.FileSource
import dsl.LaunchOptions
import dsl.NamedTarget
import dsl.Permission
import dsl.PixelRect
import dsl.Point
import dsl.ScreenNode
import dsl.Selector
import dsl.StepMetrics
import dsl.TapOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random

/**
 * The screen file: `{"width": 360, "height": 640, "elements": [{"text": "Login", "id": "login",
 * "testTag": …, "class": "Button", "bounds": [l, t, r, b], "enabled": true, "checked": false,
 * "focused": false}, …]}`.
 */
open class StubDevice(
    screenJson: String,
    private val outputs: File = File(System.getProperty("java.io.tmpdir"), "stub-device"),
) : DeviceDriver {
    class Element(
        var text: String?, val id: String?, val testTag: String?, val className: String?,
        val bounds: List<Int>, var enabled: Boolean, var checked: Boolean, var focused: Boolean,
    )

    val width: Int
    val height: Int
    val elements: List<Element>
    var foreground: String? = null
    var clipboardText = ""
    val permissions = mutableMapOf<String, Permission>()
    private var recordingName: String? = null
    private var recorded: MutableList<String>? = null

    init {
        val screen = Json.parseToJsonElement(screenJson).jsonObject
        width = screen["width"]?.jsonPrimitive?.intOrNull ?: 360
        height = screen["height"]?.jsonPrimitive?.intOrNull ?: 640
        elements = screen["elements"]?.jsonArray.orEmpty().map { it.jsonObject.toElement() }
    }

    constructor(screenFile: File, outputs: File) : this(screenFile.readText(), outputs)

    private fun JsonObject.toElement(): Element {
        fun str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        fun flag(key: String, default: Boolean) = this[key]?.jsonPrimitive?.booleanOrNull ?: default
        return Element(
            str("text"), str("id"), str("testTag"), str("class"),
            this["bounds"]?.jsonArray?.map { it.jsonPrimitive.intOrNull ?: 0 } ?: listOf(0, 0, 0, 0),
            flag("enabled", true), flag("checked", false), flag("focused", false),
        )
    }

    private fun log(call: String) {
        recorded?.add(call)
        echo(call)
    }

    protected open fun echo(call: String) = println("[device] $call")

    // ── finding elements ──

    fun find(selector: Selector): List<Element> {
        val all = elements.filter { matches(it, selector) }
        return selector.index?.let { listOfNotNull(all.getOrNull(it)) } ?: all
    }

    private fun matches(e: Element, s: Selector): Boolean =
        (s.text == null || e.text == s.text || runCatching { Regex(s.text!!).matches(e.text ?: "") }.getOrDefault(false)) &&
            (s.containsText == null || e.text?.contains(s.containsText!!) == true) &&
            (s.textRegex == null || Regex(s.textRegex!!).matches(e.text ?: "")) &&
            (s.id == null || e.id == s.id) &&
            (s.testTag == null || e.testTag == s.testTag) &&
            (s.className == null || e.className == s.className) &&
            (s.isEnabled == null || e.enabled == s.isEnabled)

    private fun describe(s: Selector) =
        listOfNotNull(s.text, s.containsText, s.textRegex, s.id?.let { "id=$it" }, s.testTag?.let { "testTag=$it" }, s.className)
            .joinToString(", ").ifEmpty { "selector" }

    private fun describe(target: Point) = when (target) {
        is ElementTarget -> describe(target.selector)
        is NamedTarget -> "${target.x}, ${target.y}"
    }

    private fun one(selector: Selector): Element =
        find(selector).firstOrNull() ?: throw AssertionError("No element matches \"${describe(selector)}\"")

    private fun at(target: Point): Element = when (target) {
        is ElementTarget -> one(target.selector)
        is NamedTarget -> {
            val x = coordinate(target.x, width)
            val y = coordinate(target.y, height)
            elements.lastOrNull { x in it.bounds[0] until it.bounds[2] && y in it.bounds[1] until it.bounds[3] }
                ?: throw AssertionError("No element at ${target.x}, ${target.y}")
        }
    }

    private fun coordinate(value: String, size: Int) =
        if (value.endsWith("%")) value.removeSuffix("%").trim().toDouble().times(size / 100.0).toInt() else value.trim().toInt()

    private fun focused(): Element = elements.firstOrNull { it.focused } ?: throw AssertionError("No field has the focus")

    private fun check(holds: Boolean, message: () -> String) {
        if (!holds) throw AssertionError(message())
    }

    // ── the app ──

    override fun launch(appId: String) { log("launch $appId"); foreground = appId }
    override fun launchApp(appId: String, options: LaunchOptions) { log("launchApp $appId $options"); foreground = appId }
    /**
     * Unlike launch, this neither sets the foreground app nor returns anything but null, whereas a
     * real device brings the launched app to the front.
     */
    override fun launchWithArgs(appId: String, args: Map<String, String>): String? { log("launchWithArgs $appId $args"); return null }
    override fun stopApp(appId: String) { log("stopApp $appId"); if (foreground == appId) foreground = null }
    override fun clearAppData(appId: String) = log("clearAppData $appId")
    override fun installApp(path: String) = log("installApp $path")
    override fun uninstallApp(appId: String) = log("uninstallApp $appId")
    override fun setEnvironment(appId: String, environment: Map<String, String>) = log("setEnvironment $appId $environment")
    override fun setPermissions(appId: String, permissions: Map<String, Permission>) {
        log("setPermissions $appId $permissions"); this.permissions += permissions
    }
    override fun permissionState(appId: String, permission: String): Permission? = permissions[permission]
    override fun foregroundApp(): String? = foreground

    // ── gestures and input ──

    override fun interact(target: Point, count: Int, timeoutMs: Long?, waitToSettle: Boolean, offset: TapOffset?) {
        log("tap ${describe(target)} x$count")
        val element = at(target)
        check(element.enabled) { "\"${element.text ?: element.id}\" is disabled" }
        // A tap focuses the element; a checkbox or switch also flips.
        elements.forEach { it.focused = it === element }
        if (element.className?.contains("Check") == true || element.className?.contains("Switch") == true) {
            repeat(count) { element.checked = !element.checked }
        }
    }
    override fun longPress(target: Point, durationMs: Long?) { log("longPress ${describe(target)}"); at(target) }
    override fun doubleTap(target: Point) { log("doubleTap ${describe(target)}"); at(target) }
    override fun focus(selector: Selector) {
        log("focus ${describe(selector)}")
        val element = one(selector)
        elements.forEach { it.focused = it === element }
    }
    override fun typeText(text: String) = typeText(text, false, false)
    override fun typeText(text: String, clearFirst: Boolean, hideKeyboardAfter: Boolean) {
        log("typeText \"$text\"")
        val field = focused()
        field.text = (if (clearFirst) "" else field.text.orEmpty()) + text
        if (hideKeyboardAfter) hideKeyboard()
    }
    override fun erase(count: Int) { log("erase $count"); focused().let { it.text = it.text.orEmpty().dropLast(count) } }
    override fun pressKey(key: String) = log("pressKey $key")
    override fun back() = log("back")
    override fun hideKeyboard() = log("hideKeyboard")
    override fun paste() { log("paste"); focused().let { it.text = it.text.orEmpty() + clipboardText } }
    override fun setClipboard(text: String) { log("setClipboard \"$text\""); clipboardText = text }
    override fun copyText(selector: Selector) { log("copyText ${describe(selector)}"); clipboardText = one(selector).text.orEmpty() }
    override fun clearText(selector: Selector) { log("clearText ${describe(selector)}"); one(selector).text = "" }
    override fun drag(from: Point, to: Point, durationMs: Long?, longPress: Boolean) { log("drag ${describe(from)} -> ${describe(to)}"); at(from) }
    override fun drag(from: Point, direction: Direction, durationMs: Long?, longPress: Boolean) { log("drag ${describe(from)} $direction"); at(from) }
    override fun pinchIn(target: Point?) = log("pinchIn ${target?.let(::describe) ?: "screen"}")
    override fun pinchOut(target: Point?) = log("pinchOut ${target?.let(::describe) ?: "screen"}")
    /**
     * Scrolling only prints the call: the selector is unused and the elements never move, unlike
     * on a real device, whose content shifts.
     */
    override fun scroll(selector: Selector?, direction: Direction?) = log("scroll ${direction ?: Direction.DOWN}")
    override fun scroll(selector: Selector?, direction: Direction?, speed: String?, distance: Double?) =
        log("scroll ${direction ?: Direction.DOWN} speed=$speed distance=$distance")
    /**
     * No scrolling happens, so this passes only if the element is already on the fixed screen.
     * maxScrolls, timeout, speed and duration are all ignored, whereas a real device would scroll
     * until the element shows.
     */
    override fun scrollTo(selector: Selector, from: Selector?, direction: Direction?, maxScrolls: Int?, timeoutMs: Long?, speed: String?, durationMs: Long?) {
        log("scrollTo ${describe(selector)}"); one(selector)
    }
    override fun swipe(direction: Direction?, selector: Selector?, durationMs: Long?) = log("swipe $direction")
    override fun randomText(length: Int) = typeText(List(length) { ('a'..'z').random() }.joinToString(""))
    override fun randomNumber(length: Int) = typeText(List(length) { ('0'..'9').random() }.joinToString(""))
    override fun randomEmail(domain: String) = typeText("user${Random.nextInt(1000, 9999)}@$domain")
    override fun randomName() = typeText(listOf("Ana Beridze", "Nino Kapanadze", "Giorgi Lomidze").random())

    // ── checks and queries ──

    override fun assertVisible(selector: Selector) { log("assertVisible ${describe(selector)}"); one(selector) }
    override fun assertNotVisible(selector: Selector) {
        log("assertNotVisible ${describe(selector)}")
        check(find(selector).isEmpty()) { "\"${describe(selector)}\" is visible" }
    }
    override fun assertEnabled(selector: Selector) = checkState(selector, "enabled") { it.enabled }
    override fun assertDisabled(selector: Selector) = checkState(selector, "disabled") { !it.enabled }
    override fun assertChecked(selector: Selector) = checkState(selector, "checked") { it.checked }
    override fun assertNotChecked(selector: Selector) = checkState(selector, "not checked") { !it.checked }
    override fun assertFocused(selector: Selector) = checkState(selector, "focused") { it.focused }

    private fun checkState(selector: Selector, state: String, holds: (Element) -> Boolean) {
        log("assert $state ${describe(selector)}")
        check(holds(one(selector))) { "\"${describe(selector)}\" is not $state" }
    }

    override fun assertText(selector: Selector, expected: String) {
        log("assertText ${describe(selector)} \"$expected\"")
        val actual = one(selector).text
        check(actual == expected) { "\"${describe(selector)}\" shows \"$actual\", not \"$expected\"" }
    }
    override fun assertNotText(selector: Selector) {
        log("assertNotText ${describe(selector)}")
        check(find(selector).all { it.text.isNullOrEmpty() }) { "\"${describe(selector)}\" has text" }
    }
    override fun assertCount(selector: Selector, count: Int) {
        log("assertCount ${describe(selector)} $count")
        val found = find(selector).size
        check(found == count) { "${describe(selector)}: $found elements, not $count" }
    }
    // The screen doesn't change on its own, so a wait is one look.
    override fun assertMatch(selector: Selector, timeoutMs: Long?) { log("waitFor ${describe(selector)}"); one(selector) }
    override fun assertNoMatch(selector: Selector, timeoutMs: Long?) {
        log("waitUntilGone ${describe(selector)}")
        check(find(selector).isEmpty()) { "\"${describe(selector)}\" is still there" }
    }
    override fun exists(selector: Selector): Boolean = find(selector).isNotEmpty().also { log("exists ${describe(selector)} = $it") }
    override fun isAbsent(selector: Selector): Boolean = !exists(selector)
    override fun waitPresent(selector: Selector, timeoutMs: Long) = assertMatch(selector, timeoutMs)
    override fun waitAbsent(selector: Selector, timeoutMs: Long) = assertNoMatch(selector, timeoutMs)
    override fun waitFor(selector: Selector, timeoutMs: Long?) = assertMatch(selector, timeoutMs)
    override fun waitForIdle(timeoutMs: Long?) = log("waitForIdle")
    override fun text(selector: Selector): String? = find(selector).firstOrNull()?.text.also { log("text ${describe(selector)} = $it") }
    override fun nodesFor(selector: Selector): List<ScreenNode> =
        find(selector).mapIndexed { i, e -> ScreenNode(i, e.text, e.id, e.testTag, e.bounds) }
    override fun idle(ms: Long) { log("idle $ms ms"); Thread.sleep(ms) }
    override val defaultTimeoutMs: Long = 5_000

    // ── the screen ──

    override fun screenshot(name: String?): String? { log("screenshot $name"); return save(name, draw()) }
    override fun screenshotCrop(name: String?, crop: Selector): String? {
        log("screenshot $name cropped")
        val (left, top, right, bottom) = one(crop).bounds
        return save(name, draw().getSubimage(left, top, right - left, bottom - top))
    }
    override fun screenshotBytes(): ByteArray {
        log("screenshotBytes")
        return ByteArrayOutputStream().also { ImageIO.write(draw(), "png", it) }.toByteArray()
    }
    /** Each element is a box in a colour drawn from its text, so a changed text changes the picture. */
    private fun draw(): BufferedImage {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        for (e in elements) {
            g.color = Color(("${e.text}|${e.checked}".hashCode() and 0xFFFFFF))
            g.fillRect(e.bounds[0], e.bounds[1], e.bounds[2] - e.bounds[0], e.bounds[3] - e.bounds[1])
        }
        g.dispose()
        return image
    }
    private fun output(name: String) = File(outputs.apply { mkdirs() }, name)
    private fun save(name: String?, image: BufferedImage) =
        output("${name ?: "screenshot"}.png").also { ImageIO.write(image, "png", it) }.path
    override val screenSource: String? = null
    override fun scaleOf(width: Int): Double = width / this.width.toDouble()
    override fun rectsFor(width: Int, height: Int): List<PixelRect> = emptyList()
    override fun reset() = log("reset")
    override fun startRecording(name: String?) {
        log("startRecording $name")
        recordingName = name
        recorded = mutableListOf()
    }
    override fun stopRecording(): String? {
        val calls = recorded
        recorded = null
        log("stopRecording")
        return calls?.let { output("${recordingName ?: "recording"}.txt").apply { writeText(it.joinToString("\n")) }.path }
    }

    // ── device settings and content ──

    override fun setLocation(latitude: Double, longitude: Double) = log("setLocation $latitude, $longitude")
    override fun setOrientation(orientation: String) = log("setOrientation $orientation")
    override fun setFontScale(scale: Double) = log("setFontScale $scale")
    override fun setSystemProperty(properties: Map<String, String>) = log("setSystemProperty $properties")
    override fun clearNotifications() = log("clearNotifications")
    override fun openNotifications() = log("openNotifications")
    override fun performAction(name: String, args: Map<String, String>) = log("$name $args")
    /**
     * The command is printed but never run, and resolvePath is never called.
     */
    override fun runShell(command: String, resolvePath: (String) -> String) = log("shell $command")
    override fun openLink(url: String) = log("openLink $url")
    override fun addMedia(path: String) = log("addMedia $path")
    override fun addContact(contact: Contact) = log("addContact $contact")
    override fun deleteContacts(name: String) = log("deleteContacts $name")
    override fun addDevice(id: String, name: String?, model: String?, platform: String?, osVersion: String?, appVersion: String?, pushToken: String?) =
        log("addDevice $id ${listOfNotNull(name, model, platform, osVersion, appVersion, pushToken).joinToString(" ")}")
    override fun pushFile(file: FileSource) = log("pushFile ${file.fileName}")
    override fun dismissInterruptingDialogs(enabled: Boolean) = log("dismissInterruptingDialogs $enabled")

    // ── the run ──

    override fun setElementQuery(query: ElementQuery?) = log("setElementQuery ${query != null}")
    override fun stepMetrics(): StepMetrics? = null
    override fun applySettings(settings: Map<String, String>) { if (settings.isNotEmpty()) log("applySettings $settings") }
    override fun readFile(name: String): String? = null
    override fun readBaseline(name: String): String? = null
    override fun close() = log("close")
}
