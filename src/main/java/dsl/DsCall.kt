package dsl

// A command call in a flow, with its subject, values and options.
data class DsCall(
    override val name: String,
    val subject: SelectorRole = SelectorRole.NONE,
    val valueKey: OptionDef<*>? = null,
    val options: Map<String, String> = emptyMap(),
    val anchors: Set<String> = emptySet(),
    val upper: Boolean = false,
    val subjectOptional: Boolean = false,
    val secondValueKey: OptionDef<*>? = null,
    val subjectName: String? = null,
) : FlowNode
