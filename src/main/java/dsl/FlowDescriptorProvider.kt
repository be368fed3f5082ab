/*
 * Has a single method, so a lambda that takes strict can implement it.
 */
package dsl

/** Hands a flow to the parser already lowered; the caller implements it. */
fun interface FlowDescriptorProvider {
    fun materialize(strict: Boolean): DsLoweredFlow
}
