package dsl

import java.time.ZonedDateTime

/**
 * Renders [ZonedDateTime] as text using a small date pattern language.
 *
 * Supported letters (repeat a letter to change width):
 * - `y`/`Y` year (`yy` or `yyyy`), `M` month, `d`/`D` day, `H` hour,
 *   `s` second; all but the year take at most two letters.
 * - `m` is minutes right after an `H` field or right before an `s`
 *   field, and the month everywhere else.
 *
 * Quoted text and non-letter characters pass through literally. Any
 * other letter is rejected with an [IllegalArgumentException].
 */
object DateFormatter {
    /** Parse-and-validate only, without rendering anything. */
    fun validate(format: String): Unit { parse(format); Unit }

    /** Renders [time] through the [format] pattern. Throws
     *  [IllegalArgumentException] for unknown letters. */
    fun format(format: String, time: ZonedDateTime): String {
        val parts = parse(format)
        // Only fields are kept, so the `m` neighbour check skips literals: in "HH:mm" the field
        // before `mm` is `HH`, giving minutes.
        val fields = parts.filterIsInstance<Field>()
        return parts.joinToString(separator = "") { part -> renderPart(fields, time, part) }
    }

    private fun parse(format: String): List<FormatPart> {
        // Whitespace-only formats such as "  " are rejected too.
        require(format.isNotBlank()) { "date needs a format, e.g. date(\"dd/MM/yyyy\")" }
        val parts = mutableListOf<FormatPart>()
        var i = 0
        while (i < format.length) {
            val c = format[i]
            when {
                c == '\'' -> {
                    val close = findQuoteEnd(format, i)
                    // Doubled quotes inside collapse to one: "'it''s'" renders "it's".
                    val raw = format.substring(i + 1, close).replace("''", "'")
                    // An empty `''` quoted span renders as a single quote.
                    parts += Literal(raw.ifEmpty { "'" })
                    i = close + 1
                }
                c.isLetter() -> {
                    var end = i
                    // A run of one repeated letter forms one field, so "yyyy" gives count 4.
                    while (end < format.length && format[end] == c) end++
                    parts += toField(c, end - i, format)
                    i = end
                }
                else -> {
                    // Non-letter chars pass through as a single-character literal.
                    parts += Literal(c.toString())
                    i++
                }
            }
        }
        return parts
    }

    /**
     * Index of the closing `'` for a quoted span opened at [open].
     *
     * A `'` right after the opening one closes an empty span. Inside a
     * span, `''` stands for an escaped apostrophe; any other `'` closes
     * the span.
     */
    private fun findQuoteEnd(format: String, open: Int): Int {
        var j = open + 1
        while (j < format.length) {
            if (format[j] == '\'') {
                if (j == open + 1) return j // empty `''` — literal-quote closer
                if (format.getOrNull(j + 1) == '\'') {
                    j += 2 // `''` inside (or at end of) a span
                    continue
                }
                return j
            }
            j++
        }
        throw IllegalArgumentException("date format '$format' has a ' with no closing '")
    }

    private fun toField(letter: Char, count: Int, format: String): Field {
        // Normalize Y/D to y/d.
        val normalized = when (letter) {
            'Y' -> 'y'
            'D' -> 'd'
            else -> letter
        }
        // Letters are already normalized, so `YY` and `DD` pass; a run holds at least one letter,
        // so `<= 2` means one or two.
        val valid = when (normalized) {
            'y' -> count == 2 || count == 4
            'M', 'd', 'H', 'm', 's' -> count <= 2
            else -> false
        }
        require(valid) {
            "date format '$format' can't read '${letter.toString().repeat(count)}'. " +
                "It takes yyyy, yy, MM, M, dd, d, HH, H, mm, m, ss, s; " +
                "put other text in quotes, e.g. 'at'"
        }
        return Field(letter = normalized, width = count)
    }

    /**
     * padStart only widens and never truncates: "yy" for 2005 gives 5, rendered "05"; "d" on day
     * 15 stays "15".
     */
    private fun renderPart(fields: List<Field>, time: ZonedDateTime, part: FormatPart): CharSequence =
        when (part) {
            is Literal -> part.text
            is Field -> fieldValue(part, fields, time).toString().padStart(part.width, '0')
        }

    /**
     * The else branch only ever sees `s`, since toField rejects every other letter.
     */
    private fun fieldValue(field: Field, fields: List<Field>, time: ZonedDateTime): Int =
        when (field.letter) {
            'y' -> if (field.width == 2) time.year % 100 else time.year
            'd' -> time.dayOfMonth
            'H' -> time.hour
            'm' -> if (isHourOrSecondAdjacent(field, fields)) time.minute else time.monthValue
            'M' -> time.monthValue
            else -> time.second
        }

    /** True when the field before [field] is an hour or the field after
     *  it is seconds, so an `m` there reads as minutes. */
    private fun isHourOrSecondAdjacent(field: Field, fields: List<Field>): Boolean {
        // Identity, not equals: Field is a data class, so in "mm/dd HH:mm" both `mm` fields are
        // equal and equals would always find the first one.
        val index = fields.indexOfFirst { it === field }
        val prevLetter = fields.getOrNull(index - 1)?.letter
        // A preceding hour is enough; the following field is checked only when it is not.
        if (prevLetter == 'H') return true
        val nextLetter = fields.getOrNull(index + 1)?.letter
        if (nextLetter == 's') return true
        return false
    }

    private sealed interface FormatPart

    private data class Field(val letter: Char, val width: Int) : FormatPart

    private data class Literal(val text: String) : FormatPart
}
