/*
 * String helpers for parsing DSL values: quote stripping, blank-to-null conversion, loose boolean
 * parsing, directive detection, wrapping plain maps as ParsedValue text, and splitting on a
 * separator with QuoteDepthTracker deciding which occurrences count.
 */
package dsl

/**
 * Matches two comma-separated operands. Each operand is a possibly negative decimal with an
 * optional % or px suffix, or a ${...} placeholder, and whitespace is allowed around each.
 */
val pairPattern = Regex(
    """\s*(?:-?\d+(?:\.\d+)?\s*(?:%|px)?|\$\{[^}]+})\s*,\s*(?:-?\d+(?:\.\d+)?\s*(?:%|px)?|\$\{[^}]+})\s*""",
)

fun Map<String, String>.wrapValues(): LinkedHashMap<String, ParsedValue> =
    LinkedHashMap<String, ParsedValue>().apply {
        this@wrapValues.forEach { (key, value) -> this[key] = ParsedValue.TextValue(value) }
    }

fun String.nonBlankOrNull(): String? = ifBlank { null }

fun String.isDirective(): Boolean = startsWith("@") || contains('$')

/**
 * Trims first, then removes one enclosing pair of double quotes and then one of single quotes,
 * e.g. "'a'" becomes a. Whitespace left inside the quotes is not trimmed again.
 */
fun String.stripQuotes(): String = trim().removeSurrounding("\"").removeSurrounding("'")

/**
 * Trimmed and case-insensitive; any other text, including an empty string, yields null.
 */
fun String.parseBoolean(): Boolean? = when (trim().lowercase()) {
    "true", "yes", "1" -> true
    "false", "no", "0" -> false
    else -> null
}

/** The same helpers, for callers that name them through the file. */
object TextUtils {
    fun stripQuotes(text: String): String = text.stripQuotes()

    fun nonBlankOrNull(text: String): String? = text.nonBlankOrNull()

    fun parseBoolean(text: String): Boolean? = text.parseBoolean()

    fun isDirective(text: String): Boolean = text.isDirective()
}

// Splits on [separator], skipping occurrences the tracker reports as not top-level.
fun String.splitOnChar(separator: Char): List<String> {
    val out = ArrayList<String>()
    var start = 0
    val depth = QuoteDepthTracker()
    for (index in indices) {
        val ch = this[index]
        // isTopLevel is called for every character before the separator test, so the tracker sees
        // the whole string in order.
        if (depth.isTopLevel(ch) && ch == separator) {
            out += substring(start, index)
            start = index + 1
        }
    }
    // The tail after the last split is always added, so an empty string gives one empty element
    // and n top-level separators give n+1 parts.
    out += substring(start)
    return out
}
