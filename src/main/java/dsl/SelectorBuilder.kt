/*
 * Turns parsed call expressions into element selector maps keyed by property keys. A bare value
 * becomes a text selector, while a call chain is walked receiver first: each call adds or
 * overwrites one entry in a shared LinkedHashMap. selectElement checks for empty text, returns a
 * point directly when one is allowed, and otherwise hands the remaining entries to DeviceParser
 * through ConfigReader. Relation calls recurse through selectElement, so nested elements become
 * ElementValue entries. Every error is a FlowParseException carrying the expression's line.
 */
package dsl

import ge.devtool.app.e2e.engine.FlowParseException

/**
 * Each value selector name maps to the property it writes and to the word used in its empty-value
 * message.
 */
private val elementKinds = mapOf(
    "text" to ParamBinding(CommandProperties.text, "text"),
    "contains" to ParamBinding(CommandProperties.containsText, "text"),
    "regex" to ParamBinding(CommandProperties.textRegex, "pattern"),
    "id" to ParamBinding(CommandProperties.id, "id"),
    "testTag" to ParamBinding(CommandProperties.testTag, "test tag"),
    "label" to ParamBinding(CommandProperties.label, "label"),
    "className" to ParamBinding(CommandProperties.className, "class name"),
)

private val relationNames = setOf("below", "above", "leftOf", "rightOf", "childOf", "containsChild", "siblingOf")
private val stateNames = setOf("enabled", "clickable", "visible")
private val elementSelectorNames = elementKinds.keys + relationNames
private val allowedSelectorArgs = elementKinds.keys + relationNames + stateNames + setOf("index", "excluding", "point", "any")
/**
 * For these two selectors only an exactly empty string is rejected, so whitespace-only text is
 * allowed through.
 */
private val textLikeSelectors = setOf("text", "regex")

/**
 * Returns Nothing, so it can stand where an expression is expected; no column is recorded.
 */
fun fail(line: Int, text: String): Nothing = throw FlowParseException(line, null, text)

/** Maps a property key back to its selector name; keys outside [elementKinds] pass through unchanged. */
fun keyForAttribute(attribute: String): String =
    elementKinds.entries.firstOrNull { it.value.property.key == attribute }?.key ?: attribute

/** The selector names that pick an element: value kinds and relations. */
fun allowedNames(): Set<String> = elementSelectorNames

/**
 * Renders a literal as the text stored in a selector, with lists recursing: a list of 1 and "a"
 * becomes "[1, a]". A duration becomes its millisecond count, and any other expression fails.
 */
fun valueText(expr: CallExpr): String = when (expr) {
    is CallExpr.StringLiteral -> expr.value
    is CallExpr.NumberLiteral -> expr.digits
    is CallExpr.Duration -> expr.millis.toString()
    is CallExpr.Percent -> "${expr.text}%"
    is CallExpr.Identifier -> expr.name
    is CallExpr.Keyword -> expr.name
    is CallExpr.ListStep -> expr.items.joinToString(prefix = "[", postfix = "]", separator = ", ") { valueText(it) }
    is CallExpr.Unary -> negatedNumberText(expr)
    else -> fail(expr.line, "expected a value, not an expression")
}

/**
 * Only a minus in front of a number or a duration is accepted, so -5 gives "-5".
 */
private fun negatedNumberText(unary: CallExpr.Unary): String =
    when {
        unary.operator == "-" && unary.operand is CallExpr.NumberLiteral -> "-${(unary.operand as CallExpr.NumberLiteral).digits}"
        unary.operator == "-" && unary.operand is CallExpr.Duration -> "-${(unary.operand as CallExpr.Duration).millis}"
        else -> fail(unary.line, "expected a value")
    }

fun isTextLike(expr: CallExpr): Boolean =
    expr is CallExpr.StringLiteral || expr is CallExpr.Identifier

/**
 * A null argument gives false; a negated duration is not counted as a plain value here.
 */
fun isPlainValue(expr: CallExpr?): Boolean =
    expr is CallExpr.StringLiteral ||
        expr is CallExpr.NumberLiteral ||
        (expr is CallExpr.Unary && expr.operator == "-" && expr.operand is CallExpr.NumberLiteral)

/** A bare value names the element by its text. */
fun toSelectorMap(expr: CallExpr): LinkedHashMap<String, ParsedValue> =
    when {
        // An identifier is read as text, just like a string literal.
        expr is CallExpr.StringLiteral || expr is CallExpr.Identifier ->
            linkedMapOf(CommandProperties.text.key to toSelectorValue(expr))

        expr is CallExpr.Call -> buildSelectorMap(expr)

        // Numbers also name an element by its text, so 42 becomes text "42".
        isPlainValue(expr) ->
            linkedMapOf(CommandProperties.text.key to toSelectorValue(expr))

        else -> fail(expr.line, "expected an element: \"text\", id(\"…\"), regex(\"…\"), …")
    }

