/*
 * A flow node whose name is always read from its document.
 */
package dsl

data class DsRandomValue(val doc: CommandSpec2) : FlowNode {
    override val name: String get() = doc.name
}
