package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

/**
 * Evaluates a [Condition] against the live device and script variables — the runtime half of `if`.
 *
 * A visible/notVisible probe that fails with an exception or assertion counts as "not true".
 * Cancellation, timeout and interruption still propagate. An unknown platform name or permission
 * value throws. An expression check delegates to [ExpressionEvaluator]. The [trace] collects what
 * was checked.
 *
 * Each visible/notVisible probe adds its time to the `conditionMs` phase. A miss is counted under
 * `conditionMisses` and recorded as wasted wait for its selector.
 */
internal fun evaluate(
    condition: Condition,
    context: ExecutionContext,
    trace: MutableList<String>,
): Boolean = when (condition) {
    is Condition.Disjunction -> evaluate(condition.left, context, trace) ||
        evaluate(condition.right, context, trace)
    is Condition.Conjunction -> evaluate(condition.left, context, trace) &&
        evaluate(condition.right, context, trace)
    is Condition.VisibleCheck ->
        evaluateLeaf(condition.kind, condition.value, context, trace)
    is Condition.ExpressionCheck -> {
        // The trace line pairs the printed expression with the outcome's shown value, so a false
        // branch shows what the variables evaluated to.
        val outcome = ExpressionEvaluator.evaluate(condition.token, context.variables)
        trace.add("${ExpressionPrinter.print(condition.token)}: ${outcome.shown}")
        outcome.holds
    }
}

/**
 * Only visible, notVisible and platform are handled here; any other kind is taken as a permission
 * name.
 */
private fun evaluateLeaf(
    kind: String,
    value: String,
    context: ExecutionContext,
    trace: MutableList<String>,
): Boolean = when (kind) {
    "visible" -> {
        val selector = Selector(text = value)
        val start = context.metrics.now()
        // This second clock is read around the probe so that time slept inside it can be taken out
        // of the wasted-wait figure.
        val startWindow = FailureHelper.now(context)
        val seen = try {
            context.driver.exists(selector)
        } catch (e: InterruptedException) {
            interruptAndCancel()
        } catch (e: E2eFlowCancelledException) {
            throw e
        } catch (e: E2eFlowTimeoutException) {
            throw e
        } catch (e: Exception) {
            false
        } catch (e: AssertionError) {
            false
        }
        // The phase is recorded for hits and misses alike.
        context.metrics.recordElapsed("conditionMs", start)
        if (!seen) {
            context.metrics.addCount("conditionMisses")
            val slept = FailureHelper.now(context) - startWindow
            // If no sleep was seen, the whole span from start counts as wasted. Otherwise only
            // elapsed minus slept counts, e.g. 800 elapsed with 500 slept marks 300. When slept is
            // at least elapsed, nothing is marked.
            if (slept == 0L) {
                context.metrics.recordWastedWait(FailureHelper.describe(selector), start)
            } else {
                context.metrics.recordWastedWaitIfPositive(
                    FailureHelper.describe(selector),
                    start.elapsedNanos() - slept,
                )
            }
        }
        trace.add("visible \"$value\"=$seen")
        seen
    }
    "notVisible" -> {
        val selector = Selector(text = value)
        val start = context.metrics.now()
        val startWindow = FailureHelper.now(context)
        val gone = try {
            context.driver.isAbsent(selector)
        } catch (e: InterruptedException) {
            interruptAndCancel()
        } catch (e: E2eFlowCancelledException) {
            throw e
        } catch (e: E2eFlowTimeoutException) {
            throw e
        } catch (e: Exception) {
            false
        } catch (e: AssertionError) {
            false
        }
        // This is recorded the same way as for visible; a miss here means the element was still
        // present or the probe failed.
        context.metrics.recordElapsed("conditionMs", start)
        if (!gone) {
            context.metrics.addCount("conditionMisses")
            val slept = FailureHelper.now(context) - startWindow
            if (slept == 0L) {
                context.metrics.recordWastedWait(FailureHelper.describe(selector), start)
            } else {
                context.metrics.recordWastedWaitIfPositive(
                    FailureHelper.describe(selector),
                    start.elapsedNanos() - slept,
                )
            }
        }
        trace.add("notVisible \"$value\"=$gone")
        gone
    }
    "platform" -> {
        // An unknown platform name throws before any comparison, so a typo never silently reads as
        // false.
        val named = Platform.fromName(value)
            ?: throw E2eExecutionException("Unknown platform '$value' in if condition; use android or ios")
        // The trace shows the device's platform, not the requested one.
        trace.add("platform=${context.platform.name}")
        named == context.platform
    }
    else -> evaluatePermission(kind, value, context, trace)
}

/**
 * Reads the live runtime permission state: `if(android.permission.CAMERA == denied)` compares the
 * app's current state of that permission. A state that cannot be read is traced as UNKNOWN and
 * matches neither value.
 */
private fun evaluatePermission(
    permission: String,
    value: String,
    context: ExecutionContext,
    trace: MutableList<String>,
): Boolean {
    // The value is checked before the app id, so a bad value throws even when no app is set.
    val wanted = Permission.parse(value) ?: throw E2eExecutionException(
        "Unknown action '$value' in if condition (expected allowed/denied)",
    )
    val appId = context.launchedAppId ?: context.defaultAppId ?: throw E2eExecutionException(
        "if condition checking permission '$permission' needs an app id: " +
            "set the run's app or launch it first",
    )
    // A null state traces as UNKNOWN and never equals the non-null wanted value, so both allowed
    // and denied read false.
    val state = context.driver.permissionState(appId, permission)
    trace.add("$permission=${state?.name ?: "UNKNOWN"}")
    return state == wanted
}
