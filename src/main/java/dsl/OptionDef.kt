/*
 * Describes one named option: kind tells ConfigReader.read how to convert the value, and valueType
 * feeds the ParamDescriptor built by toSpec. The constructor is private, so instances come only
 * from the companion factories, each of which fixes kind to match T. That pairing keeps the
 * unchecked cast in read sound.
 */
package dsl

class OptionDef<out T> private constructor(
    val key: String,
    private val valueType: ValueType,
    val kind: ArgType,
) {

    /**
     * Copies key into name and valueType into type, and passes enum on as allowedValues.
     */
    fun toSpec(
        description: String,
        required: Boolean = false,
        default: String? = null,
        enum: List<String> = emptyList(),
        example: String? = null,
    ): ParamDescriptor = ParamDescriptor(
        name = key,
        type = valueType,
        required = required,
        allowedValues = enum,
        description = description,
        default = default,
        example = example,
    )

    /**
     * Lets a def interpolated into a string print as its key.
     */
    override fun toString(): String = key

    companion object {

        fun text(name: String, type: ValueType = ValueType.String): OptionDef<String> =
            OptionDef(name, type, ArgType.TEXT)

        fun intOption(name: String): OptionDef<Int> =
            OptionDef(name, ValueType.Int, ArgType.INT)

        fun durationOption(name: String): OptionDef<Long> =
            OptionDef(name, ValueType.DurationMs, ArgType.LONG)

        fun numberOption(name: String): OptionDef<Double> =
            OptionDef(name, ValueType.Number, ArgType.DOUBLE)

        fun boolOption(name: String): OptionDef<Boolean> =
            OptionDef(name, ValueType.Bool, ArgType.BOOL)

        fun directionOption(name: String): OptionDef<Direction> =
            OptionDef(name, ValueType.Enum, ArgType.DIRECTION)

        fun element(name: String, type: ValueType = ValueType.Selector): OptionDef<Selector> =
            OptionDef(name, type, ArgType.ELEMENT)

        /**
         * Reports ValueType.Selector but reads with TARGET, which also accepts text parsed as a
         * point.
         */
        fun target(name: String): OptionDef<Point> =
            OptionDef(name, ValueType.Selector, ArgType.TARGET)

        fun entries(name: String): OptionDef<Map<String, String>> =
            OptionDef(name, ValueType.Map, ArgType.ENTRIES)

        fun items(name: String): OptionDef<List<String>> =
            OptionDef(name, ValueType.List, ArgType.ITEMS)
    }
}
