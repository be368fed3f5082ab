/*
 * Builds call text for the DSL: keys that are not plain identifiers are quoted, and values go
 * through DsFormatter.quote. formatCall joins named pairs and drops any with a null value, then
 * appends the trailing parts.
 */
package dsl

object CallFormatter {
val identifierPattern = Regex("[A-Za-z_][A-Za-z0-9_]*")

/**
 * A key such as "my_key" matches identifierPattern and stays bare, while "my-key" goes through
 * DsFormatter.quote.
 */
fun quoteName(key: String): String =
    if (key.matches(identifierPattern)) key else DsFormatter.quote(key)

fun formatArgs(args: Map<String, String>): String =
    args.entries.joinToString(", ", prefix = "args(", postfix = ")") { (k, v) ->
        "${quoteName(k)} = ${DsFormatter.quote(v)}"
    }

/**
 * A blank value, or quoteInstead set to true, always takes the single-quote-wrapped path.
 */
fun quoteValue(value: String, quoteInstead: Boolean = false): String {
    // Non-blank values left unchanged by stripQuotes are passed on as they are;
    // everything else is wrapped in single quotes first.
    if (!quoteInstead && value.isNotBlank() && TextUtils.stripQuotes(value) == value) {
        return DsFormatter.quote(value)
    }
    return DsFormatter.quote("'$value'")
}

fun formatCall(
    name: String,
    named: List<Pair<String?, String?>>,
    trailing: List<String> = emptyList(),
): String {
    // A null value drops the pair, and a null key emits the value alone, so (null, "x") and ("k",
    // "y") give "x, k = y".
    val namedStrs = named.mapNotNull { (key, value) ->
        value ?: return@mapNotNull null
        key?.let { "$it = $value" } ?: value
    }
    val namedStr = namedStrs.joinToString(", ")
    // Only when no named part survives and trailing is empty is the bare name returned with no
    // parentheses; trailing parts are appended with no separator.
    return (if (namedStr.isEmpty() && trailing.isEmpty()) name else "$name($namedStr)") +
        trailing.joinToString("")
}

fun formatCall(
    name: String,
    named: Array<out Pair<String?, String?>>,
    trailing: List<String> = emptyList(),
): String = formatCall(name, named.asList(), trailing)

/**
 * formatCall renders a pair with a null key as a positional argument.
 */
fun toUnnamedPair(value: String?): Pair<String?, String?> = null to value
}
