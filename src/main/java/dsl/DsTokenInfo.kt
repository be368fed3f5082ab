package dsl

/** A token's kind and text, with its start and end offsets, line and column. */
data class DsTokenInfo(
	val kind: TokenType,
	val text: String,
	val start: Int,
	val end: Int,
	val line: Int,
	val column: Int,
)
