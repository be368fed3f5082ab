/*
 * Runs the flow-control steps of a flow against an ExecutionContext: timed waits, retried single
 * commands, retry blocks, for-each loops over device nodes, guarded blocks and if/else blocks.
 * Nested command lists go through runCommands, which calls executeCommand with retryOnFail on and
 * merges each DispatchResult into one FlowBuilder per block. Cancellation, thread interrupts and
 * flow timeouts are passed on at every catch site rather than counted as step failures. The
 * context's variables and checkedNames are shared across steps, so retryBlock and runDataDriven
 * snapshot them and put them back.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

/**
 * With no condition this idles the whole timeout. Otherwise it polls every 100 ms, and a driver
 * error counts as "not yet". The check runs before the deadline test, so at least one check always
 * happens.
 */
internal fun runWait(cmd: WaitCommand, ctx: ExecutionContext): DispatchResult {
    val condition = cmd.condition
    if (condition == null) {
        delayChecked(ctx, cmd.timeoutMs)
        return ResultFactory.emptyResult
    }
    val deadline = System.currentTimeMillis() + cmd.timeoutMs.coerceAtLeast(1)

    val clock = RunningClock(ctx)
    while (true) {
        if (ctx.cancelCheck()) throw E2eFlowCancelledException()
        // A present selector takes priority, and when one is set the absent selector is not looked
        // at. A condition with neither selector passes at once.
        val satisfied = condition.present?.let { selector ->
            checkOrFalse { ctx.driver.exists(selector) }
        } ?: condition.absent?.let { selector ->
            checkOrFalse { ctx.driver.isAbsent(selector) }
        } ?: true
        if (satisfied) return ResultFactory.emptyResult
        if (System.currentTimeMillis() >= deadline) {
            // AssertionError is a Throwable, so executeCommand's generic catch can retry a failed
            // wait.
            throw AssertionError("waitFor condition was not met within ${cmd.timeoutMs}ms")
        }
        clock.advance(100)
        sleep(100)
    }
}

/**
 * With a deadline of 5000 and nowMs 4200 this returns 800, while nowMs 5000 or later throws. A
 * flow with no deadline gets null.
 */
internal fun checkTimeout(ctx: ExecutionContext, nowMs: Long): Long? {
    val deadline = ctx.deadline
    if (deadline == null) {
        return null
    }
    val remaining = deadline - nowMs
    if (remaining <= 0) {
        throw E2eFlowTimeoutException("Flow timed out")
    }
    return remaining
}

/**
 * This idles in chunks of at most 1000 ms and checks for cancellation before each chunk. Each
 * chunk is also capped by the value from clock.advance, where null means no cap. With totalMs 2500
 * and no cap, the chunks are 1000, 1000 and 500. Because this is a do-while, the body runs once
 * even when totalMs is 0.
 */
internal fun delayChecked(ctx: ExecutionContext, totalMs: Long) {
    var remaining = totalMs
    var step = 0L
    val clock = RunningClock(ctx)
    do {
        if (ctx.cancelCheck()) throw E2eFlowCancelledException()
        // The clock is advanced by the chunk just idled, which is 0 on the first pass.
        val left = clock.advance(step)
        step = minOf(1000, remaining, left ?: Long.MAX_VALUE)
        ctx.driver.idle(step)
        remaining -= step
    } while (remaining > 0)
}

/**
 * This makes up to retries plus one attempts, so retries 2 gives 3 attempts, with a 500 ms pause
 * between attempts. The listener is only notified when retryOnFail is set. After the last failure,
 * a non-optional command rethrows, while an optional one records the failure and returns it as an
 * event.
 */
internal fun executeCommand(
    command: E2eCommand,
    ctx: ExecutionContext,
    retryOnFail: Boolean = false,
): DispatchResult {
    val listener = if (retryOnFail) ctx.listener else null
    val startNanos = FailureHelper.now(ctx)
    val maxAttempts = E2eFlowExecutor.clampNonNegative(command.source.retries) + 1
    val backoffMs = 500L
    var attempt = 1

    while (true) {
        // The snapshot is taken before each attempt, so FailureHelper.recordRetry gets the state
        // from the start of the attempt that failed.
        val snapshot = FailureHelper.snapshot(ctx)
        try {
            listener?.beforeCommand(command)
            val result = ctx.runner(command)
            listener?.afterCommand(command)
            // A warning becomes a completed event carrying the current attempt number, and the
            // warning field is cleared.
            return result.warning?.let { failure ->
                result.copy(
                    events = result.events + attemptRecord(command, ctx, failure, attempt),
                    warning = null,
                )
            } ?: result
        } catch (e: InterruptedException) {
            // An interrupt is never retried: the flag is restored and the flow is cancelled.
            interruptAndCancel()
        } catch (e: E2eFlowCancelledException) {
            throw e
        } catch (e: E2eFlowTimeoutException) {
            throw e
        } catch (e: Throwable) {
            if (attempt < maxAttempts) {
                if (retryOnFail) {
                    ctx.metrics.recordRetry("retryOnFail: ${e.message ?: e::class.simpleName}")
                    // Wrapping sleep in metrics.timed records the backoff under "retryBackoffMs".
                    ctx.metrics.timed({ sleep(it) }, "retryBackoffMs")(backoffMs)
                    FailureHelper.recordRetry(ctx, snapshot, e)
                } else {
                    sleep(backoffMs)
                }
                attempt++
                continue
            }
            // An optional command's last failure is returned as an event; any other propagates.
            if (!command.source.optional) {
                throw e
            }
            FailureHelper.recordFailure(command, e, ctx, startNanos)
            return failureResult(command, ctx, e, attempt)
        }
    }
}

