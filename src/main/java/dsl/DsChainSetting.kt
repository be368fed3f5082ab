package dsl

/**
 * One setting a call chain takes: its name, the arguments it shows, its description, the
 * option it stands for, the shape of its arguments and an example of them.
 */
@ConsistentCopyVisibility
data class DsChainSetting internal constructor(
    val name: String,
    val arguments: String,
    val description: String,
    val option: OptionDef<*>,
    /** how the arguments are written. */
    val shape: ArgShape,
    /** sample arguments; empty for a setting without arguments. */
    val example: String,
    /** the argument names, for the named-numbers shape. */
    val names: List<String> = emptyList(),
    /** options the setting also takes by name. */
    val namedOptions: List<OptionDef<*>> = emptyList(),
    /** the arguments a completion starts with, if any. */
    val startsWith: String? = null,
) {
    /**
     * This is recomputed on each read. validateCall rejects these keys as call options when
     * settings are also chained.
     */
    val optionNames: List<String> get() = namedOptions.map { it.key }

    /**
     * NAMED_NUMBERS goes with names, which namedNumbersSetting fills from the same list it shows
     * as arguments.
     */
    enum class ArgShape { APP_ID, BOOLEAN, PERMISSIONS, EXTRAS, NAMED_NUMBERS, LIST, DURATION, TEXT, NONE }
}
