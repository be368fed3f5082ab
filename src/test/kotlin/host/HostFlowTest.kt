/*
 * Runs flows through E2eFlowExecutor with the EngineConfig parts taken from the stubs package. It
 * checks what reaches each part: screenshot baselines in a folder store, device settings, a
 * shifted device clock, app file storage, QR images, the camera scene, app actions, Request keys
 * and local file lookup. Each test gets its own temporary folder as the project root. The run
 * helper parses main commands only, without hooks, and exposes the log messages and the first
 * failure message.
 */
package host

import dsl.Artifact
import dsl.CommandFailedEvent
import dsl.E2eCommandCompletedEvent
import dsl.E2eEvent
import dsl.E2eScreenshotCheckedEvent
import dsl.EngineConfig
import dsl.FileFolder
import dsl.FlowMeta
import dsl.FlowSpec
import dsl.FlowStatus
import dsl.Platform
import dsl.RequestKeys
import dsl.ScreenshotStore
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.FolderScreenshotStore
import stubs.StubAppActions
import stubs.StubClock
import stubs.StubDevice
import stubs.StubFileStore
import stubs.StubScene
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/** The host parts' commands run through E2eFlowExecutor on the stand-ins. */
class HostFlowTest {
    @TempDir
    lateinit var dir: File

    /**
     * The screen is 40 by 40 with one element. Its bounds, 5 to 35 across and 5 to 15 down, give
     * the 30 by 10 crops below.
     */
    private class Device : StubDevice(
        """{"width": 40, "height": 40, "elements": [{"text": "Welcome", "id": "title", "bounds": [5, 5, 35, 15]}]}""",
    ) {
        val calls = mutableListOf<String>()
        override fun echo(call: String) { calls += call }
    }

    private class Run(val status: FlowStatus, val events: List<E2eEvent>) {
        val messages get() = events.filterIsInstance<Artifact>().map { it.message }
        val failure get() = events.filterIsInstance<CommandFailedEvent>().firstOrNull()?.message
    }

    /**
     * onMessages receives collections of messages from the executor. The screenshot store is
     * passed in as the executor's options.
     */
    private fun run(
        source: String,
        config: EngineConfig = EngineConfig(projectRoot = dir),
        device: Device = Device(),
        store: ScreenshotStore = ScreenshotStore.NOOP,
        sourcePath: String? = null,
        onMessages: (Collection<String>) -> Unit = {},
    ): Run {
        val commands = FlowCommandParser().parse(E2eFlowInput("flow", "flow", source))
        val outcome = E2eFlowExecutor(clock = System::currentTimeMillis, onMessages = onMessages, config = config, options = store)
            .execute("flow", FlowSpec("flow", commands, sourcePath = sourcePath), FlowMeta("flow", Platform.ANDROID, appId = "com.example"), device)
        return Run(outcome.status, outcome.events)
    }

    @Test
    fun `assertScreenshot stores a new baseline, then matches it, then fails on a changed screen`() {
        val store = FolderScreenshotStore(File(dir, "shots"))
        val device = Device()
        // This local function runs assertScreenshot against the same store and device each time.
        // The first run saves the baseline, reported as NEW, and the second run matches it.
        fun status() = run("assertScreenshot(\"home\")", device = device, store = store)
            .events.filterIsInstance<E2eScreenshotCheckedEvent>().single().status
        assertEquals("NEW", status())
        assertEquals("MATCH", status())
        // Changing the element's text changes the rendered pixels. The check then fails and writes
        // home-diff.png next to the baseline.
        device.elements[0].text = "Goodbye"
        val changed = run("assertScreenshot(\"home\")", device = device, store = store)
        assertEquals(FlowStatus.FAILED, changed.status)
        assertTrue(changed.failure!!.contains("of the pixels differ"), changed.failure)
        assertTrue(File(dir, "shots/home-diff.png").isFile)
        // The crop to the title's bounds is saved under taken in the store folder at 30 by 10.
        run("screenshot(\"title\", crop = id(\"title\"))", device = device, store = store)
        val taken = ImageIO.read(File(dir, "shots/taken/title.png"))
        assertEquals(30 to 10, taken.width to taken.height)
    }

