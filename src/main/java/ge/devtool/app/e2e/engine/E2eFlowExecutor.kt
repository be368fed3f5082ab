/*
 * Runs a flow's commands one at a time against a device driver and returns the outcome that
 * FlowRun builds. Every event goes into one list and also to an optional callback. execute builds
 * an ExecutionContext whose runner closure checks for cancellation and the deadline, substitutes
 * variables and dispatches through CommandExecutor. runFlow drives the main loop and wraps each
 * command in retries. It runs afterFail when a required command fails and afterPass when all
 * commands succeed. The deadline is cleared before these hook commands run. In execute's finally
 * block, the context is closed once, which restores a shifted device clock and closes the driver.
 */
package ge.devtool.app.e2e.engine

import dsl.CommandExecutor
import dsl.CommandFailedEvent
import dsl.CommandInterpolator
import dsl.CommandListener
import dsl.CommandStartedEvent
import dsl.DeviceDriver
import dsl.DispatchResult
import dsl.DocumentReader
import dsl.E2eCommandCompletedEvent
import dsl.E2eEvent
import dsl.EngineConfig
import dsl.ErrorInfo
import dsl.ExecutionContext
import dsl.FailureHelper
import dsl.FlowLimits
import dsl.FlowMeta
import dsl.FlowOutcome
import dsl.FlowRun
import dsl.FlowSpec
import dsl.FlowStartedEvent
import dsl.FlowStatus
import dsl.FlowSummary
import dsl.MetricsSnapshot
import dsl.ResultFactory
import dsl.ScopeHook
import dsl.ScreenshotStore
import dsl.TimingUtils
import dsl.fromThrowable
import dsl.hasPlaceholders
import dsl.interruptAndCancel
import dsl.sleep
import dsl.substituteCommand

/**
 * Executes a flow definition and returns event-based results.
 */
