package dsl

import ge.devtool.app.devicehierarchy.UiBounds

/** One node of the view tree the recorder sends: its attributes, bounds and children. */
data class ScriptNode(
    val attributes: Map<String, String>,
    val bounds: UiBounds?,
    val children: List<ScriptNode>,
)
