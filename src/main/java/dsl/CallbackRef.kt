/*
 * Converts parsed CallExpr trees into the Token, TokenValue and Condition structures that are
 * evaluated at run time. resolve maps one expression to a TokenValue and recurses through
 * operations, negation and file-method receivers. toToken wraps an expression as a comparison.
 * toCondition first splits && and || into nested conditions, then handles visibility checks, and
 * finally falls back to toToken and parseCondition. Parameter references are resolved through
 * params. Every call that is not a file method is handed to register and replaced by the variable
 * name it returns, so commands get registered as a side effect of conversion.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eExpressionParseException

/**
 * Turns the expression of a `val`, an `if` or an `assertThat` into what is evaluated when the
 * flow runs. A call in it (`numberOf(…)`, `textOf(…)`, …) is handed to [register], which adds the
 * command that reads it and returns the variable it reads into.
 */
internal class CallbackRef(
    private val params: ParamResolver,
    private val register: (CallExpr.Call) -> String,
) {
    /** The value of a val step: an operand, or a nested step for arithmetic. */
    fun resolve(expr: CallExpr): TokenValue = when (expr) {
        is CallExpr.StringLiteral -> TokenValue.Quoted(expr.value)
        is CallExpr.NumberLiteral, is CallExpr.Duration, is CallExpr.Percent -> TokenValue.Literal(valueText(expr))
        is CallExpr.Keyword -> if (expr.name == "true" || expr.name == "false") TokenValue.Literal(expr.name)
            else TokenValue.Identifier(expr.name)
        is CallExpr.Identifier -> TokenValue.Identifier(params.resolveParam(expr))
        is CallExpr.Call -> fileMethod(expr)?.let { TokenValue.Nested(it) } ?: TokenValue.Identifier(register(expr))
        is CallExpr.Operation -> TokenValue.Nested(toToken(expr))
        // A negated number is a literal; any other operand is taken from zero.
        is CallExpr.Unary -> if (isPlainValue(expr)) TokenValue.Literal(valueText(expr))
            else TokenValue.Nested(Token(TokenValue.Literal("0"), expr.operator, resolve(expr.operand)))
        is CallExpr.ListStep -> fail(expr.line, "expected a value, not a list")
    }

    /** The condition of an if: `&&` and `||` join conditions, anything else is parsed as a comparison. */
    fun toCondition(expr: CallExpr): Condition = when {
        // Splitting here, before parseCondition runs, lets each side be a visibility check of its
        // own. For example, visible("OK") && x == 1 becomes a Conjunction of a VisibleCheck and
        // the condition parseCondition derives from x == 1.
        expr is CallExpr.Operation && expr.operator == "&&" ->
            Condition.Conjunction(toCondition(expr.left), toCondition(expr.right))
        expr is CallExpr.Operation && expr.operator == "||" ->
            Condition.Disjunction(toCondition(expr.left), toCondition(expr.right))
        // visible("OK") / notVisible("OK") within a condition check the element's text.
        expr is CallExpr.Call && expr.receiver == null && expr.name in VisibilityValues.getValues() && expr.namedArgs.isEmpty() -> {
            // The call needs exactly one positional argument that passes isPlainValue or is an
            // @param Identifier; anything else, such as two arguments or a nested call, goes to
            // fail.
            val text = expr.args.singleOrNull()?.takeIf { isPlainValue(it) || it is CallExpr.Identifier }
                ?: fail(expr.line, "${expr.name} here takes a text, e.g. ${expr.name}(\"OK\")")
            Condition.VisibleCheck(expr.name, valueText(text))
        }
        else -> try {
            parseCondition(toToken(expr))
        } catch (e: E2eExpressionParseException) {
            // A parse error is passed to fail along with the expression's line, and its message is
            // kept.
            fail(expr.line, e.message.orEmpty())
        }
    }

    /** `read(…).lastLine()`, `read(…).contains("…")`: a file method on the value it follows. */
    private fun fileMethod(call: CallExpr.Call): Token? {
        // Only a chained call can be a file method. A bare call returns null here, so resolve
        // registers it instead.
        val receiver = call.receiver ?: return null
        // The second value of the matching precedences() entry is read as the method's arity. A
        // name that is not listed returns null, and the call is treated as an ordinary call.
        val arity = ExpressionPrinter.precedences().firstOrNull { it.first == call.name }?.second ?: return null
        if (call.args.size != arity || call.namedArgs.isNotEmpty()) {
            fail(call.line, ".${call.name}(…) takes ${if (arity == 0) "nothing" else "one text"}")
        }
        // A method without an argument gets an empty literal on its right side. For example,
        // read(f).lastLine() becomes Token(variable for read(f), "lastLine", "").
        return Token(resolve(receiver), call.name, call.args.firstOrNull()?.let(::resolve) ?: TokenValue.Literal(""))
    }

    /** A comparison or arithmetic step: `left operator right`; a lone value holds when it is true. */
    fun toToken(expr: CallExpr): Token = when {
        // An operation keeps its own operator, and each side is resolved separately.
        expr is CallExpr.Operation -> Token(resolve(expr.left), expr.operator, resolve(expr.right))
        // A call that is not a file method, or any lone value, falls through to == "true". For
        // example, loggedIn becomes the Token loggedIn == "true".
        expr is CallExpr.Call -> fileMethod(expr)
        else -> null
    } ?: Token(resolve(expr), "==", TokenValue.Literal("true"))
}
