/*
 * Runs small parsed flows from start to end through runFlow on a RecordingDevice showing the
 * SCREEN layout. Each test checks the outcome: its status, the ordered event stream, the calls the
 * device received and the device's screen state afterwards. The events are read through the
 * started, failures, completed and logLines extensions, so a test never walks the event list
 * itself.
 */
package engine

import dsl.FlowStartedEvent
import dsl.FlowStatus
import dsl.Permission
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One run per job, through E2eFlowExecutor on the stand-in device, on parsed flows. */
class EngineJobsTest {

    @Test
    fun `a flow runs its commands in order and streams its events`() {
        val device = RecordingDevice()
        val outcome = runFlow("""
            launchApp
            assertVisible("Welcome")
            log("done")
        """.trimIndent(), device)

        assertEquals(FlowStatus.PASSED, outcome.status)
        // Each command produces a CommandStartedEvent and an E2eCommandCompletedEvent. log adds an
        // Artifact between the two, which is where logLines reads its text.
        assertEquals(
            listOf(
                "FlowStartedEvent",
                "CommandStartedEvent", "E2eCommandCompletedEvent",
                "CommandStartedEvent", "E2eCommandCompletedEvent",
                "CommandStartedEvent", "Artifact", "E2eCommandCompletedEvent",
            ),
            outcome.events.kinds(),
        )
        assertEquals(listOf("launchApp", "assertVisible", "log"), outcome.started())
        // The run id given to execute, "run" in runFlow, is carried on the first event.
        assertEquals("run", (outcome.events.first() as FlowStartedEvent).runId)
        // Closing the device is the last call, made after every command has run.
        assertEquals("close", device.calls.last())
    }

    @Test
    fun `app lifecycle commands reach the device`() {
        val device = RecordingDevice()
        // permissions = args(camera = false) becomes a DENY for the camera permission. arguments =
        // args(...) goes to the device as a separate launchWithArgs call, with the arguments
        // printed as a map.
        val outcome = runFlow("""
            launchApp("com.example.shop", clearState = true, permissions = args(camera = false), arguments = args(mode = "demo"))
            stopApp
            launchApp
            openLink("https://example.com/cart")
        """.trimIndent(), device)

        assertEquals(FlowStatus.PASSED, outcome.status)
        assertEquals(Permission.DENY, device.permissions["camera"])
        assertTrue(device.calls.any { it.startsWith("launchWithArgs com.example.shop {mode=demo}") }, device.calls.toString())
        assertTrue(device.calls.any { it.startsWith("launchApp com.example.shop") && "clearState=true" in it }, device.calls.toString())
        assertTrue("stopApp com.example.shop" in device.calls)
        assertTrue("openLink https://example.com/cart" in device.calls)
        assertEquals("com.example.shop", device.foreground)
    }

    @Test
    fun `gestures and input change the screen`() {
        val device = RecordingDevice()
        val outcome = runFlow("""
            tap(id("email"))
            type("jane@example.co")
            erase(2)
            type("org")
            copyText(id("email"))
            paste
            tap("Remember me")
            swipe(up)
        """.trimIndent(), device)

        assertEquals(FlowStatus.PASSED, outcome.status, outcome.failures().toString())
        val email = device.find(dsl.Selector(id = "email")).single()
        assertEquals("jane@example.orgjane@example.org", email.text)
        assertTrue(device.find(dsl.Selector(text = "Remember me")).single().checked)
    }

    @Test
    fun `assertions pass on what is there and fail on what is not`() {
        // Every check up to waitForAnimations holds on SCREEN: Pay has enabled false, Remember me
        // starts unchecked, and two Item rows match the regex. No element shows "Order history",
        // so the flow fails there and never starts log.
        val outcome = runFlow("""
            assertVisible("Welcome")
            assertDisabled("Pay")
            assertNotChecked("Remember me")
            assertCount(regex("Item .*"), 2)
            waitFor("Welcome")
            wait("Welcome")
            waitForAnimations
            assertVisible("Order history")
            log("not reached")
        """.trimIndent())

        assertEquals(FlowStatus.FAILED, outcome.status)
        val failure = outcome.failures().single()
        assertEquals("assertion", failure.kind)
        assertTrue("Order history" in failure.message, failure.message)
        assertFalse("log" in outcome.started())
    }

    @Test
    fun `if, retry, forEach and values`() {
        // Promo is absent, so the else branch runs. Welcome is present, so the retry body passes
        // on its first attempt. forEach logs each match's text through ${item.text}, and textOf
        // reads "Welcome" from the element with id title.
        val outcome = runFlow("""
            if (visible("Promo")) {
                log("promo")
            } else {
                log("no promo")
            }
            if (visible("Welcome")) {
                log("welcome")
            }
            retry(times = 2) {
                assertVisible("Welcome")
            }
            forEach(regex("Item .*")) {
                log("found ${'$'}{item.text}")
            }
            val title = textOf(id("title"))
            assertThat(title == "Welcome")
            log("title is ${'$'}{title}")
        """.trimIndent())

        assertEquals(FlowStatus.PASSED, outcome.status, outcome.failures().toString())
        // Artifacts whose message starts with "if (" are dropped, so only the flow's own log lines
        // are compared.
        val lines = outcome.logLines().filterNot { it.startsWith("if (") }
        assertEquals(listOf("no promo", "welcome", "found Item 1", "found Item 2", "title is Welcome"), lines)
    }
}
