/*
 * Checks engine rules that depend on counts and timing: retryOnFail on single commands, retry
 * blocks, optional steps, which hook runs, the flow time limit, and cancellation. FlakyDevice
 * fails a set number of Welcome checks and records when each one ran. That lets the tests assert
 * both how many attempts were made and how far apart they were.
 */
package engine

import dsl.FlowStatus
import dsl.Selector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules a run rests on: retries, optional steps, the flow timeout, cancellation and the hooks. */
class EngineRulesTest {

    /** Fails the first [failures] checks of "Welcome", noting when each check ran. */
    private class FlakyDevice(var failures: Int) : RecordingDevice() {
        /**
         * Holds the wall-clock time of each Welcome check. Tests subtract neighbouring entries to
         * measure the gap between retries.
         */
        val checks = mutableListOf<Long>()
        override fun assertVisible(selector: Selector) {
            if (selector.text == "Welcome") {
                checks += System.currentTimeMillis()
                // The decrement happens after the comparison. With failures = 2, the first two
                // checks throw and the third falls through to the normal check. After that the
                // count goes negative and never throws again.
                if (failures-- > 0) throw AssertionError("not yet")
            }
            super.assertVisible(selector)
        }
    }

    @Test
    fun `retryOnFail retries a failing command 500 ms apart, and reports the attempts`() {
        val device = FlakyDevice(failures = 2)
        val passed = runFlow("""assertVisible("Welcome", retryOnFail = 2)""", device)

        assertEquals(FlowStatus.PASSED, passed.status)
        // retryOnFail = 2 allows one attempt plus two retries. Two failures and then a pass leave
        // attempt 3 on the completed event.
        assertEquals(3, passed.completed().single().attempt)
        assertEquals(3, device.checks.size)
        device.checks.zipWithNext { a, b -> assertTrue(b - a >= 500, "retries ${b - a} ms apart") }

        // Five failures are more than the two attempts that retryOnFail = 1 allows, so the failure
        // event reports attempt 2.
        val failed = runFlow("""assertVisible("Welcome", retryOnFail = 1)""", FlakyDevice(failures = 5))
        assertEquals(FlowStatus.FAILED, failed.status)
        assertEquals(2, failed.failures().single().attempt)

        // A command inside a block is retried the same way.
        val nested = FlakyDevice(failures = 1)
        // Exactly two checks in total show that the if condition visible("Welcome") does not go
        // through assertVisible: there is one failed attempt and one passing retry.
        val inBlock = runFlow("if (visible(\"Welcome\")) {\n    assertVisible(\"Welcome\", retryOnFail = 1)\n}", nested)
        assertEquals(FlowStatus.PASSED, inBlock.status)
        assertEquals(2, nested.checks.size)
        assertTrue(nested.checks[1] - nested.checks[0] >= 500, "nested retry ${nested.checks[1] - nested.checks[0]} ms apart")
    }

    @Test
    fun `a retry block runs its body again until it passes, and fails after its last attempt`() {
        val device = FlakyDevice(failures = 1)
        // With times = 2, one failure uses the second attempt and passes. Two failures use up both
        // attempts, and the flow fails.
        val outcome = runFlow("retry(times = 2) {\n    assertVisible(\"Welcome\")\n}", device)
        assertEquals(FlowStatus.PASSED, outcome.status)
        assertEquals(2, device.checks.size)

        val failed = runFlow("retry(times = 2) {\n    assertVisible(\"Welcome\")\n}", FlakyDevice(failures = 2))
        assertEquals(FlowStatus.FAILED, failed.status)
    }

    @Test
    fun `an optional step that fails is a warning and the flow goes on and passes`() {
        val outcome = runFlow("""
            assertVisible("Gift card", optional = true)
            log("after")
        """.trimIndent())

        assertEquals(FlowStatus.PASSED, outcome.status)
        // An optional failure adds to the outcome's warnings count and is attached to the
        // completed event as optionalFailure. No CommandFailedEvent is produced, and the next
        // command still runs.
        assertEquals(1, outcome.warnings)
        val warning = outcome.completed().first().optionalFailure
        assertNotNull(warning)
        assertTrue("Gift card" in warning!!.message)
        assertEquals(listOf("after"), outcome.logLines())
        assertTrue(outcome.failures().isEmpty())
    }

    @Test
    fun `a failure runs onError, not onComplete, and a pass the other way round`() {
        // onError is written before onComplete, so the test also shows that the order of the hooks
        // in the source does not decide which one runs.
        val hooks = "\nonError {\n    log(\"failed\")\n}\nonComplete {\n    log(\"passed\")\n}"
        val failed = runFlow("assertVisible(\"Order history\")$hooks")
        assertEquals(FlowStatus.FAILED, failed.status)
        assertEquals(listOf("failed"), failed.logLines())
        // The failure is reported before the hook runs.
        assertTrue(failed.events.indexOf(failed.failures().single()) < failed.events.indexOfFirst { it is dsl.Artifact })

        val passed = runFlow("assertVisible(\"Welcome\")$hooks")
        assertEquals(FlowStatus.PASSED, passed.status)
        assertEquals(listOf("passed"), passed.logLines())
    }

    @Test
    fun `a flow past its time limit times out, reports the step and runs onError`() {
        // A limit of 300 ms ends the run during wait(2s). The started list still includes log, yet
        // its text never appears; the only log line comes from onError.
        val outcome = runFlow("wait(2s)\nlog(\"not reached\")\nonError {\n    log(\"failed\")\n}", timeoutMs = 300)

        assertEquals(FlowStatus.TIMED_OUT, outcome.status)
        assertEquals("timeout", outcome.failures().single().kind)
        assertEquals(listOf("wait", "log"), outcome.started())
        assertEquals(listOf("failed"), outcome.logLines())
    }

    @Test
    fun `cancelling stops the flow before its next command, without running the hooks`() {
        val device = RecordingDevice()
        // isCancelled turns true once the device has received any call, that is, after launchApp.
        // The run therefore stops before assertVisible, and onError does not run.
        val outcome = runFlow(
            "launchApp\nassertVisible(\"Welcome\")\nonError {\n    log(\"failed\")\n}",
            device, isCancelled = { device.calls.isNotEmpty() },
        )

        assertEquals(FlowStatus.CANCELLED, outcome.status)
        assertEquals(listOf("launchApp"), outcome.started())
        assertTrue(outcome.logLines().isEmpty())
    }
}