private fun failureResult(
    command: E2eCommand,
    ctx: ExecutionContext,
    e: Throwable,
    attempt: Int,
) = DispatchResult(events = listOf(attemptRecord(command, ctx, fromThrowable(e), attempt)))

/**
 * The source text is the command text resolved through ctx.resolver, and the timestamp comes from
 * ctx.clock().
 */
private fun attemptRecord(
    command: E2eCommand,
    ctx: ExecutionContext,
    failure: ErrorInfo,
    attempt: Int,
) = E2eCommandCompletedEvent(
    runId = ctx.runId,
    timestampEpochMs = ctx.clock(),
    flowId = ctx.flowId,
    commandId = command.commandId,
    attempt = attempt,
    sourceText = CommandInterpolator.resolveCommandText(command, ctx.resolver),
    optionalFailure = failure,
)

/**
 * Commands run in order, and the first one that throws stops the rest and propagates.
 */
private fun runCommands(commands: List<E2eCommand>, ctx: ExecutionContext, builder: FlowBuilder) {
    for (command in commands) {
        val result = executeCommand(command, ctx, retryOnFail = true)
        builder.merge(result)
    }
}

internal fun sleep(ms: Long) {
    try { Thread.sleep(ms) } catch (_: InterruptedException) { interruptAndCancel() }
}

/**
 * This re-sets the thread's interrupt flag so code further up still sees it. The Nothing return
 * type lets catch branches use it as an expression.
 */
internal fun interruptAndCancel(): Nothing {
    Thread.currentThread().interrupt()
    throw E2eFlowCancelledException()
}

// Runs a check, counting ordinary failures as false while cancellation and timeouts pass through.
private inline fun checkOrFalse(check: () -> Boolean): Boolean =
    try {
        check()
    } catch (e: InterruptedException) {
        interruptAndCancel()
    } catch (e: E2eFlowCancelledException) {
        throw e
    } catch (e: E2eFlowTimeoutException) {
        throw e
    } catch (e: Exception) {
        // These branches come after the pass-through ones so that interrupts and cancellation are
        // not turned into false. AssertionError is an Error and is caught on its own, while any
        // other Error propagates.
        false
    } catch (e: AssertionError) {
        false
    }

fun fromThrowable(e: Throwable): ErrorInfo {
    val kind = FailureHelper.classify(e)
    // When the throwable has no message, "Command failed" is used.
    return ErrorInfo(kind, e.message ?: "Command failed")
}

/**
 * When ctx.onEvent is set, each event goes to the sink in order and the result comes back with no
 * events. Otherwise the result is unchanged.
 */
internal fun mapResults(
    ctx: ExecutionContext,
    result: DispatchResult,
): DispatchResult =
    ctx.onEvent?.let { sink ->
        result.events.forEach { sink(it) }
        result.copy(events = emptyList())
    } ?: result

/**
 * This returns null when no condition is given, and callers treat that as a pass. An unknown
 * platform name throws, and a platform mismatch returns false without using the driver. After
 * that, presence is checked, then absence, and the first miss returns false.
 */
private fun checkConditions(
    platform: String?,
    present: Selector?,
    absent: Selector?,
    policy: WaitPolicy,
    ctx: ExecutionContext,
): Boolean? {
    if (platform == null && present == null && absent == null) return null
    if (platform != null) {
        val parsedPlatform = Platform.fromName(platform)
            ?: throw E2eExecutionException("Unknown platform '$platform'; use Android or iOS")
        if (parsedPlatform != ctx.platform) return false
    }
    if (present != null) {
        val mark = ctx.metrics.now()
        val wastedStart = FailureHelper.now(ctx)
        val found = checkOrFalse { checkPresence(present, policy, ctx.driver) }
        ctx.metrics.recordElapsed("conditionMs", mark)
        if (!found) {
            ctx.metrics.addCount("conditionMisses")
            // The wasted wait is elapsed time minus the FailureHelper clock's advance. For
            // example, an elapsed 2,000,000 with a delta of 1,500,000 passes 500,000. A delta of 0
            // records the full elapsed time since mark.
            val clockDelta = FailureHelper.now(ctx) - wastedStart
            if (clockDelta == 0L) ctx.metrics.recordWastedWait(FailureHelper.describe(present), mark)
            else {
                ctx.metrics.recordWastedWaitIfPositive(FailureHelper.describe(present), mark.elapsedNanos() - clockDelta)
            }
        }
        if (!found) return false
    }
    if (absent != null) {
        val mark = ctx.metrics.now()
        val wastedStart = FailureHelper.now(ctx)
        val notFound = checkOrFalse { checkAbsence(absent, policy, ctx.driver) }
        ctx.metrics.recordElapsed("conditionMs", mark)
        if (!notFound) {
            ctx.metrics.addCount("conditionMisses")
            val clockDelta = FailureHelper.now(ctx) - wastedStart
            if (clockDelta == 0L) ctx.metrics.recordWastedWait(FailureHelper.describe(absent), mark)
            else ctx.metrics.recordWastedWaitIfPositive(FailureHelper.describe(absent), mark.elapsedNanos() - clockDelta)
        }
        if (!notFound) return false
    }
    return true
}

