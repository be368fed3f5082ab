/*
 * Combines DispatchResults in merge order, taking events from mapResults with the shared context
 * but artifacts from each unmapped result.
 */
package dsl

internal class FlowBuilder(private val context: ExecutionContext) {
    private val steps = mutableListOf<E2eEvent>()
    private val labels = mutableListOf<String>()

    fun merge(result: DispatchResult) {
        val mapped = mapResults(context, result)
        steps += mapped.events
        labels += result.artifacts
    }

    /**
     * toList copies both lists, so later merges leave an already built result unchanged.
     */
    fun build(): DispatchResult = DispatchResult(labels.toList(), steps.toList())
}
