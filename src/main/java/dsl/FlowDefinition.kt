package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** A flow bound to a screen: its [commands] run when [trigger] is shown, on [platform] or on any when null. */
data class FlowDefinition(
    val flowId: String,
    val name: String,
    val trigger: Selector,
    val commands: List<E2eCommand>,
    val platform: Platform?,
)