/**
 * With Within, any normal return from waitPresent counts as found and an ordinary failure counts
 * as missing.
 */
private fun checkPresence(selector: Selector, policy: WaitPolicy, driver: DeviceDriver): Boolean =
    when (policy) {
        is WaitPolicy.Immediate -> driver.exists(selector)
        is WaitPolicy.Within -> checkOrFalse {
            driver.waitPresent(selector, policy.timeoutMs)
            true
        }
    }

/**
 * This mirrors checkPresence, using isAbsent and waitAbsent.
 */
private fun checkAbsence(selector: Selector, policy: WaitPolicy, driver: DeviceDriver): Boolean =
    when (policy) {
        is WaitPolicy.Immediate -> driver.isAbsent(selector)
        is WaitPolicy.Within -> checkOrFalse {
            driver.waitAbsent(selector, policy.timeoutMs)
            true
        }
    }

/**
 * Variables and checkedNames are captured once, before the first attempt, and restored after every
 * failed attempt, including the last one before it rethrows. So every attempt starts from the same
 * state. A times value of 0 still runs once, and 3 gives up to 3 attempts. Each attempt uses a
 * fresh FlowBuilder, so a failed attempt's results are dropped.
 */
internal fun retryBlock(block: RetryCommand, ctx: ExecutionContext): DispatchResult {
    val snapshot = ctx.variables.toMap()
    val labels = ctx.checkedNames.toMap()
    val maxAttempts = block.times.coerceAtLeast(1)
    val backoffMs = 250L

    var attempt = 1
    while (true) {
        val attemptSnapshot = FailureHelper.snapshot(ctx)
        try {
            val builder = FlowBuilder(ctx)
            runCommands(block.commands, ctx, builder)
            return builder.build()
        } catch (e: InterruptedException) {
            interruptAndCancel()
        } catch (e: E2eFlowCancelledException) {
            throw e
        } catch (e: E2eFlowTimeoutException) {
            throw e
        } catch (e: Throwable) {
            ctx.variables.clear()
            ctx.variables.putAll(snapshot)
            ctx.checkedNames.clear()
            ctx.checkedNames.putAll(labels)
            if (attempt >= maxAttempts) {
                throw e
            }
            ctx.metrics.recordRetry("retry block: ${e.message ?: e::class.simpleName}")
            ctx.metrics.timed({ sleep(it) }, "retryBackoffMs")(backoffMs)
            FailureHelper.recordRetry(ctx, attemptSnapshot, e)
            attempt++
        }
    }
}

/**
 * Each node's item variables are laid over the saved variables for one pass of the commands and
 * then reset. The finally block restores them even when a pass throws. All passes merge into one
 * builder, so a selector that matches no nodes returns an empty build.
 */
internal fun runDataDriven(cmd: ForEachCommand, ctx: ExecutionContext): DispatchResult {
    val builder = FlowBuilder(ctx)
    val saved = ctx.variables.toMap()
    try {
        for (item in ctx.driver.nodesFor(cmd.selector)) {
            ctx.variables.putAll(buildItemVariables(item))
            runCommands(cmd.commands, ctx, builder)
            ctx.variables.clear()
            ctx.variables.putAll(saved)
        }
    } finally {
        ctx.variables.clear()
        ctx.variables.putAll(saved)
    }
    return builder.build()
}

internal fun runGuarded(node: ConditionNode, ctx: ExecutionContext): DispatchResult {
    val outcome = checkConditions(node.platform, node.visible, node.notVisible, WaitPolicy.COMPANION.parse(node.timeoutMs), ctx)
    // A null outcome means no condition was given, so the commands run.
    return if (outcome ?: true) {
        val builder = FlowBuilder(ctx)
        runCommands(node.commands, ctx, builder)
        builder.build()
    } else {
        ResultFactory.emptyResult
    }
}

/**
 * Whatever evaluate adds to line is joined with ", " into a trace entry such as "if (x) → true [a,
 * b]". That entry is merged before the chosen branch runs.
 */
internal fun runIfElse(node: IfBlock, ctx: ExecutionContext): DispatchResult {
    val line = mutableListOf<String>()
    val matches = evaluate(node.condition, ctx, line)
    val builder = FlowBuilder(ctx)
    builder.merge(
        ResultFactory.buildResultList(
            ctx,
            node,
            "if (${node.description}) → $matches [${line.joinToString(", ")}]",
        ),
    )

    val commands = if (matches) node.thenCommands else node.elseCommands
    runCommands(commands, ctx, builder)
    return builder.build()
}
