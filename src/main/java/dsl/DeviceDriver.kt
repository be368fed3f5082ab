/*
 * Declares everything the flow engine asks of a device, in groups: app control, gestures and
 * input, checks and queries, screen capture, device settings and run setup. Gestures aim at a
 * Point, which DsFormatter.pointParts shows is either an element (ElementTarget) or fixed
 * coordinates (NamedTarget), while checks and waits take a Selector directly. Command classes such
 * as DeviceEntry, DragCommand and DoubleTapCommand carry fields that line up with the parameters
 * here.
 */
package dsl

/**
 * The device a flow runs on, implemented by the caller and handed to
 * [ge.devtool.app.e2e.engine.E2eFlowExecutor.execute]. A check that does not hold throws an
 * [AssertionError]; what the device cannot do throws
 * [ge.devtool.app.e2e.engine.E2eUnsupportedCommandException].
 */
interface DeviceDriver {
    // ── the app ──
    fun launch(appId: String)
    fun launchApp(appId: String, options: LaunchOptions)
    /** Launches with arguments; returns a note for the report, or null. */
    fun launchWithArgs(appId: String, args: Map<String, String>): String?
    fun stopApp(appId: String)
    fun clearAppData(appId: String)
    fun installApp(path: String)
    fun uninstallApp(appId: String)
    fun setEnvironment(appId: String, environment: Map<String, String>)
    /**
     * Sets several permissions at once, keyed by the same kind of name that permissionState takes
     * to read one back.
     */
    fun setPermissions(appId: String, permissions: Map<String, Permission>)
    /** The app's current state of [permission]; null when it can't be read. */
    fun permissionState(appId: String, permission: String): Permission?
    /** The app in the foreground, or null. */
    fun foregroundApp(): String?

    // ── gestures and input ──
    /** Taps [target] [count] times, waiting up to [timeoutMs] for it. */
    fun interact(target: Point, count: Int, timeoutMs: Long?, waitToSettle: Boolean, offset: TapOffset?)
    fun longPress(target: Point, durationMs: Long?)
    /**
     * Takes the same Point type as DoubleTapCommand.target.
     */
    fun doubleTap(target: Point)
    /**
     * Unlike the gestures above, focus and the text helpers below take a Selector rather than a
     * Point.
     */
    fun focus(selector: Selector)
    fun typeText(text: String)
    /**
     * This overload can also clear the field first and hide the keyboard afterwards; the
     * one-argument form has neither flag.
     */
    fun typeText(text: String, clearFirst: Boolean, hideKeyboardAfter: Boolean)
    fun erase(count: Int)
    fun pressKey(key: String)
    fun back()
    fun hideKeyboard()
    fun paste()
    fun setClipboard(text: String)
    fun copyText(selector: Selector)
    fun clearText(selector: Selector)
    /**
     * The two drag overloads mirror DragCommand's choice between a to point and a direction, and
     * both take its duration and longPress.
     */
    fun drag(from: Point, to: Point, durationMs: Long?, longPress: Boolean)
    fun drag(from: Point, direction: Direction, durationMs: Long?, longPress: Boolean)
    fun pinchIn(target: Point?)
    fun pinchOut(target: Point?)
    /**
     * The second scroll overload adds speed and distance; every argument of both overloads may be
     * null.
     */
    fun scroll(selector: Selector?, direction: Direction?)
    fun scroll(selector: Selector?, direction: Direction?, speed: String?, distance: Double?)
    /** Scrolls until [selector] shows, up to [maxScrolls] times or [timeoutMs]; throws when it doesn't. */
    fun scrollTo(selector: Selector, from: Selector?, direction: Direction?, maxScrolls: Int?, timeoutMs: Long?, speed: String?, durationMs: Long?)
    /**
     * Every argument is nullable, so a swipe can be given with no direction and no element.
     */
    fun swipe(direction: Direction?, selector: Selector?, durationMs: Long?)
    // The random values are typed into the focused field.
    fun randomText(length: Int)
    fun randomNumber(length: Int)
    fun randomEmail(domain: String)
    fun randomName()

