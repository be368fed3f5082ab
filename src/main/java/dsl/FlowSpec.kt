package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * A parsed flow as the executor runs it: its commands, the hooks run after it passes or fails,
 * an optional time limit and the device settings applied before it starts.
 */
data class FlowSpec(
    val name: String,
    val commands: List<E2eCommand>,
    val afterPass: List<E2eCommand> = emptyList(),
    val afterFail: List<E2eCommand> = emptyList(),
    val timeoutMs: Long? = null,
    val deviceSettings: Map<String, String> = emptyMap(),
    /** The path of the flow's file; local files are looked up from its folder first. */
    val sourcePath: String? = null,
)
