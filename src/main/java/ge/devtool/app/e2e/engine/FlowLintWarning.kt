package ge.devtool.app.e2e.engine

/**
 * One lint finding: the flow line it is on ([source], null when unknown), what is wrong and what to
 * do instead ([reason]), the rule that found it ([kind], e.g. `fixed-sleep`), the time it can cost
 * on a run ([costMs]), and the literal it is about ([literal], for `literal-translation`).
 */
data class FlowLintWarning(
    val source: Int?,
    val reason: String,
    val kind: String,
    val costMs: Long? = null,
    val literal: String? = null,
)
