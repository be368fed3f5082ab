package dsl

/**
 * Holds two tokens in order, as first and second.
 */
private class StepPair(val first: DsToken, val second: DsToken)
