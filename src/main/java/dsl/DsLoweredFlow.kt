package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** A lowered flow: its main [commands] and the [onComplete] and [onError] hook lists. */
data class DsLoweredFlow(
    val commands: List<E2eCommand>,
    val onComplete: List<E2eCommand>,
    val onError: List<E2eCommand>,
)
