/*
 * Counts of the main, after-pass and after-fail commands, carried in the flow.started event.
 */
package dsl

import kotlinx.serialization.Serializable

/** How many commands a flow holds, announced when it starts. */
@Serializable
data class FlowSummary(val commands: Int, val afterPass: Int, val afterFail: Int) {
    companion object {
        /**
         * Counts top-level lists only; a nested block counts as one command.
         */
        fun from(spec: FlowSpec) = FlowSummary(spec.commands.size, spec.afterPass.size, spec.afterFail.size)
    }
}
