/*
 * Checks a running flow against its time limit and builds the final FlowOutcome. commandOutcome is
 * checked around commands: it returns null while time remains. Otherwise it emits a failure event,
 * runs afterFail and finishes as TIMED_OUT. finish copies the events as they stand at that moment.
 */
package dsl

/**
 * One run in progress: it decides whether the flow has run out of time and builds the
 * [FlowOutcome] from the events gathered so far.
 */
class FlowRun(
    private val name: String,
    private val spec: FlowSpec,
    private val meta: FlowMeta,
    private val clock: () -> Long?,
    private val startNow: Long?,
    private val runMetrics: MetricsSnapshot,
    /** Hook commands, whose completed events are not counted as the flow's own warnings. */
    private val hookIds: Set<String>,
    private val events: List<E2eEvent>,
    private val emit: (E2eEvent) -> Unit,
    private val runAfterFail: () -> Unit,
) {
    /**
     * Null while the flow may go on. Once it is past its time limit (or [timedOut] says so), the
     * timeout is reported for [commandId], afterFail runs and the TIMED_OUT outcome is returned.
     */
    fun commandOutcome(commandId: String, timedOut: Boolean = false, outcome: CommandFailedEvent? = null): FlowOutcome? {
        val now = clock()
        val limit = spec.timeoutMs
        // Overdue only when the limit, the start time and the current time are all known and the
        // elapsed time strictly exceeds the limit. For example, with a 1000 ms limit from start
        // 500, the flow is overdue at 1501 but not at 1500.
        val overdue = limit != null && startNow != null && now != null && now - startNow > limit
        if (!timedOut && !overdue) return null
        // A failure event supplied by the caller replaces the default timeout event.
        emit(outcome ?: CommandFailedEvent(
            name, now, spec.name, commandId, "timeout", "Flow timed out after $limit ms"))
        // Runs after the timeout event is emitted and before the outcome is built.
        runAfterFail()
        return finish(FlowStatus.TIMED_OUT)
    }

    /**
     * Defaults to CANCELLED, so a caller that finishes without giving a status reports a cancelled
     * run.
     */
    fun finish(status: FlowStatus = FlowStatus.CANCELLED): FlowOutcome = FlowOutcome(
        status,
        events.toList(),
        TimingUtils.elapsed(startNow, clock()),
        runMetrics,
        events.count { it is E2eCommandCompletedEvent && it.optionalFailure != null && it.commandId !in hookIds },
    )
}
