package dsl

/**
 * A resolved call of a function: its arguments by parameter name, its first and last line, its
 * offsets (end exclusive) and the index of the token after its `)`.
 */
class CallSite(
    val function: FunctionDecl,
    val args: Map<String, DsArg>,
    val line: Int,
    val endLine: Int,
    val start: Int,
    val end: Int,
    val nextIndex: Int,
)
