package ge.devtool.app.e2e.engine

/**
 * A parse failure carrying an optional line and column; the message is formatted from them.
 */
class FlowParseException
/**
 * The constructor is internal, so code outside the module builds these only through ofLine or
 * extend.
 */
internal constructor(
    /** Line number, or null if unknown. */
    val line: Int?,
    /** Column number, or null if unknown. */
    val column: Int?,
    /** The reason for failure. */
    val text: String,
    /** Whether the formatted message should start with "Line ". */
    private val capitalizeLabel: Boolean = false,
) : IllegalArgumentException(formatMessage(line, column, text, capitalizeLabel)) {

    /**
     * Returns a copy with updated line and appended text, preserving the flag.
     *
     * @param line The new line number to associate with this exception.
     * @param reason The reason string to append to this exception's text.
     * @param colNum The new column number to associate with this exception.
     * @return A new [FlowParseException] instance with updated location and extended text.
     */
    fun extend(line: Int, reason: String = "", colNum: Int? = column) =
        FlowParseException(line, colNum, text + reason, capitalizeLabel)

    companion object {
        // This always drops the column and uses the capitalized "Line " form.
        fun ofLine(line: Int?, reason: String) =
            FlowParseException(line, null, reason, capitalizeLabel = true)

        // For example, with line 3, column 7 and text "bad" this gives "line 3:7 bad", with no
        // colon after the column. With capitalizeLabel it gives "Line 3: bad". A null line prints
        // as "?" in that form.
        private fun formatMessage(line: Int?, column: Int?, text: String, capitalizeLabel: Boolean): String {
            return if (capitalizeLabel) {
                "Line ${line ?: "?"}: $text"
            } else {
                if (column != null) "line $line:$column $text"
                else "line ${line ?: "?"}: $text"
            }
        }
    }
}