    @Test
    fun `device settings reach the driver with the flow's values`() {
        val device = Device()
        val result = run("setLocation(41.7151, 44.8271)\nsetOrientation(landscape)\nsetLanguage(\"es\")\n" +
            "addDevice(\"test-phone\", model = \"Pixel 7\", pushToken = \"abc\")", device = device)
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        assertTrue("setLocation 41.7151, 44.8271" in device.calls, device.calls.toString())
        assertTrue("setOrientation landscape" in device.calls, device.calls.toString())
        assertTrue("addDevice test-phone Pixel 7 abc" in device.calls, device.calls.toString())
        // setLanguage is checked only through a log message that contains the language code.
        assertTrue(result.messages.any { it.contains("es") }, result.messages.toString())
    }

    @Test
    fun `clock moves the device clock and restore puts it back`() {
        // Real time is fixed at 0, so the clock starts at 1970-01-01 00:00 Z, and move(30m) shifts
        // it to 00:30.
        val clock = StubClock { 0L }
        val result = run("clock().move(30m).timezone(\"Europe/Berlin\")\nclock().restore()", EngineConfig(deviceClock = clock))
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        assertEquals(
            listOf("clock 1970-01-01 00:00 Z → 1970-01-01T00:30:00Z (put back when the run ends)", "clock back to real time: 1970-01-01 00:00 Z"),
            result.messages,
        )
        // After restore, the clock is no longer shifted.
        assertFalse(clock.isShifted())
    }

    @Test
    fun `file commands write, append, read and check a file in the app's storage`() {
        val files = StubFileStore()
        // write and then append give "first second", and exists gives true. The "\${" keeps a
        // literal ${ in the Kotlin string, so the flow interpolates it.
        val result = run(
            "file(\"log.txt\").write(\"first\")\nfile(\"log.txt\").append(\" second\")\n" +
                "val content = read(\"log.txt\")\nval there = file(\"log.txt\").exists()\nlog(\"\${content}/\${there}\")",
            EngineConfig(fileStore = files),
        )
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        // The file is stored under the run's appId, in the FILES folder.
        assertEquals("first second", files.readText("com.example", FileFolder.FILES, "log.txt"))
        assertEquals("first second/true", result.messages.last())
    }

    @Test
    fun `qrImageFrom stores the path of a PNG in the QR cache`() {
        // The logged value is the PNG's path. Scanning the PNG gives back the encoded text.
        val result = run("val qr = qrImageFrom(\"https://example.com\", size = 40%)\nlog(\"\${qr}\")")
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        val png = File(result.messages.last())
        assertTrue(png.isFile && png.name.startsWith("qr-"), png.path)
        assertEquals("https://example.com", HostRulesTest.scan(png))
    }

    @Test
    fun `cameraPose shows a QR image on the table and moves the scene's camera`() {
        // The scene gets the QR image as a poster file. Turning left 90 and then moving forward 1
        // leaves the camera at x -1 with yaw 90.
        val scene = StubScene {}
        val result = run(
            "cameraPose().imageSource(qrImageFrom(\"hello\"), on = table)\ncameraPose().turn(left = 90).move(forward = 1)",
            EngineConfig(projectRoot = dir, scene = scene),
        )
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        assertTrue(scene.image!!.endsWith("-poster.png"), scene.image)
        assertEquals(-1.0, scene.pose.x, 1e-9)
        assertEquals(90.0, scene.pose.yaw, 1e-9)
    }

    @Test
    fun `appAction stores what the app answers as variables`() {
        // The app's answer sets plan to "pro", which the next log line then reads.
        val result = run(
            "appAction(\"seedUser\", args = args(plan = \"pro\"))\nlog(\"plan \${plan}\")",
            EngineConfig(appActions = StubAppActions {}),
        )
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        assertEquals(listOf("appAction seedUser set plan", "plan pro"), result.messages)
        // A value that looks like a token is warned of by its key, not its value.
        val warned = mutableListOf<String>()
        // The messages passed to onMessages name only the argument's key.
        run("appAction(\"login\", args = args(apiToken = \"abcdefghij1234567890ABCD\"))", EngineConfig(appActions = StubAppActions {}), onMessages = { warned += it })
        assertEquals(listOf("apiToken"), warned)
    }

