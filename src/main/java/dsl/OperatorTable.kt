package dsl

/**
 * Ordered as the usual precedence levels, || first and * and / last.
 */
internal val operatorSets = listOf(
    setOf("||"),
    setOf("&&"),
    setOf("==", "!="),
    setOf("<", "<=", ">", ">="),
    setOf("+", "-"),
    setOf("*", "/"),
)

internal val functionNames = setOf("textOf", "numberOf")

// Value functions without a receiver, a bare read(…) and date steps.
internal fun isSpecialCall(call: CallExpr.Call): Boolean = call.name in functionNames && call.receiver == null ||
    FileFunctions.isReadCall(call) || DateOptions.isDateStep(call)
