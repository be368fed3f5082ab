/*
 * Reads typed option values from a map of parsed values keyed by option name, converting each
 * according to the ArgType on an OptionDef. Reads go through lookup, which records the key in
 * used; has records it directly. An absent key yields null, while a wrong shape or unconvertible
 * text throws IllegalArgumentException prefixed by label.
 */
package dsl

class ConfigReader(
    private val values: Map<String, ParsedValue>,
    private val label: String = "",
) {

    // Keys looked up so far, in lookup order.
    private val used = LinkedHashSet<String>()

    val keys: Set<String> get() = values.keys

    /**
     * Scalar kinds pass through readScalar first, so an absent key or text it reduces to null
     * gives null; only surviving text that fails conversion throws, e.g. INT with "abc" gives
     * "<label> <key> must be a whole number (got: abc)".
     */
    fun <T> read(def: OptionDef<T>): T? {
        val key = def.key
        // The cast to T? is unchecked; it holds because each OptionDef factory pairs its T with
        // the matching kind.
        return when (def.kind) {
            ArgType.TEXT -> readRawText(key)
            ArgType.INT -> readScalar(key)?.let {
                it.toIntOrNull()
                    ?: throw IllegalArgumentException("$label $key must be a whole number (got: $it)")
            }
            ArgType.LONG -> readScalar(key)?.let {
                it.toLongOrNull()
                    ?: throw IllegalArgumentException("$label $key must be a whole number (got: $it)")
            }
            ArgType.DOUBLE -> readScalar(key)?.let {
                it.toDoubleOrNull()
                    ?: throw IllegalArgumentException("$label $key must be a number (got: $it)")
            }
            ArgType.BOOL -> readScalar(key)?.let {
                TextUtils.parseBoolean(it)
                    ?: throw IllegalArgumentException("$label $key must be true or false (got: $it)")
            }
            ArgType.DIRECTION -> readScalar(key)?.let {
                Direction.fromName(it)
                    ?: throw IllegalArgumentException("$label $key must be up, down, left or right (got: $it)")
            }
            ArgType.ELEMENT -> readElement(key)
            ArgType.TARGET -> readTarget(key)
            ArgType.ENTRIES -> readEntries(key)
            ArgType.ITEMS -> readItems(key)
        } as T?
    }

    fun readText(def: OptionDef<*>): String? = readRawText(def.key)

    fun readSpec(spec: ParamDescriptor): String? = readRawText(spec.name)

    /**
     * Marks the key as used even when absent and checks presence only, not the value's shape.
     */
    fun has(def: OptionDef<*>): Boolean {
        used.add(def.key)
        return values.containsKey(def.key)
    }

    /**
     * Calls lookup on every key, so all keys become used, but silently drops entries that are not
     * TextValue.
     */
    fun textValues(): Map<String, String> = values.keys.mapNotNull { key ->
        (lookup(key) as? ParsedValue.TextValue)?.let { key to it.value }
    }.toMap()

    private fun lookup(key: String): ParsedValue? {
        used.add(key)
        return values[key]
    }

    private fun readRawText(key: String): String? {
        val value = lookup(key) ?: return null
        // fail returns Nothing, so value is smart-cast to TextValue below; TEXT values come back
        // unchanged, with no trimming or quote stripping.
        if (value !is ParsedValue.TextValue) fail(key, "a plain value")
        return value.value
    }

    private fun readScalar(key: String): String? =
        readRawText(key)?.let(TextUtils::stripQuotes)?.let(TextUtils::nonBlankOrNull)

    private fun readElement(key: String): Selector? {
        val value = lookup(key) ?: return null
        // Text is trimmed, checked with nonBlankOrNull, then passed to stripQuotes before becoming
        // a Selector.
        return when (value) {
            is ParsedValue.ElementValue -> value.selector
            is ParsedValue.TextValue -> TextUtils.nonBlankOrNull(value.value.trim())
                ?.let { Selector(TextUtils.stripQuotes(it)) }
            else -> fail(key, "an element")
        }
    }

    private fun readTarget(key: String): Point? {
        val value = lookup(key) ?: return null
        return when (value) {
            is ParsedValue.ElementValue -> ElementTarget(value.selector)
            is ParsedValue.TextValue -> TextUtils.nonBlankOrNull(value.value)?.let {
                // Parsed with a new reader over an empty map and empty label, so lookups made by
                // parseTarget are not recorded here.
                DeviceParser.parseTarget(it, ConfigReader(emptyMap()))
            }
            else -> fail(key, "an element or a point")
        }
    }

    private fun readEntries(key: String): Map<String, String>? {
        val value = lookup(key) ?: return null
        if (value !is ParsedValue.ArgsValue) fail(key, "args(name = value, …)")
        return value.values
    }

    private fun readItems(key: String): List<String>? {
        val value = lookup(key) ?: return null
        if (value !is ParsedValue.ItemsValue) fail(key, """a list, e.g. ["a", "b"]""")
        return value.values
    }

    private fun fail(key: String, expected: String): Nothing =
        throw IllegalArgumentException("$label $key must be $expected")
}
