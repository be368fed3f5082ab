/*
 * Result of overload selection: one declaration, several, or none.
 */
package dsl

/** Which overload a call's named arguments select. */
sealed class FunctionMatch {
    data class Found(val function: FunctionDecl) : FunctionMatch()

    data class Ambiguous(val matching: List<FunctionDecl>) : FunctionMatch()

    data object NoMatch : FunctionMatch()
}