fun toSelectorValue(expr: CallExpr): ParsedValue.TextValue =
    ParsedValue.TextValue(valueText(expr))

/** Rejects an empty string literal given as [subject]. */
fun requireNotBlank(
    expr: CallExpr,
    subject: String,
    hint: String = "name it by its text, id(…), testTag(…) or label(…)",
    trimmed: Boolean = true,
) {
    // Only string literals are checked; calls and identifiers pass without a check.
    if (expr !is CallExpr.StringLiteral) return
    // With trimming, "  " counts as empty; without it, only "" does.
    val blank = if (trimmed) expr.value.isBlank() else expr.value.isEmpty()
    if (blank) {
        throw FlowParseException(expr.line, expr.column, "$subject is empty: $hint")
    }
}

/** Parses [expr] as an element for [name]; a `point(…)` is accepted only when [pointAllowed]. */
fun selectElement(expr: CallExpr, name: String, pointAllowed: Boolean = false): ParsedValue {
    requireNotBlank(expr, "`$name`")
    val parts = toSelectorMap(expr)
    // A point entry short-circuits and any other selector parts are ignored.
    parts[CommandProperties.point.key]?.let { point ->
        if (!pointAllowed) fail(expr.line, "$name takes an element, not a point")
        return point
    }
    // Blank text values are dropped before parsing, e.g. a whitespace-only text("  "), which
    // passes the untrimmed check.
    val meaningful = parts.filterNot { (_, value) -> value is ParsedValue.TextValue && value.value.isBlank() }
    return ParsedValue.ElementValue(DeviceParser.parseDevice("", ConfigReader(meaningful)))
}

/** Builds a selector map from a call chain, receiver first. */
private fun buildSelectorMap(call: CallExpr.Call): LinkedHashMap<String, ParsedValue> {
    (call.receiver as? CallExpr.Identifier)?.error?.let { fail(call.line, it) }

    val receiver = call.receiver
    // The receiver's entries go in first, so this call's entry comes after them and replaces any
    // earlier entry with the same key.
    val parts = if (receiver != null) toSelectorMap(receiver) else linkedMapOf()

    val binding = elementKinds[call.name]
    if (binding != null) {
        val name = binding.property.key
        val argument = singleValueArg(call)
        checkValueSelector(call, binding, argument)
        // For example, "Save".text("Ok") ends with text "Ok", because the second value overwrites
        // the first.
        parts[name] = toSelectorValue(argument)
        return parts
    }

    if (call.name == "point") {
        parts[CommandProperties.point.key] = ParsedValue.TextValue(pointText(call))
        return parts
    }

    // A bare any() adds nothing and yields an empty map.
    if (call.name == "any" && call.receiver == null && call.args.isEmpty()) return parts

    // Every remaining selector is a refinement and needs an element before it.
    if (call.receiver == null) {
        fail(
            call.line,
            "`.${call.name}(…)` refines an element: write it after one, e.g. \"Save\".${call.name}(…)",
        )
    }

    addSelectorPart(parts, call)
    return parts
}

private fun pointText(call: CallExpr.Call): String {
    // A point must stand alone with exactly two values; point(50%, 75%) gives "50%,75%".
    if (call.receiver != null || call.args.size != 2) {
        fail(call.line, "point takes x and y: point(540, 1200) or point(50%, 75%)")
    }
    return call.args.joinToString(",") { valueText(it) }
}

private fun checkValueSelector(call: CallExpr.Call, binding: ParamBinding, expr: CallExpr) {
    // Every selector except text and regex trims before its blank check.
    val trimmed = call.name !in textLikeSelectors
    requireNotBlank(expr, "`${call.name}(…)`", "give the ${binding.description} to look for", trimmed)
}

private fun addSelectorPart(parts: MutableMap<String, ParsedValue>, call: CallExpr.Call) {
    when (call.name) {
        "index" -> parts[CommandProperties.index.key] = toSelectorValue(singleValueArg(call))

        in stateNames -> {
            // singleOrNull is null both with no arguments and with several, and either case stores
            // "true".
            val only = call.args.singleOrNull()
            parts[call.name] = ParsedValue.TextValue(if (only == null) "true" else valueText(only))
        }

        in relationNames -> parts[call.name] = selectElement(singleValueArg(call), call.name)

        "excluding" -> parts[CommandProperties.excludeSubtreesUnder.key] = ParsedValue.TextValue(call.args.joinToString(",") { valueText(it) })

        else -> fail(call.line, "`${call.name}` is not an element selector")
    }
}

private fun singleValueArg(call: CallExpr.Call): CallExpr {
    val values = call.args
    // Named arguments are also rejected, even alongside a single value.
    if (values.size != 1 || call.namedArgs.isNotEmpty()) {
        fail(call.line, "${call.name} takes one value")
    }
    return values[0]
}
