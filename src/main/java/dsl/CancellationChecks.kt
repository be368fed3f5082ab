/*
 * Treats an engine cancellation, an engine timeout and a java.util.concurrent
 * CancellationException as one case, so catch blocks can rethrow these instead of handling them as
 * ordinary failures.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eFlowCancelledException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

import java.util.concurrent.CancellationException

fun Throwable.isCancellation(): Boolean =
    this is E2eFlowCancelledException ||
        this is E2eFlowTimeoutException ||
        this is CancellationException

fun Throwable.rethrowIfCancellation() {
    if (isCancellation()) throw this
}
