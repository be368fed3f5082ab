/*
 * Builds screenshot and extract-text commands from a parsed ValueSpec, reading named properties
 * through its lookup.
 */
package dsl

/** Builds commands from a parsed [ValueSpec]. */
internal object StepBuilders {
    internal fun buildAssign(spec: ValueSpec): TakeScreenshotCommand {
        val lookup = spec.lookup
        // An explicit name property wins; otherwise a non-blank raw value is used with its quotes
        // stripped; otherwise the caption is null.
        val caption =
            lookup.read(CommandProperties.name)
                ?: TextUtils.nonBlankOrNull(spec.rawValue)?.let { TextUtils.stripQuotes(it) }
        return TakeScreenshotCommand(spec.name, spec.kind, caption, DeviceParser.parseFields(lookup))
    }

    internal fun buildExtractText(spec: ValueSpec): ExtractTextCommand {
        val lookup = spec.lookup
        val into = lookup.read(CommandProperties.into)
        require(!into.isNullOrBlank()) { "extractText command requires an into variable name" }
        val asType = lookup.read(CommandProperties.`as`)?.let { TextUtils.stripQuotes(it).lowercase() }
        // The `as` value is unquoted and lowercased first, so "Number" gives true, while a missing
        // value or "text" gives false.
        val number =
            when (asType) {
                null, "text" -> false
                "number" -> true
                else -> throw IllegalArgumentException("extractText `as` must be text or number, not '$asType'")
            }
        return ExtractTextCommand(spec.name, spec.kind, DeviceParser.parseDevice(spec.rawValue, lookup), into, number)
    }
}
