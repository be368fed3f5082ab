package dsl

/**
 * A DS call that the lowering builds its own way, known by its name. [engineKeys] maps a DS option
 * to the engine key it is stored under, [subjectNames] are the keys its unnamed arguments fill, and
 * [alsoNamed] lists further engine commands it stands for.
 */
data class DsLowered(
    override val name: String,
    val subject: SelectorRole = SelectorRole.NONE,
    val engineKeys: Map<String, String> = emptyMap(),
    val trailingArg: OptionDef<*>? = null,
    val namedSubject: OptionDef<*>? = null,
    val subjectNames: List<String> = emptyList(),
    val alsoNamed: List<String> = emptyList(),
) : FlowNode {
    /** A lowered command that takes an element reads as a plain call: element first, then [trailingArg]. */
    val call: DsCall?
        get() = if (subject == SelectorRole.NONE) null
        else DsCall(name, subject, options = engineKeys, secondValueKey = trailingArg)
}