class E2eFlowExecutor(
    private val clock: () -> Long? = { null },
    private val isCancelled: () -> Boolean = { false },
    private val driver: DocumentReader? = null,
    private val onMessages: (Collection<String>) -> Unit = {},
    private val stringMapper: (String) -> String = { it },
    private val config: EngineConfig = EngineConfig.default(),
    private val options: ScreenshotStore = ScreenshotStore.NOOP,
) {
    // The strict flag is computed once from the spec and limits, and the context's runner uses it
    // for every substitution. A scope hook is created and set as the driver's element query only
    // when limits are given and not disabled. The finally block resets that query to null and
    // closes the context even when runFlow throws.
    fun execute(
        name: String,
        spec: FlowSpec,
        meta: FlowMeta,
        driver: DeviceDriver,
        limits: FlowLimits? = null,
        variables: Map<String, String> = mutableMapOf(),
        listener: CommandListener? = null,
        onEvent: ((E2eEvent) -> Unit)? = null,
    ): FlowOutcome {
        val strict = hasPlaceholders(spec, limits)
        val context = createContext(spec, meta, driver, name, variables, strict)
        context.listener = listener
        context.scopeHook = limits?.takeIf { !it.isDisabled }?.let { activeLimits ->
            ScopeHook(activeLimits, context).also { driver.setElementQuery(it) }
        }
        return try {
            runFlow(name, spec, meta, driver, context, onEvent)
        } finally {
            // The element query is cleared only when this run installed one.
            if (context.scopeHook != null) driver.setElementQuery(null)
            closeContext(context)
        }
    }

    private fun runFlow(
        name: String,
        spec: FlowSpec,
        meta: FlowMeta,
        driver: DeviceDriver,
        context: ExecutionContext,
        onEvent: ((E2eEvent) -> Unit)?,
    ): FlowOutcome {
        val events = mutableListOf<E2eEvent>()
        // Events raised from inside command execution go into the same list and callback as the
        // executor's own events, so all of them arrive in emission order.
        context.onEvent = { event ->
            emitEvent(events, onEvent, event)
        }
        val startNow = clock()
        // The deadline is null when the clock returns null or the spec has no timeout. For
        // example, a start of 1000 with timeoutMs 5000 gives 6000, and runCommand throws a timeout
        // once the clock reads more than 6000.
        context.deadline = startNow?.let { now -> spec.timeoutMs?.let { now + it } }

        // Metrics the driver already holds are drained and handed to FlowRun as the starting
        // snapshot. If the driver has no step-metrics collector, an empty snapshot is used.
        var runMetrics = driver.stepMetrics()?.drain() ?: MetricsSnapshot.empty()
        // Collects the IDs of every afterPass and afterFail command into one set for FlowRun.
        val outerAfterFailIds = hashSetOf<String>().apply {
            for (cmd in spec.afterPass + spec.afterFail) add(cmd.commandId)
        }
        driver.applySettings(spec.deviceSettings)
        val summary = FlowSummary.from(spec)
        emitEvent(events, onEvent, FlowStartedEvent(
            name, startNow, summary,
            flowId = meta.id,
            requestedArtifactPath = meta.artifact?.path,
        ))

        // FlowRun gets the shared event list, an emit callback and a lambda that runs the
        // afterFail commands. Its finish and commandOutcome methods produce every outcome this
        // method returns.
        val flow = FlowRun(
            name, spec, meta, clock, startNow,
            runMetrics, outerAfterFailIds, events,
            { event -> emitEvent(events, onEvent, event) },
            { executeSubFlows(spec, context, events, onEvent) },
        )

        for ((idx, command) in spec.commands.withIndex()) {
            // Cancellation is checked before each command, and the flow ends through finish with
            // no explicit status.
            if (isCancelled()) return flow.finish()
            val noOpOverhead = command.source.line == null ||
                spec.commands.getOrNull(idx + 1)?.source?.line != command.source.line

            // A non-null outcome ends the flow before this command runs.
            flow.commandOutcome(command.commandId)?.let { return it }

            val cmdStart = clock()
            emitEvent(events, onEvent, CommandStartedEvent(
                name, cmdStart, spec.name,
                command.commandId, command.commandType, command.source.line))

            try {
                context.beginCommand()
                val sh = context.scopeHook
                // The push and pop around the command cover all of its retry attempts. Because pop
                // sits in a finally block, the hook's stack stays balanced when the command
                // throws.
                val result = if (sh != null) {
                    sh.push(command)
                    try { runCommandWithRetry(command, context) }
                    finally { sh.pop() }
                } else {
                    runCommandWithRetry(command, context)
                }
                // Snapshotting also clears the metrics, so the next command's counters start
                // empty.
                val m = context.snapshotAndClearMetrics()
                emitAll(events, onEvent, result.events)
                val end = clock()

                val cleanText = CommandInterpolator.resolveCommandText(command, context.resolver)
                emitEvent(events, onEvent, E2eCommandCompletedEvent(
                    name, end, spec.name,
                    command.commandId, TimingUtils.elapsed(cmdStart, end),
                    result.artifacts,
                    m.durations, m.counts, m.retryReasons, result.attempt, cleanText, noOpOverhead, result.warning, m.wastedReasons))
            } catch (e: E2eFlowCancelledException) {
                // The metrics gathered for the cancelled command are discarded rather than
                // reported.
                context.snapshotAndClearMetrics()
                return flow.finish()
            } catch (e: E2eFlowTimeoutException) {
                val info = TimingUtils.timeoutInfo(context, e, spec.name, command, cmdStart)
                // The !! throws a NullPointerException if commandOutcome returns null for a
                // timed-out command.
                return flow.commandOutcome(command.commandId, timedOut = true, outcome = info)!!
            } catch (t: Throwable) {
                // Retry exhaustion arrives wrapped in RetryAwareException, which is unwrapped here
                // to recover the attempt count and the original cause. Any other throwable counts
                // as one attempt.
                val attempts = (t as? RetryAwareException)?.attempts ?: 1
                val cause = (t as? RetryAwareException)?.cause ?: t
                // On an optional command the failure becomes a warning on a completed event,
                // afterFail does not run, and the loop moves on.
                if (command.source.optional) {
                    FailureHelper.recordFailure(command, cause, context)
                    val m = context.snapshotAndClearMetrics()
                    val failEnd = clock()
                    val cleanText = CommandInterpolator.resolveCommandText(command, context.resolver)
                    emitEvent(events, onEvent, E2eCommandCompletedEvent(
                        name, failEnd, spec.name,
                        command.commandId, TimingUtils.elapsed(cmdStart, failEnd),
                        emptyList(),
                        m.durations, m.counts, m.retryReasons, attempts, cleanText, noOpOverhead, fromThrowable(cause), m.wastedReasons))
                    continue
                }
                val stepName = TimingUtils.stepName(spec.name, command.commandId)
                val screenshotMismatch = cause as? E2eScreenshotMismatchException
                // Prefers the path carried by a screenshot mismatch; otherwise asks the driver to
                // read the step's file. A failed read leaves the path null, and the baseline read
                // below behaves the same way.
                val expectedPath = screenshotMismatch?.screenshotPath
                    ?: runCatching { driver.readFile(stepName) }.getOrNull()
                val baselineSrc = runCatching { driver.readBaseline(stepName) }.getOrNull()
                val m = context.snapshotAndClearMetrics()
                val failEnd = clock()
                val kind = FailureHelper.classify(cause)
                val msg = cause.message ?: "Command failed"
                val cleanText = CommandInterpolator.resolveCommandText(command, context.resolver)
                emitEvent(events, onEvent, CommandFailedEvent(
                    name, failEnd, spec.name, command.commandId,
                    kind, msg, expectedPath, baselineSrc, TimingUtils.elapsed(cmdStart, failEnd),
                    durations = m.durations, regions = m.counts,
                    retryReasons = m.retryReasons, attempt = attempts,
                    commandText = cleanText, wasted = m.wastedReasons))
                // afterFail runs after the failure event is emitted and before the flow finishes
                // as FAILED. A failing afterFail command does not change that status.
                runCommands(spec.afterFail, context) { evt -> emitEvent(events, onEvent, evt) }
                return flow.finish(FlowStatus.FAILED)
            }
        }
        // The last command may still end the flow before afterPass runs.
        spec.commands.lastOrNull()?.let { last ->
            flow.commandOutcome(last.commandId)?.let { return it }
        }
        // afterPass runs only when the loop ends without returning early and the last command's
        // outcome check returns null.
        runCommands(spec.afterPass, context) { evt -> emitEvent(events, onEvent, evt) }
        return flow.finish(FlowStatus.PASSED)
    }

    private fun createContext(
        spec: FlowSpec,
        meta: FlowMeta,
        driver: DeviceDriver,
        name: String,
        variables: Map<String, String>,
        strict: Boolean,
    ): ExecutionContext {
        // lateinit lets the runner lambda refer to the context that is still being constructed.
        // The lambda reads it only when it is called, which is after the assignment.
        lateinit var context: ExecutionContext
        val platform = meta.platform
        // Inside this method the name driver means the DeviceDriver parameter, so callFlowLoader
        // receives the class-level DocumentReader through this.driver. The runner reads
        // context.variables each time it is called.
        context = ExecutionContext(
            spec = spec,
            driver = driver,
            runId = name,
            initialVariables = variables,
            clock = clock,
            runner = { command ->
                runCommand(this, { context }, context.variables, strict, command)
            },
            platform = platform,
            cancelCheck = isCancelled,
            callFlowLoader = this.driver,
            onWarning = onMessages,
            resolver = stringMapper,
            config = config,
            flowId = meta.id,
            screenshotStore = options,
            defaultAppId = meta.appId,
        )
        return context
    }

    // Checks cancellation, then the deadline, on every dispatch, including retries and hook
    // commands. A clock value equal to the deadline still passes, and a null clock skips the
    // deadline check.
    private fun runCommand(
        executor: E2eFlowExecutor,
        contextRef: () -> ExecutionContext,
        variables: Map<String, String>,
        strict: Boolean,
        command: E2eCommand,
    ): DispatchResult {
        if (executor.isCancelled()) throw E2eFlowCancelledException()
        val nowMs = executor.clock()
        val dl = contextRef().deadline
        if (dl != null && nowMs != null && nowMs > dl) throw E2eFlowTimeoutException("Flow timed out")
        val effectiveCommand = substituteCommand(command, variables, strict)
        return CommandExecutor.execute(effectiveCommand, contextRef())
    }

    // Carries the number of attempts made back to runFlow, along with the last failure as its
    // cause.
    private class RetryAwareException(val attempts: Int, override val cause: Throwable) :
        RuntimeException(cause.message, cause)

    private fun runCommandWithRetry(command: E2eCommand, context: ExecutionContext): DispatchResult {
        /**
         * A null or negative retry count becomes 0, and the cap of Int.MAX_VALUE - 1 keeps the +1
         * from overflowing. For example, retries = 2 gives 3 attempts with two 500 ms pauses
         * between them. If the third attempt fails, it is rethrown with attempts = 3.
         */
        val maxRetries = clampNonNegative(command.source.retries)
        val totalAttempts = maxRetries + 1
        val backoffMs = 500L
        val label = "retryOnFail"
        for (attempt in 1..totalAttempts) {
            // The time snapshot is taken before each attempt and passed to recordRetry if the attempt
            // fails.
            val snap = FailureHelper.snapshot(context)
            try {
                // On success, the attempt number that succeeded is stamped on the result.
                return context.runner(command).copy(attempt = attempt)
            } catch (cancelled: E2eFlowCancelledException) {
                // Cancellation and timeout are rethrown at once and are never retried.
                throw cancelled
            } catch (timeout: E2eFlowTimeoutException) {
                throw timeout
            } catch (e: InterruptedException) {
                interruptAndCancel()
            } catch (e: Throwable) {
                if (attempt >= totalAttempts) {
                    throw RetryAwareException(attempt, e)
                }
                // The retry reason uses the exception's message, or its class name when there is
                // no message.
                context.metrics.recordRetry("$label: ${e.message ?: e::class.simpleName}")
                val metrics = context.metrics
                val backoffKey = "retryBackoffMs"
                val start = metrics.now()
                // The backoff time is recorded under retryBackoffMs even if the sleep throws.
                try { sleep(backoffMs) } finally { metrics.recordElapsed(backoffKey, start) }
                FailureHelper.recordRetry(context, snap, e)
            }
        }
        /**
         * Every loop iteration either returns or throws once the final attempt fails, so this line
         * is only a fallback for the compiler.
         */
        error("unreachable")
    }

    // Runs hook commands once each, without retries or scope-hook handling. The deadline is
    // cleared first, so the flow timeout cannot cut hooks short. A failing command is reported on
    // its completed event and the next command still runs. Only cancellation stops the list, after
    // its completed event has been emitted.
    private fun runCommands(commands: List<E2eCommand>, context: ExecutionContext, onEvent: (E2eEvent) -> Unit) {
        context.deadline = null
        for (command in commands) {
            if (isCancelled()) return
            val cmdStart = clock()
            onEvent(CommandStartedEvent(
                context.runId, cmdStart, context.spec.name,
                command.commandId, command.commandType, command.source.line))

            var failure: ErrorInfo? = null
            var cancelled = false
            context.beginCommand()
            var result = ResultFactory.emptyResult
            try {
                result = context.runner(command)
            } catch (e: E2eFlowCancelledException) {
                failure = fromThrowable(e)
                cancelled = true
            } catch (e: InterruptedException) {
                // Restores the thread's interrupt flag before recording the failure as a
                // cancellation.
                Thread.currentThread().interrupt()
                failure = fromThrowable(E2eFlowCancelledException())
                cancelled = true
            } catch (t: Throwable) {
                failure = fromThrowable(t)
            }

            val m = context.snapshotAndClearMetrics()
            for (e in result.events) {
                onEvent(e)
            }
            val end = clock()
            val cleanText = CommandInterpolator.resolveCommandText(command, context.resolver)
            // A thrown failure takes precedence over the result's warning. When the runner threw,
            // the result stays empty, so no artifacts or inner events are reported.
            onEvent(E2eCommandCompletedEvent(
                context.runId, end, context.spec.name,
                command.commandId, TimingUtils.elapsed(cmdStart, end),
                result.artifacts,
                m.durations, m.counts, m.retryReasons,
                sourceText = cleanText, optionalFailure = failure ?: result.warning, waitMisses = m.wastedReasons))
            if (cancelled) return
        }
    }

    private fun closeContext(context: ExecutionContext) {
        // Setting isClosed makes later calls no-ops, so cleanup happens at most once per context.
        if (context.isClosed) return
        context.isClosed = true
        // A clock() change lasts until the run ends.
        runCatching { context.config.deviceClock?.takeIf { it.isShifted() }?.restore() }
        runCatching { context.driver.close() }
    }

    private fun emitEvent(
        events: MutableList<E2eEvent>,
        onEvent: ((E2eEvent) -> Unit)?,
        event: E2eEvent,
    ) {
        // The event is appended to the list before the callback runs, so the list already holds it
        // when the callback fires.
        events.add(event)
        onEvent?.invoke(event)
    }

    private fun emitAll(
        events: MutableList<E2eEvent>,
        onEvent: ((E2eEvent) -> Unit)?,
        results: List<E2eEvent>,
    ) {
        for (r in results) {
            emitEvent(events, onEvent, r)
        }
    }

    private fun executeSubFlows(
        spec: FlowSpec,
        context: ExecutionContext,
        events: MutableList<E2eEvent>,
        onEvent: ((E2eEvent) -> Unit)?,
    ) {
        // Only the afterFail commands run here; afterPass is never run through this path.
        runCommands(spec.afterFail, context) { evt -> emitEvent(events, onEvent, evt) }
    }

    companion object {
        /**
         * For example, null gives 0, -3 gives 0, 4 stays 4, and Int.MAX_VALUE gives Int.MAX_VALUE
         * - 1.
         */
        fun clampNonNegative(value: Int?): Int =
            (value ?: 0).coerceIn(0, Int.MAX_VALUE - 1)
    }
}
