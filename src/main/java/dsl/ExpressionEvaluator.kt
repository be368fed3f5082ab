/*
 * Works out a parsed Token tree at run time. Each side first becomes an Operand, with nested
 * tokens evaluated recursively, and then the operator decides the outcome. Comparisons, logic and
 * text tests report whether they hold, with both sides shown. Arithmetic, lastLine and firstLine
 * always hold and carry their value as the shown text, which operand passes on when the token is
 * nested. Unknown variables, non-numbers, division by zero and unknown operators throw
 * E2eExecutionException.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException
import kotlin.math.abs

/**
 * Evaluates a [Token] when the flow runs, with the flow's variables. A comparison or `&&`/`||`
 * tells whether it holds; arithmetic and the file methods hold and show their value.
 */
internal object ExpressionEvaluator {

    /** Numbers count as equal when they differ by at most [tolerance]. */
    fun evaluate(token: Token, variables: Map<String, String>, tolerance: Double = 0.0): ComparisonOutcome {
        // Both sides are evaluated before the operator is looked at, so && and || do not
        // short-circuit: an unset variable on either side still throws.
        val left = operand(token.left, variables)
        val right = operand(token.right, variables)
        val shownPair = "${left.displayText} ${token.operator} ${right.displayText}"
        return when (token.operator) {
            "==" -> ComparisonOutcome(same(left, right, tolerance), shownPair)
            "!=" -> ComparisonOutcome(!same(left, right, tolerance), shownPair)
            "<", "<=", ">", ">=" -> {
                // Compares only as numbers. A text on either side throws instead of being compared
                // alphabetically.
                val order = number(left, token).compareTo(number(right, token))
                val holds = when (token.operator) {
                    "<" -> order < 0
                    "<=" -> order <= 0
                    ">" -> order > 0
                    else -> order >= 0
                }
                ComparisonOutcome(holds, shownPair)
            }
            "&&" -> ComparisonOutcome(truth(left) && truth(right), shownPair)
            "||" -> ComparisonOutcome(truth(left) || truth(right), shownPair)
            "+", "-", "*", "/" -> {
                // A text operand makes + join texts; for every other case both sides must be
                // numbers.
                val value = arithmetic(left, token.operator, right, token)
                // The result replaces the pair as the shown text, and holds is always true.
                ComparisonOutcome(true, value.displayText)
            }
            "contains" -> ComparisonOutcome(left.displayText.contains(right.displayText), shownPair)
            "equals" -> ComparisonOutcome(left.displayText == right.displayText, shownPair)
            "lastLine" -> ComparisonOutcome(true, left.displayText.trimEnd('\n').substringAfterLast('\n'))
            "firstLine" -> ComparisonOutcome(true, left.displayText.substringBefore('\n'))
            else -> throw E2eExecutionException("unknown operator '${token.operator}' in ${ExpressionPrinter.print(token)}")
        }
    }

    /** The value of one operand: a variable's value, a text with its variables filled in, or a literal. */
    fun operand(value: TokenValue, variables: Map<String, String>): Operand {
        // An identifier must already be set; literals pass through as written.
        val text = when (value) {
            is TokenValue.Identifier -> variables[value.text]
                ?: throw E2eExecutionException("${value.text} has no value: set it with val ${value.text} = …")
            is TokenValue.Quoted -> return Operand.Str(resolveVariables(value.text, variables))
            is TokenValue.Literal -> value.text
            // A nested value step gives its value, a nested comparison true or false.
            is TokenValue.Nested -> evaluate(value.token, variables).let { if (givesValue(value.token)) it.shown else it.holds.toString() }
        }
        // Trimmed text that parses as a Quantity becomes a number, with the trimmed text kept for
        // display; anything else stays untrimmed text. Quoted values return earlier and never
        // become numbers, so a quoted "5" fails with < or -.
        return Quantity.parse(text.trim())?.let { Operand.Num(it, text.trim()) } ?: Operand.Str(text)
    }

    /**
     * Tokens whose result is a value rather than a truth. When one of them is nested, its shown
     * text becomes the operand.
     */
    private fun givesValue(token: Token) = token.operator in setOf("+", "-", "*", "/", "lastLine", "firstLine")

    private fun same(left: Operand, right: Operand, tolerance: Double): Boolean =
        if (left is Operand.Num && right is Operand.Num) {
            // With the default tolerance of 0.0, only exactly equal numbers match. A Num compared
            // with a Str falls back to comparing the texts.
            abs((left.value - right.value).toDouble()) <= tolerance
        } else {
            left.displayText == right.displayText
        }

    /**
     * Only the text true, in any letter case, counts as true; every other value, numbers included,
     * is false.
     */
    private fun truth(operand: Operand): Boolean = operand.displayText.equals("true", ignoreCase = true)

    /**
     * Throws with the whole expression printed, so the message shows where the text came from.
     */
    private fun number(operand: Operand, token: Token): Quantity = (operand as? Operand.Num)?.value
        ?: throw E2eExecutionException("'${operand.displayText}' is not a number in ${ExpressionPrinter.print(token)}")

    private fun arithmetic(left: Operand, operator: String, right: Operand, token: Token): Operand {
        // For example, "id-" + 5 gives the text id-5, because the Num's display text is the
        // trimmed literal 5.
        if (operator == "+" && (left is Operand.Str || right is Operand.Str)) {
            return Operand.Str(left.displayText + right.displayText)
        }
        val a = number(left, token)
        val b = number(right, token)
        // Checked before dividing, so x / 0 fails with the expression in the message.
        if (operator == "/" && b.isZero()) throw E2eExecutionException("division by zero in ${ExpressionPrinter.print(token)}")
        return Operand.Num(
            when (operator) {
                "+" -> a + b
                "-" -> a - b
                "*" -> a * b
                else -> a / b
            },
        )
    }
}
