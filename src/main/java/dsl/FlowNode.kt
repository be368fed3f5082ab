/*
 * Marks a DS statement form; implementations expose only their name.
 */
package dsl

/**
 * A command's DS statement form, known by its name: DsBlock, DsCall, DsLowered, DsRandomValue,
 * DsScalarCall or DsSwitch.
 */
interface FlowNode {
    val name: String
}
