package dsl

/**
 * Reads the chain markers among a source's comments. "//\u2063call" followed by numbers and
 * an optional label opens a chain on its line, and "//\u2063end" closes one. [parse] turns
 * them into lookups from a line to the index it maps to and to the label of the chain it
 * lies in.
 */
internal object CallChainParser {

    /**
     * The lookups [parse] returns. [indexMap] gives a line's remapped index and [textMap]
     * gives the label of the chain the line lies in. Both are keyed by 1-based line.
     */
    class ChainLookup(
        val indexMap: (Int) -> Int,
        val textMap: (Int) -> String?,
    )

    /** One marker on a line: an opening with index, count and label, or a close when [index] is null. */
    private class ChainToken(
        val line: Int,
        val index: Int?,
        val count: Int = index ?: 0,
        val label: String? = null,
    )

    /**
     * Parses the chain markers among [commentedRanges] of [source] and returns the lookups
     * for the marked lines, or null when there is no marker.
     */
    fun parse(source: String, commentedRanges: List<IntRange>): ChainLookup? {
        /**
         * Without any opening marker no chain can form, whatever else the comments hold.
         */
        if (!source.contains("//\u2063call ")) return null
        /**
         * These are the offsets of the newlines, so the source has one more line than this list
         * holds.
         */
        val lineStarts = source.indices.filter { source[it] == '\n' }
        val tokens = commentedRanges.mapNotNull { parseCall(source, it, lineStarts) }
        val byLine = tokens.groupBy { it.line }
        if (byLine.isEmpty()) return null
        // One pass over all lines assigns the indices and the labels together.
        // Lines outside the table map to themselves and have no label.
        val table = LineTable(lineStarts.size + 1)
        for (line in 1..table.size) table.applyTokens(line, byLine[line].orEmpty())
        return ChainLookup({ table.indices.getOrElse(it) { it } }, { table.labels.getOrNull(it) })
    }

    private fun parseCall(source: String, token: IntRange, lineStarts: List<Int>): ChainToken? {
        val markerText = source.substring(token.first, token.last + 1).trimEnd()
        // One plus the newlines before the marker, so a marker after two newlines is on line 3.
        val line = 1 + lineStarts.count { it < token.first }
        return when {
            markerText.startsWith("//\u2063call ") -> {
                val numbers = markerText.removePrefix("//\u2063call ").split(' ').mapNotNull(String::toIntOrNull)
                // The last word is the label unless it is a number. The first number is
                // the index and the second the count, which defaults to 1.
                val label = markerText.substringAfterLast(' ').takeIf { it.toIntOrNull() == null }
                ChainToken(line, numbers.firstOrNull() ?: return null, numbers.getOrElse(1) { 1 }, label)
            }
            markerText == "//\u2063end" -> ChainToken(line, null)
            else -> null
        }
    }

    /**
     * Per-line assembly for [parse]. Lines outside any chain are numbered upward from 1.
     * A line inside an open chain takes the outermost chain's index and label. Closing the
     * outermost chain maps that line to the chain's index and continues numbering from the
     * chain's count.
     */
    private class LineTable(val size: Int) {
        val indices = IntArray(size + 1)
        val labels = arrayOfNulls<String>(size + 1)
        private var currentLabel: String? = null
        private var depth = 0      // chains open at the line being applied
        private var savedIndex = 0 // index of the outermost open chain
        private var savedCount = 0 // where numbering continues once that chain closes
        private var nextIndex = 1  // next 1-based index for a line outside chains

        fun applyTokens(line: Int, tokens: List<ChainToken>) {
            // This is set before the tokens so that an opening or close on this same line can
            // replace it.
            indices[line] = when (depth) {
                0 -> nextIndex++
                else -> savedIndex
            }
            tokens.forEach { applyToken(line, it) }
            // a line still inside a chain carries that chain's label
            if (depth > 0) labels[line] = currentLabel
        }

        private fun applyToken(line: Int, token: ChainToken) {
            val index = token.index
            if (index != null) {
                // the outermost opening sets the chain's index, count and label
                if (depth++ == 0) {
                    savedIndex = index
                    savedCount = token.count
                    currentLabel = token.label
                }
                if (depth == 1) indices[line] = index
            } else if (depth > 0 && --depth == 0) {
                // closing the outermost chain
                indices[line] = savedIndex
                // Take plain lines 1 and 2, which get 1 and 2. Lines 3 ("call 10 4 main") and 4
                // get 10 and "main". The closing line 5 gets 10, and line 6 gets 4.
                nextIndex = savedCount
            }
        }
    }
}
