package dsl

/** Writes values back as DS source: strings, durations, numbers, elements and points. */
object DsFormatter {

    /** A string literal: backslashes, quotes, line breaks, tabs and escaped `$` written as escapes. */
    fun quote(value: String): String = buildString {
        append('"')
        for (c in value) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\t' -> append("\\t")
            placeholderHoldCharacter -> append("\\$")
            else -> append(c)
        }
        append('"')
    }

    /** A duration in the largest unit that holds it whole: 500ms, 10s, 30m, 2h. */
    fun formatMillis(ms: Long): String {
        val unit = listOf("h" to 3_600_000L, "m" to 60_000L, "s" to 1_000L)
            .firstOrNull { (_, size) -> ms != 0L && ms % size == 0L }
        return unit?.let { (name, size) -> "${ms / size}$name" } ?: "${ms}ms"
    }

    /** A number without a trailing `.0`: 2.0 gives 2, 0.5 stays 0.5. */
    fun formatDouble(value: Double): String =
        if (value == Math.floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()

    /**
     * An element as its base (the text, or id(…), regex(…), …) and the modifiers written after it
     * (`.index(0)`, `.below(…)`, `.enabled()`), in that order.
     */
    fun selectorParts(selector: Selector): Pair<String, List<String>> {
        val kinds = listOfNotNull(
            selector.text?.let(::quote),
            selector.containsText?.let { "contains(${quote(it)})" },
            selector.textRegex?.let { "regex(${quote(it)})" },
            selector.id?.let { "id(${quote(it)})" },
            selector.testTag?.let { "testTag(${quote(it)})" },
            selector.label?.let { "label(${quote(it)})" },
            selector.className?.let { "className(${quote(it)})" },
        )
        val relations = listOf(
            "below" to selector.below, "above" to selector.above, "leftOf" to selector.leftOf,
            "rightOf" to selector.rightOf, "childOf" to selector.childOf,
            "containsChild" to selector.containsChild, "siblingOf" to selector.siblingOf,
        )
        val rest = kinds.drop(1).map { ".$it" } +
            listOfNotNull(selector.index?.let { ".index($it)" }) +
            relations.mapNotNull { (name, other) -> other?.let { ".$name(${selectorValue(it)})" } } +
            listOfNotNull(
                selector.isEnabled?.let { stateCall("enabled", it) },
                selector.isClickable?.let { stateCall("clickable", it) },
                selector.visible?.let { stateCall("visible", it) },
                selector.excludeSubtreesUnder?.let { names -> ".excluding(${names.joinToString(", ") { quote(it) }})" },
            )
        return (kinds.firstOrNull() ?: "any()") to rest
    }

    /** A point as `point(x, y)`, or an element as its [selectorParts]. */
    fun pointParts(point: Point): Pair<String, List<String>> = when (point) {
        is ElementTarget -> selectorParts(point.selector)
        is NamedTarget -> "point(${point.x}, ${point.y})" to emptyList()
    }

    /** An element written whole, e.g. `"OK".index(1)`. */
    fun selectorValue(selector: Selector): String =
        selectorParts(selector).let { (first, rest) -> first + rest.joinToString("") }

    private fun stateCall(name: String, on: Boolean) = if (on) ".$name()" else ".$name(false)"
}
