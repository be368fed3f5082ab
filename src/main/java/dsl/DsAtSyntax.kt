/*
 * Checks and prepares @references in flow source. isAtReference finds an @ that starts a
 * reference. checkReference turns a reference span into null when a ProfileStore form accepts it,
 * or else into a message with a suggested fix. stripComments escapes @ and "${" inside plain
 * string literals. These methods take the whole source plus positions because they inspect
 * characters just outside the span.
 */
package dsl

object DsAtSyntax {
    private val AT_KEY = Regex("""(?<![A-Za-z0-9_\\-])@[A-Za-z_]""")

    private val PROFILE_KEY = Regex("""@profile\.[^.]+""")

    fun isAtReference(source: String, position: Int): Boolean {
        if (source.getOrNull(position) != '@') return false
        // find starts at position, but the lookbehind still sees the character before it; the
        // match must begin exactly at position, not later.
        return AT_KEY.find(source, position)?.range?.first == position
    }

    fun checkReference(source: String, start: Int, end: Int): String? {
        val ref = source.substring(start, end)
        // A complete profile reference is accepted before the keyless test runs, and keyless forms
        // are reported before the app and key forms are tried.
        if (matchesAt(source, start, end, ProfileStore.completeReference())) return null
        if (matchesAt(source, start, end, ProfileStore.keylessReference()) || PROFILE_KEY.matches(ref)) {
            return "$ref needs a key, e.g. $ref.username"
        }
        if (matchesAt(source, start, end, ProfileStore.appReference()) || matchesAt(source, start, end, ProfileStore.keyReference())) return null
        if ('-' in ref) return "$ref reads as one name: put spaces around -"
        // The fix depends on the neighbouring characters: in "x-@a" the '-' before start asks for
        // spaces, and a ref followed by '.' is told to use parentheses.
        val fix = when {
            source.getOrNull(start - 1) == '-' -> "put spaces around -"
            source.getOrNull(end) == '/' -> "put spaces around /"
            source.getOrNull(end) == '.' -> "put it in parentheses: ($ref)"
            else -> "write @key, @profile.<name>.key or @app.key"
        }
        return "$ref isn't filled in when the flow runs: $fix"
    }

    // Copies the source; inside plain string literals @references and "${" get escaped,
    // while comments and raw strings are copied unchanged.
    fun stripComments(source: String): String {
        val out = StringBuilder(source.length)
        var i = 0
        while (i < source.length) {
            val end = when {
                source.startsWith("\"\"\"", i) -> indexOfOrEnd(source, "\"\"\"", i + 3, inclusive = true)
                // Stops before the newline, so the next pass copies it as an ordinary character.
                source.startsWith("//", i) -> indexOfOrEnd(source, "\n", i, inclusive = false)
                source[i] == '"' -> copyStringLiteral(source, i, out)
                else -> i + 1
            }
            // copyStringLiteral has already written non-raw literals, so only the other spans are
            // appended here.
            if (source[i] != '"' || source.startsWith("\"\"\"", i)) out.append(source, i, end)
            i = end
        }
        return out.toString()
    }

    private fun indexOfOrEnd(source: String, marker: String, from: Int, inclusive: Boolean): Int {
        val at = source.indexOf(marker, from)
        return when {
            at < 0 -> source.length
            inclusive -> at + marker.length
            else -> at
        }
    }

    private fun copyStringLiteral(source: String, openQuote: Int, out: StringBuilder): Int {
        var i = openQuote
        out.append('"')
        i++
        while (i < source.length && source[i] != '"' && source[i] != '\n') {
            val c = source[i]
            when {
                // Copies the backslash and the escaped character together, clamped at the source
                // end, and skips both, so an escaped quote doesn't close the literal.
                c == '\\' -> { out.append(source, i, minOf(i + 2, source.length)); i++ }
                isAtReference(source, i) -> out.append("\\@")
                c == '$' && source.getOrNull(i + 1) == '{' -> out.append("\\$")
                else -> out.append(c)
            }
            i++
        }
        // An unterminated literal ends at a newline or the source end with no closing quote added.
        if (i < source.length && source[i] == '"') { out.append('"'); i++ }
        return i
    }

    /**
     * True only when the match that starts at start covers exactly start until end; a longer or
     * shorter match fails.
     */
    private fun matchesAt(source: String, start: Int, end: Int, regex: Regex): Boolean =
        regex.matchAt(source, start)?.range == (start until end)
}
