/*
 * Gathers the helpers the executor uses around failures: classifying a throwable into a kind,
 * describing commands and selectors, and adding failure counts and times to the run's metrics.
 * Times come from the run's clock scaled to nanoseconds, so without a clock every recorded
 * duration is zero. Call snapshot before an attempt and pass its value to recordRetry when that
 * attempt fails.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/** How failures, retries and waits are named and counted. */
object FailureHelper {
    /**
     * Checked in order; any throwable not listed, including other engine exceptions, is reported
     * as error.
     */
    fun classify(t: Throwable): String = when (t) {
        is AssertionError -> "assertion"
        is E2eFlowTimeoutException -> "timeout"
        is E2eFlowCancelledException -> "cancelled"
        is E2eUnsupportedCommandException -> "unsupported"
        else -> "error"
    }

    fun describe(selector: Selector): String = CommandInterpolator.resolveTargetText(selector)

    fun describe(command: E2eCommand): String = CommandInterpolator.resolveCommandText(command)

    /** The run's clock in nanoseconds; 0 without a clock. */
    fun now(ctx: ExecutionContext): Long = (ctx.clock() ?: 0L) * 1_000_000L

    /** Taken before an attempt, handed to [recordRetry] when it fails. */
    fun snapshot(ctx: ExecutionContext): Long = now(ctx)

    /** Counts the time the failed attempt since [snapshot] took. */
    fun recordRetry(ctx: ExecutionContext, snapshot: Long, e: Throwable) {
        // Both values come from now on the same clock; e.g. a clock moving from 1000 to 1250 ms
        // adds 250,000,000.
        ctx.metrics.addDuration("failedAttemptMs", now(ctx) - snapshot)
    }

    /** Counts a failure that did not fail the flow, with the time since [startNanos]. */
    fun recordFailure(command: E2eCommand, e: Throwable, ctx: ExecutionContext, startNanos: Long? = null) {
        ctx.metrics.addCount("failures")
        // Without startNanos only the failure count grows.
        if (startNanos != null) ctx.metrics.addDuration("failedMs", now(ctx) - startNanos)
    }

    /** [timeoutMs] cut to what is left before the flow's deadline; null when there is no deadline. */
    @JvmStatic
    fun adjustTimeout(ctx: ExecutionContext, timeoutMs: Long): Long? {
        // Returns null with no deadline or no clock, which leaves the caller's own timeout in
        // force.
        val deadline = ctx.deadline ?: return null
        val now = ctx.clock() ?: return null
        // A passed deadline gives 0, never a negative value; e.g. a 5000 ms timeout with 1200 ms
        // left gives 1200.
        return minOf(timeoutMs, (deadline - now).coerceAtLeast(0L))
    }
}
