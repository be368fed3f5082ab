/*
 * Holds one parsed command's name, source, label, raw value and option values. It wraps the values
 * in a ConfigReader and converts the raw value to numbers on request.
 */
package dsl

class ValueSpec(
    val name: String,
    val kind: CommandSource,
    val label: String,
    val rawValue: String,
    values: Map<String, ParsedValue>,
    private val group: String,
    val allowed: Set<String>,
) {
    /**
     * Built once at construction; buildRequest reads descriptor params through this reader.
     */
    val lookup: ConfigReader = ConfigReader(values, label)

    /** The default that the command's descriptor declares for [option], read as the option's type. */
    fun <T> defaultFor(option: OptionDef<T>): T? =
        RuleSpecs.find(label)?.findParam(option.key)?.default
            ?.let { ConfigReader(mapOf(option.key to ParsedValue.TextValue(it)), label).read(option) }

    /**
     * Every as* conversion follows the same rule: a blank raw value gives null. Otherwise the
     * unquoted text must parse, or an IllegalArgumentException naming the label and option key is
     * thrown; e.g. "\"12\"" gives 12 and "abc" throws.
     */
    fun asInt(option: OptionDef<Int>): Int? =
        rawValue.nonBlankOrNull()?.stripQuotes()?.let {
            it.toIntOrNull() ?: throw IllegalArgumentException("$label ${option.key} must be a whole number (got: $it)")
        }

    fun asLong(option: OptionDef<Long>): Long? =
        rawValue.nonBlankOrNull()?.stripQuotes()?.let {
            it.toLongOrNull() ?: throw IllegalArgumentException("$label ${option.key} must be a whole number (got: $it)")
        }

    fun asDouble(option: OptionDef<Double>): Double? =
        rawValue.nonBlankOrNull()?.stripQuotes()?.let {
            it.toDoubleOrNull() ?: throw IllegalArgumentException("$label ${option.key} must be a number (got: $it)")
        }
}
