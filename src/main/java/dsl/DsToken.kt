package dsl

/** The DSL lexer's token: kind, source text, line and column, and its start and end offsets in the input. */
data class DsToken(
	val kind: TokenType,
	val text: String,
	val line: Int,
	val column: Int,
	val start: Int,
	val end: Int,
)
