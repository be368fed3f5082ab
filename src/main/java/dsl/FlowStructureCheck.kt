/*
 * Lint pass that warns once for each retry nested directly inside another retry in the given list.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowLintWarning

/** Flow lint on how one level's blocks nest: a retry right inside another retry multiplies their attempts. */
object FlowStructureCheck {
    /**
     * Looks only one level deep, so a retry inside an if, or a third nested retry, is not
     * inspected. For example, retry(3) inside retry(2) warns of up to 6 runs.
     */
    fun check(commands: List<E2eCommand>): List<FlowLintWarning> =
        commands.filterIsInstance<RetryCommand>().flatMap { outer ->
            outer.commands.filterIsInstance<RetryCommand>().map { inner ->
                FlowLintWarning(
                    source = inner.source.line,
                    reason = "retry(${inner.times}) inside retry(${outer.times}) runs its steps up to " +
                        "${inner.times * outer.times} times when they fail: keep one retry, around the steps that can fail.",
                    kind = "nested-retry",
                )
            }
        }
}
