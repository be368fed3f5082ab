/*
 * Small helpers shared when timing steps and when reporting a flow timeout.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException

internal object TimingUtils {
    /** Null unless both times are known. */
    fun elapsed(start: Long?, end: Long?): Long? = if (start != null && end != null) end - start else null

    /** The name a step's expected files are kept under. */
    fun stepName(flowId: String, commandId: String) = "${flowId}_$commandId"

    /** The failure reported for the command that was running when the flow timed out. */
    fun timeoutInfo(
        context: ExecutionContext,
        e: E2eFlowTimeoutException,
        flowId: String,
        command: E2eCommand,
        start: Long?,
    ): CommandFailedEvent {
        // One clock read serves both as the event time and as the end of the duration.
        val now = context.clock()
        // Null parts are dropped, so message "Flow timed out" with detail "not found" gives "Flow
        // timed out: not found".
        val message = listOfNotNull(e.message, e.detail).joinToString(": ")
        // durationMs is null when the step's start is unknown.
        return CommandFailedEvent(
            context.runId, now, flowId, command.commandId, "timeout", message,
            durationMs = elapsed(start, now),
            commandText = CommandInterpolator.resolveCommandText(command, context.resolver),
        )
    }
}
