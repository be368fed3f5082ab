package dsl

/** Finds `assertScreenshot(...)` calls and their literal names in flow source. */
object ScreenshotCalls {
    private val screenshotCallPattern = Regex("""\bassertScreenshot\s*\(""")
    private val screenshotNamePattern = Regex("""\bassertScreenshot\s*\(\s*(?:name\s*=\s*)?"([^"\\]+)"""")

    /** The literal name used by an inline `assertScreenshot("...")`. */
    fun screenshotName(source: String): String? = screenshotNamePattern.find(source.lineSequence().joinToString("\n", transform = ::stripLineComment))?.groupValues?.get(1)

    /**
     * Whether [source] calls `assertScreenshot` anywhere, directly or in a function body it
     * calls.
     */
    fun hasScreenshotCall(source: String, table: FunctionTable): Boolean {
        if (DsDialectDetector.matches(source)) {
            return false
        }
        if (containsScreenshotCall(source)) {
            return true
        }
        if (table.functions.isEmpty()) {
            return false
        }
        val expanded = try {
            DsDialectDetector.expand(source, table)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return containsScreenshotCall(expanded)
    }

    /**
     * The inline screenshot names a flow writes, or `null` when they cannot be read
     * exactly.
     */
    fun collectScreenshotNames(source: String, table: FunctionTable): Set<String>? {
        if (DsDialectDetector.matches(source)) {
            return emptySet()
        }
        val expanded = if (table.functions.isEmpty()) {
            source
        } else {
            try {
                DsDialectDetector.expand(source, table)
            } catch (e: IllegalArgumentException) {
                return null
            }
        }
        val names = linkedSetOf<String>()
        for (line in expanded.lineSequence()) {
            val code = stripLineComment(line)
            val calls = screenshotCallPattern.findAll(code).count()
            if (calls == 0) {
                continue
            }
            val lineNames = screenshotNamePattern.findAll(code).map { it.groupValues[1] }.toList()
            if (lineNames.size < calls || lineNames.any { '$' in it }) {
                return null
            }
            names.addAll(lineNames)
        }
        return names
    }

    private fun containsScreenshotCall(source: String): Boolean =
        source.lineSequence().any { screenshotCallPattern.containsMatchIn(stripLineComment(it)) }

    /** Cuts [source] at the first `//` that is not inside a string literal. */
    fun stripLineComment(source: String): String {
        var i = 0
        var inString = false
        while (i < source.length) {
            val char = source[i]
            if (inString && char == '\\') {
                i++
            } else if (char == '"') {
                inString = !inString
            } else if (!inString && char == '/' && source.getOrNull(i + 1) == '/') {
                return source.substring(0, i)
            }
            i++
        }
        return source
    }
}
