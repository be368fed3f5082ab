package dsl

/** A DSL switch command: its name and its on/off state. */
data class DsSwitch(
	override val name: String,
	val on: Boolean,
) : FlowNode
