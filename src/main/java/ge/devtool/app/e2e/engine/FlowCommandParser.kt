package ge.devtool.app.e2e.engine

import dsl.DsLoweredFlow
import dsl.FlowDescriptorProvider
import dsl.FlowLowering
import dsl.FlowValidator

/**
 * Parses flows into [E2eCommand] lists and validates the result.
 */
class FlowCommandParser(
    private val variables: Map<String, String> = emptyMap(),
    private val strictMode: Boolean = false,
) {
    /**
     * Lowers the flow source into its commands and validates them.
     */
    fun parse(flowInput: E2eFlowInput): List<E2eCommand> {
        val lowered = FlowLowering
            .lower(
                flowInput.source,
                variables,
                strictMode,
            )
            .commands

        // Only the main command list is validated here; the onComplete and onError continuations
        // are left out.
        FlowValidator.validate(lowered)
        return lowered
    }

    /**
     * Lowers the flow source and returns its `onComplete` and `onError`
     * commands.
     */
    fun parseAndSplit(flowInput: E2eFlowInput): Pair<List<E2eCommand>, List<E2eCommand>> {
        val lowered = FlowLowering.lower(
            flowInput.source,
            variables,
            strictMode,
        )
        // Both continuations are validated together as one list; the main commands are not checked
        // on this path.
        FlowValidator.validate(lowered.onComplete + lowered.onError)
        return lowered.onComplete to lowered.onError
    }

    /**
     * Materializes a descriptor and validates its commands and both
     * continuations, as the source path does.
     */
    fun parseWith(provider: FlowDescriptorProvider): DsLoweredFlow {
        // Main commands and continuations are validated in separate calls, so each list is checked
        // on its own.
        val lowered = provider.materialize(strictMode)
        FlowValidator.validate(lowered.commands)
        FlowValidator.validate(lowered.onComplete + lowered.onError)
        return lowered
    }
}