    @Test
    fun `screenshot names known only at run time are checked, and a name is checked once a run`() {
        val store = FolderScreenshotStore(File(dir, "shots"))
        val twice = run("val shot = \"Home\"\nassertScreenshot(\"home\")\nassertScreenshot(\"\${shot}\")", store = store)
        assertEquals(FlowStatus.FAILED, twice.status)
        assertTrue(twice.failure!!.contains("\"Home\" was already checked in this run (line 2)"), twice.failure)
        // "con" is refused as a reserved name, even though it is only known once the variable is
        // filled in.
        val reserved = run("val shot = \"con\"\nassertScreenshot(\"\${shot}\")", store = store)
        assertTrue(reserved.failure!!.contains("Windows reserves it"), reserved.failure)
    }

    @Test
    fun `the device's screenshots and recording come back as files on the completed events`() {
        // Artifacts come back in the order the commands complete. The recording is a text file
        // listing the screenshots taken while it ran.
        val result = run("startRecording(\"rec\")\nscreenshot(\"full\")\nscreenshot(\"title\", crop = id(\"title\"))\nstopRecording")
        val paths = result.events.filterIsInstance<E2eCommandCompletedEvent>().flatMap { it.artifacts }
        assertEquals(listOf("full.png", "title.png", "rec.txt"), paths.map { File(it).name })
        assertEquals(listOf(40 to 40, 30 to 10), paths.take(2).map { ImageIO.read(File(it)).let { png -> png.width to png.height } })
        assertEquals("screenshot full\nscreenshot title cropped", File(paths[2]).readText())
    }

    @Test
    fun `waitForValue reads the Request key from the host again until it has the value`() {
        val values = mutableListOf("Pending", "Pending", "Shipped")
        // Each read removes one value, so exactly three reads happen before "Shipped" appears, and
        // the list ends empty. The 10 ms interval keeps the wait short.
        val keys = object : RequestKeys { override fun read(key: String) = values.removeFirst().takeIf { key == "orderStatus" } }
        val result = run("waitForValue(@orderStatus, equals = \"Shipped\", timeout = 1s, interval = 10ms)", EngineConfig(requestKeys = keys))
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        assertTrue(values.isEmpty())
        // Without requestKeys in the config, the command fails and names the missing setting.
        val missing = run("waitForValue(@orderStatus, equals = \"Shipped\")")
        assertTrue(missing.failure!!.contains("needs EngineConfig.requestKeys"), missing.failure)
    }

    @Test
    fun `a local file is looked up from the flow file's folder`() {
        // The relative path is resolved against flows, the folder of sourcePath, and the device
        // receives the canonical path.
        File(dir, "flows/pics").mkdirs()
        File(dir, "flows/pics/cat.png").writeBytes(byteArrayOf(1))
        val device = Device()
        val result = run("addMedia(\"pics/cat.png\")", device = device, sourcePath = File(dir, "flows/a.flow").path)
        assertEquals(FlowStatus.PASSED, result.status, result.failure)
        assertEquals("addMedia ${File(dir, "flows/pics/cat.png").canonicalPath}", device.calls.last { it.startsWith("addMedia") })
    }

    @Test
    fun `a local file outside the project folder is refused`() {
        val project = File(dir, "project").apply { mkdirs() }
        File(dir, "outside.png").writeBytes(byteArrayOf(1))
        // "../" leads out of the project root, so the command fails before anything reaches the
        // device.
        val result = run("addMedia(\"../outside.png\")", EngineConfig(projectRoot = project))
        assertEquals(FlowStatus.FAILED, result.status)
        assertTrue(result.failure!!.contains("'../outside.png' is outside the project folder"), result.failure)
        // A link inside the project that leads out of it is refused too.
        Files.createSymbolicLink(File(project, "link.png").toPath(), File(dir, "outside.png").toPath())
        val linked = run("addMedia(\"link.png\")", EngineConfig(projectRoot = project))
        assertTrue(linked.failure!!.contains("'link.png' is outside the project folder"), linked.failure)
    }

    @Test
    fun `a file path known only at run time can't leave the app's folder`() {
        // The path is checked after the variable is filled in, so "../" is caught even though it
        // is not in the flow's text.
        val result = run("val name = \"../prefs.xml\"\nfile(\"\${name}\").write(\"x\")", EngineConfig(fileStore = StubFileStore()))
        assertTrue(result.failure!!.contains("'../prefs.xml' isn't a path inside the app's folder"), result.failure)
    }
}
