/*
 * Models an expression as a tree: a Token holds two TokenValue operands, and Nested lets an
 * operand be a whole Token.
 */
package dsl

import kotlinx.serialization.Serializable

/** A comparison or arithmetic step that is evaluated when the flow runs: `left operator right`. */
@Serializable
data class Token(val left: TokenValue, val operator: String, val right: TokenValue)

/** One operand of a [Token]. */
@Serializable
sealed class TokenValue {
    /**
     * Every operand can be shown as text; for Nested that text is computed.
     */
    abstract val text: String

    /** A variable, read from the flow's variables when the flow runs. */
    @Serializable
    data class Identifier(override val text: String) : TokenValue()

    /** A quoted text; `${name}` in it is filled in when the flow runs. */
    @Serializable
    data class Quoted(override val text: String) : TokenValue()

    /** A number or a bare word as written. */
    @Serializable
    data class Literal(override val text: String) : TokenValue()

    /** A nested step, as in the right side of `total == count + 5`. */
    @Serializable
    data class Nested(val token: Token) : TokenValue() {
        /**
         * Printed on each read rather than stored, so only token has a backing field and is
         * serialized.
         */
        override val text: String get() = ExpressionPrinter.print(token)
    }
}
