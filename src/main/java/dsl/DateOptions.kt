package dsl

/**
 * Resolves the date step and its shortcuts `day()` / `month()` / `year()`: validates the call and
 * builds its format and `into` arguments.
 */
internal object DateOptions {
    /**
     * Fixed formats for the shortcuts, e.g. month() resolves to "M".
     */
    private val DATE_FORMATS = mapOf(
        "day" to "d",
        "month" to "M",
        "year" to "yyyy",
    )

    val dateKeywords = DATE_FORMATS.keys + "date"

    fun isDateStep(call: CallExpr.Call): Boolean =
        call.block == null && call.name in dateKeywords

    fun toStepArgs(call: CallExpr.Call, into: String): Map<String, String> {
        // Date steps accept no options; the first one given fails.
        call.namedArgs.firstOrNull()?.let { fail(call.line, "${call.name} has no option '${it.first}'") }
        return mapOf(
            CommandProperties.format.key to resolveFormat(call),
            CommandProperties.into.key to into,
        )
    }

    // A shortcut takes no argument; only the bare `date` step takes a format, defaulting to yyyy-MM-dd.
    private fun resolveFormat(call: CallExpr.Call): String {
        // Shortcuts are resolved first, so day("x") fails instead of being read as a format.
        DATE_FORMATS[call.name]?.let { format ->
            if (call.args.isNotEmpty()) fail(
                call.line,
                "${call.name}() takes nothing; for a format use date(\"dd/MM/yyyy\")",
            )
            return format
        }

        val arg = call.args.singleOrNull()
        // With two or more arguments, arg is null but args is not empty. That case falls through
        // to the quoted-format error.
        if (arg == null && call.args.isEmpty()) return "yyyy-MM-dd"
        if (arg !is CallExpr.StringLiteral) {
            fail(call.line, "date takes a format in quotes, e.g. date(\"dd/MM/yyyy\") or date(\"\$format\")")
        }
        val format = valueText(arg)
        validateFormat(call, format)
        return format
    }

    // A format with a `${…}` reference is not checked here; anything else must be a pattern the
    // formatter accepts.
    private fun validateFormat(call: CallExpr.Call, format: String) {
        if (format.contains("\${")) return
        try {
            DateFormatter.validate(format)
        } catch (e: IllegalArgumentException) {
            // The validator's message is reused as the error; a null message becomes empty text.
            fail(call.line, e.message.orEmpty())
        }
    }

    // Renders a date format back into DSL: a shortcut's format as day() / month() / year(), the
    // default as date(), anything else through describeFormat.
    fun toDateSyntax(format: String, describeFormat: (String) -> String): String =
        DATE_FORMATS.entries.firstOrNull { it.value == format }?.let { "${it.key}()" }
            ?: if (format == "yyyy-MM-dd") "date()" else "date(${describeFormat(format)})"
}
