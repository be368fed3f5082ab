package dsl

/** Describes a single parameter of a command. */
data class ParamDescriptor(
    val name: String,
    val type: ValueType,
    val required: Boolean = false,
    val allowedValues: List<String> = emptyList(),
    val description: String = "",
    val aliases: List<String> = emptyList(),
    val default: String? = null,
    val example: String? = null,
)
