package dsl

/** A parsed flow file's [descriptor]. */
data class FlowParseResult(val descriptor: FlowDescriptor)
