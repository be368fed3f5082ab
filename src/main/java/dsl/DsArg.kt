/*
 * Pairs a token's kind and text with the exact source slice it spans.
 */
package dsl

data class DsArg(
    val kind: TokenType,
    val text: String,
    val raw: String,
) {
    companion object {
        fun fromToken(token: DsToken, source: String): DsArg =
            DsArg(token.kind, token.text, source.substring(token.start, token.end))
    }
}
