/*
 * Stateless parser that turns written list text into its items.
 */
package dsl

/** Reads a list written as `["a", "b"]` or `[a, b]` (a single bare item is a list of one). */
object JsonListParser {
    /**
     * Brackets are removed only at the very ends, and items that are blank after unquoting are
     * dropped.
     */
    fun parse(text: String): List<String> =
        text.trim().removePrefix("[").removeSuffix("]")
            .splitOnChar(',')
            .map { it.stripQuotes() }
            .filter { it.isNotBlank() }
}
