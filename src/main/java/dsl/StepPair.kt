/*
 * Holds two DS tokens as an ordered first and second pair.
 */
package dsl

internal class StepPair(val first: DsToken, val second: DsToken)
