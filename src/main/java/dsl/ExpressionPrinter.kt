/*
 * Turns expression tokens back into DS text and makes copies of them with variables filled in.
 * print recurses through nested tokens and uses levelOf to decide where parentheses go, so the
 * printed text keeps the tree's grouping. The evaluator uses it to quote whole expressions in its
 * error messages.
 */
package dsl

/** Writes a [Token] back as DS text, and fills a token's quoted texts from the flow's variables. */
object ExpressionPrinter {

    /** The methods a file's text takes in an expression, with how many arguments each takes. */
    private val fileMethods = listOf("lastLine" to 0, "firstLine" to 0, "contains" to 1, "equals" to 1)

    /**
     * Returns the file-method name and argument-count pairs.
     */
    fun precedences(): List<Pair<String, Int>> = fileMethods

    fun print(token: Token): String {
        // The operator's level decides which nested sides need parentheses; for a file method, a
        // nested left side that binds more loosely is wrapped, e.g. (a + b).lastLine().
        val level = levelOf(token.operator)
        val left = printOperand(token.left, level, right = false)
        // A file method is written in its call form: `content.lastLine()`, `content.contains("ok")`.
        fileMethods.firstOrNull { it.first == token.operator }?.let { (name, arity) ->
            return "$left.$name(${if (arity == 0) "" else print(token.right)})"
        }
        // Right-side nesting at the same level keeps its parentheses, so a - (b - c) stays as
        // written while (a - b) - c prints as a - b - c.
        return "$left ${token.operator} ${printOperand(token.right, level, right = true)}"
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added in front of a quote is not
     * doubled.
     */
    fun print(value: TokenValue): String = when (value) {
        is TokenValue.Quoted -> "\"" + value.text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is TokenValue.Nested -> print(value.token)
        else -> value.text
    }

    /** [token] with `${name}` in its quoted texts filled from [variables]. */
    fun print(token: Token, variables: Map<String, String>): Token =
        token.copy(left = print(token.left, variables), right = print(token.right, variables))

    /**
     * Identifiers and literals are left as they are; only quoted texts get their variables,
     * including those inside nested tokens.
     */
    fun print(value: TokenValue, variables: Map<String, String>): TokenValue = when (value) {
        is TokenValue.Quoted -> TokenValue.Quoted(resolveVariables(value.text, variables))
        is TokenValue.Nested -> TokenValue.Nested(print(value.token, variables))
        else -> value
    }

    /** A nested step binding looser than its parent, or as loose on the right, is parenthesized. */
    private fun printOperand(value: TokenValue, parentLevel: Int, right: Boolean): String {
        val nested = (value as? TokenValue.Nested)?.token ?: return print(value)
        val level = levelOf(nested.operator)
        // Parenthesizes a nested token that binds more loosely than its parent, or equally loosely
        // on the right.
        return if (level < parentLevel || (right && level == parentLevel)) "(${print(nested)})" else print(nested)
    }

    /** The operator's index in [operatorSets]; a file method binds tightest. */
    fun levelOf(operator: String): Int = operatorSets.indexOfFirst { operator in it }.let { if (it < 0) operatorSets.size else it }
}
