package dsl

/**
 * A compile problem inside DS source.
 *
 * [start]/[end] are offsets into the source; [line]/[column] locate the problem.
 */
data class DsDiagnostic(
    val line: Int,
    val column: Int,
    val start: Int,
    val end: Int,
    val message: String,
    val severity: Severity = Severity.ERROR,
    /** Optional machine-readable code */
    val code: String? = null,
)
