@file:JvmName("ConditionParser")

package dsl

import ge.devtool.app.e2e.engine.E2eExpressionParseException

/*
 * Derives conditions from parsed [Token]s — classifies a token into a [Condition] shape by inspecting
 * its operand [TokenValue]s, and reduces a structured [Condition] for display and selector
 * extraction. Permission names double as condition kinds, so a name check is delegated to [Permission.parse].
 */

/** The built-in condition kinds; every other `kind == value` condition names a runtime permission. */
val conditionKeywords = setOf("platform", "visible", "notVisible")

/** `true`/`false` read with identifier syntax but are booleans, not permission names; they stay expressions. */
private fun isPermissionName(name: String): Boolean {
    // Lowercasing excludes TRUE and False as well.
    val booleanLiterals = setOf("true", "false")
    return name.lowercase() !in booleanLiterals && Permission.parse(name) != null
}

// ── Selector extraction ──────────────────────────────────────────────────────

/** Every `kind == value` leaf in the condition, in source order. */
fun collectLeaves(condition: Condition): List<Condition.VisibleCheck> = when (condition) {
    is Condition.VisibleCheck -> listOf(condition)
    is Condition.ExpressionCheck -> emptyList()
    is Condition.Conjunction ->
        collectLeaves(condition.left) + collectLeaves(condition.right)
    is Condition.Disjunction ->
        collectLeaves(condition.left) + collectLeaves(condition.right)
}

/** Selectors for every visible- or notVisible-check the condition contains. */
fun toSelectors(condition: Condition): List<Selector> =
    collectLeaves(condition)
        .filter { it.kind == "visible" || it.kind == "notVisible" }
        .map { Selector(text = it.value) }

/** Renders the condition as script text; visible/notVisible values are quoted. */
fun describe(condition: Condition): String = when (condition) {
    is Condition.VisibleCheck ->
        if (condition.kind == "visible" || condition.kind == "notVisible") {
            "${condition.kind} == \"${condition.value}\""
        } else {
            "${condition.kind} == ${condition.value}"
        }
    is Condition.ExpressionCheck -> ExpressionPrinter.print(condition.token)
    is Condition.Disjunction -> "${describe(condition.left)} || ${describe(condition.right)}"
    is Condition.Conjunction -> "${describeOperand(condition.left)} && " +
        describeOperand(condition.right)
}

/** Parenthesizes a disjunction inside a conjunction. */
private fun describeOperand(condition: Condition): String = when (condition) {
    is Condition.Disjunction -> "(${describe(condition)})"
    else -> describe(condition)
}

/**
 * Derives the [Condition] shape for a parsed [Token]: a built-in condition kind only takes `==`;
 * an identifier compared with `==` to a value becomes a condition when it is a built-in kind or the
 * value names a permission state; anything else stays an expression.
 */
fun parseCondition(token: Token): Condition {
    // This is null when the left operand is not an identifier; null is never in conditionKeywords.
    val subject = (token.left as? TokenValue.Identifier)?.text
    // Any operator other than == on a built-in kind throws rather than falling back to an
    // expression.
    if (subject in conditionKeywords && token.operator != "==") {
        throw E2eExpressionParseException("`$subject` takes only ==; use notVisible or an else branch for the opposite")
    }
    if (token.operator == "==" && subject != null) {
        val identifier = (token.right as? TokenValue.Identifier)?.text
        // The identifier is preferred, then quoted, then literal text, so `visible == Login` and
        // `visible == "Login"` build the same check.
        val object_ = identifier
            ?: (token.right as? TokenValue.Quoted)?.text
            ?: (token.right as? TokenValue.Literal)?.text
        return when {
            // Keywords are matched first, so `platform == android` never reaches the permission
            // test.
            object_ != null && subject in conditionKeywords -> Condition.VisibleCheck(subject, object_)
            // Matched by runtime-permission state, unquoted; booleans and unknown names stay expressions.
            identifier != null && isPermissionName(identifier) -> Condition.VisibleCheck(subject, identifier)
            else -> Condition.ExpressionCheck(token)
        }
    }
    // A non-identifier left operand, or any operator other than ==, becomes an expression.
    return Condition.ExpressionCheck(token)
}
