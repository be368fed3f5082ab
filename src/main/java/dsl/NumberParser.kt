/*
 * Extracts the first number in free text, accepting thousands grouped by spaces, no-break spaces
 * or apostrophes and either dot or comma as the decimal mark, then returns
 * Quantity.parse(...).display() of the dot-normalized form, or null when nothing matches or
 * Quantity.parse gives null.
 */
package dsl

object NumberParser {

    fun parseNumber(source: String): String? {
        val match = NUMBER_REGEX.find(source) ?: return null
        val candidate = match.value.filter { it.isDigit() || it == '.' || it == ',' }
        val separator = detectDecimalSeparator(candidate)
        val normalized = if (separator == null) {
            candidate.filter(Char::isDigit)
        } else {
            // E.g. "1 234,5" filters to "1234,5", the comma is decimal, giving "1234.5".
            candidate.substringBeforeLast(separator).filter(Char::isDigit) + "." +
                candidate.substringAfterLast(separator)
        }
        val sign = if (isPrecededByMinus(source.substring(0, match.range.first))) "-" else ""
        return Quantity.parse(sign + normalized)?.display()
    }

    private val NUMBER_REGEX = Regex(
        """\d{1,3}(?:[ \u00A0\u202F'’]\d{3})+(?!\d)(?:[.,]\d+)?|\d+(?:[.,]\d+)*"""
    )

    // Returns the decimal separator, or null when the separators only group thousands.
    private fun detectDecimalSeparator(digits: String): Char? {
        val lastDot = digits.lastIndexOf('.')
        val lastComma = digits.lastIndexOf(',')
        return when {
            lastDot >= 0 && lastComma >= 0 -> if (lastDot > lastComma) '.' else ','
            lastDot >= 0 -> if (digits.count { it == '.' } == 1) '.' else null
            lastComma >= 0 -> {
                val onlyComma = digits.count { it == ',' } == 1
                // A single comma followed by exactly three digits counts as grouping, so "1,234"
                // becomes 1234, whereas a single dot is decimal, so "1.234" stays 1.234.
                val groupedThousands = digits.length - lastComma - 1 == 3
                if (onlyComma && !groupedThousands) ',' else null
            }
            else -> null
        }
    }

    private fun isPrecededByMinus(prefix: String): Boolean {
        val dash = prefix.indexOfLast { it == '-' || it == '\u2212' }
        if (dash < 0) return false
        val between = prefix.substring(dash + 1)
        if (between.any(Char::isLetterOrDigit)) return false
        // E.g. " -5" is negative, but "x-5" is not, because the dash follows a letter.
        return dash == 0 || !prefix[dash - 1].isLetterOrDigit()
    }
}
