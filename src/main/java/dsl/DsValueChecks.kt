package dsl

/** Checks that a written argument is literal: a literal, an @param or a variable. */
internal object DsValueChecks {
    // Returns the problem with a literal argument, or null.
    fun validateLiteral(token: DsToken, kind: ParamKind): String? {
        // An @param fits any kind, and a plain identifier is taken as a variable of any kind.
        val ok =
            when (token.kind) {
                TokenType.PARAM -> true
                // Only the words true and false are held to the BOOLEAN kind.
                TokenType.IDENT -> token.text !in listOf("true", "false") || kind == ParamKind.BOOLEAN
                TokenType.STRING -> kind == ParamKind.STRING
                TokenType.NUMBER -> kind == ParamKind.NUMBER
                TokenType.DURATION -> kind == ParamKind.DURATION
                else -> return "expected a ${kind.label} value: a literal, an @param or a variable"
            }
        return if (ok) null else "'${token.text}' is no ${kind.label}"
    }

    // A minus sign written before a number becomes one negative number.
    fun negated(token: DsToken, number: DsToken): DsToken = number.copy(
        text = "-${number.text}",
        line = token.line,
        column = token.column,
        start = token.start,
    )

    // Turns one argument's tokens into a single literal, or null when it is not one.
    fun parseArgument(list: List<DsToken>): DsToken? =
        when {
            list.size == 1 -> list[0]
            // A plain token followed by a number merges into one token at the first token's
            // position, e.g. "-" and "5" give "-5".
            list.size == 2 && isMinus(list[0]) && list[1].kind == TokenType.NUMBER -> negated(list[0], list[1])
            else -> null
        }
}
