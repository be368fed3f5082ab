package dsl

// A block in a flow, known by its name.
data class DsBlock(override val name: String) : FlowNode
