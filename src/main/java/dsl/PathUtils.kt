/*
 * Provides string checks on slash-separated paths, treating backslashes as slashes.
 */
package dsl

object PathUtils {
    /**
     * Yields the text before the first separator, e.g. a\b/c gives "a"; a value with no separator,
     * or a first segment of "." or "..", gives null.
     */
    fun firstPathSegment(value: String?): String? =
        value
            ?.replace('\\', '/')
            ?.substringBefore('/', missingDelimiterValue = "")
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }

    fun isAssetPath(value: String): Boolean =
        value.replace('\\', '/').startsWith("assets" + '/')

    /**
     * Rejects the value if any index holds a double quote, backslash, dollar sign, control
     * character, or a position where DsAtSyntax.isAtReference reports a match.
     */
    fun isPlainText(value: String): Boolean =
        value.withIndex().all { (index, char) ->
            char != '"' && char != '\\' && char != '$' && !char.isISOControl() && !DsAtSyntax.isAtReference(value, index)
        }
}
