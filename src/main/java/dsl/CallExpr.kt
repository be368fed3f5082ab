package dsl

/**
 * An expression of the DS language as the statement parser builds it. A chain nests through
 * [Call.receiver]: `tap(x).type(y)` is `type(y)` whose receiver is `tap(x)`.
 */
sealed class CallExpr {
    /** The 1-based source line the expression starts on. */
    abstract val line: Int

    /** `name(args, key = value) { block }`, optionally chained on [receiver]. */
    data class Call(
        val name: String,
        val args: List<CallExpr>,
        val namedArgs: List<Pair<String, CallExpr>>,
        override val line: Int,
        val receiver: CallExpr? = null,
        val block: List<Statement>? = null,
    ) : CallExpr()

    /** A bare word: `back`, `true`, `landscape`, a val name, or a dotted name such as `item.text`. */
    data class Keyword(val name: String, override val line: Int) : CallExpr()

    /** An `@key` param; [error] holds what [DsAtSyntax.checkReference] found wrong with it. */
    data class Identifier(val name: String, override val line: Int, val error: String? = null) : CallExpr()

    /** A string's content, without quotes. */
    data class StringLiteral(val value: String, override val line: Int, val column: Int? = null) : CallExpr()

    /** A number as written, e.g. `1.5`. */
    data class NumberLiteral(val digits: String, override val line: Int) : CallExpr()

    /** A duration such as `500ms` or `2s`, in milliseconds. */
    data class Duration(val millis: Long, override val line: Int) : CallExpr()

    /** A percent such as `40%`; [text] is the number before the sign. */
    data class Percent(val text: String, override val line: Int) : CallExpr()

    /** `[a, b]`. */
    data class ListStep(val items: List<CallExpr>, override val line: Int) : CallExpr()

    /** A prefix operator, `-x`. */
    data class Unary(val operator: String, val operand: CallExpr, override val line: Int) : CallExpr()

    /** A binary operation, `a == b`, `a + b`, `a && b`. */
    data class Operation(
        val left: CallExpr,
        val operator: String,
        val right: CallExpr,
        override val line: Int,
    ) : CallExpr()
}
