package dsl

/** A DS call whose unnamed arguments fill [positionalKeys], in order. */
data class DsScalarCall(
    override val name: String,
    val positionalKeys: List<String> = emptyList(),
) : FlowNode
