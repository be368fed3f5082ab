package dsl

// Token shapes shared by the parsers of the DSL.

fun isIdent(token: DsToken, name: String): Boolean = token.kind == TokenType.IDENT && token.text == name

/**
 * A minus arrives as its own OPERATOR token; callers join it to a following NUMBER.
 */
fun isMinus(token: DsToken): Boolean = token.kind == TokenType.OPERATOR && token.text == "-"

fun DsToken.hasText(name: String): Boolean = isIdent(this, name)