    // ── checks and queries ──
    fun assertVisible(selector: Selector)
    /**
     * These checks take no timeout; assertMatch, assertNoMatch and the wait methods below are the
     * ones that do.
     */
    fun assertNotVisible(selector: Selector)
    fun assertEnabled(selector: Selector)
    fun assertDisabled(selector: Selector)
    fun assertChecked(selector: Selector)
    fun assertNotChecked(selector: Selector)
    fun assertFocused(selector: Selector)
    fun assertText(selector: Selector, expected: String)
    fun assertNotText(selector: Selector)
    fun assertCount(selector: Selector, count: Int)
    /** Waits up to [timeoutMs] (the device's default when null) for a match; throws when none shows. */
    fun assertMatch(selector: Selector, timeoutMs: Long?)
    fun assertNoMatch(selector: Selector, timeoutMs: Long?)
    /**
     * exists and isAbsent answer with a Boolean instead of throwing.
     */
    fun exists(selector: Selector): Boolean
    fun isAbsent(selector: Selector): Boolean
    /**
     * Unlike waitFor, these take a timeout that can't be null.
     */
    fun waitPresent(selector: Selector, timeoutMs: Long)
    fun waitAbsent(selector: Selector, timeoutMs: Long)
    /** Waits up to [timeoutMs] for [selector] to show; throws when it doesn't. */
    fun waitFor(selector: Selector, timeoutMs: Long?)
    /** Waits up to [timeoutMs] for the device to be idle. */
    fun waitForIdle(timeoutMs: Long?)
    /** The text of the first element [selector] finds, or null. */
    fun text(selector: Selector): String?
    /** Every element [selector] finds, in screen order. */
    fun nodesFor(selector: Selector): List<ScreenNode>
    /** Waits [ms] on the device. */
    fun idle(ms: Long)
    val defaultTimeoutMs: Long

    // ── the screen ──
    /** Saves a screenshot; returns its path, or null. */
    fun screenshot(name: String?): String?
    fun screenshotCrop(name: String?, crop: Selector): String?
    /** The screen as PNG bytes; null when the device keeps its pictures itself ([screenSource]). */
    fun screenshotBytes(): ByteArray?
    val screenSource: String?
    /** Pixels per layout unit for a picture [width] pixels wide. */
    fun scaleOf(width: Int): Double
    /** Regions always left out of screenshot comparisons (status bar…) for a picture of this size. */
    fun rectsFor(width: Int, height: Int): List<PixelRect>
    fun reset()
    /**
     * Starts a recording that stopRecording ends, returning its path.
     */
    fun startRecording(name: String?)
    /** Returns the recording's path, or null. */
    fun stopRecording(): String?

    // ── device settings and content ──
    fun setLocation(latitude: Double, longitude: Double)
    fun setOrientation(orientation: String)
    fun setFontScale(scale: Double)
    /**
     * Takes several properties at once, as a map of keys to values.
     */
    fun setSystemProperty(properties: Map<String, String>)
    fun clearNotifications()
    fun openNotifications()
    fun performAction(name: String, args: Map<String, String>)
    /** Runs [command]; host paths in it go through [resolvePath]. */
    fun runShell(command: String, resolvePath: (String) -> String)
    fun openLink(url: String)
    fun addMedia(path: String)
    fun addContact(contact: Contact)
    fun deleteContacts(name: String)
    /**
     * Only id is required; every other detail may be null.
     */
    fun addDevice(id: String, name: String?, model: String?, platform: String?, osVersion: String?, appVersion: String?, pushToken: String?)
    fun pushFile(file: FileSource)
    /**
     * Takes the same kind of flag that DismissDialogsCommand.enabled carries, which defaults to
     * on.
     */
    fun dismissInterruptingDialogs(enabled: Boolean)

    // ── the run ──
    /** Limits element lookups to what [query] allows; null lifts the limit. */
    fun setElementQuery(query: ElementQuery?)
    /** Where the device counts its own timings, or null. */
    fun stepMetrics(): StepMetrics?
    fun applySettings(settings: Map<String, String>)
    /** The expected file kept for a failing step, or null. */
    fun readFile(name: String): String?
    /** The baseline kept for a failing step, or null. */
    fun readBaseline(name: String): String?
    fun close()
}
