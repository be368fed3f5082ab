/*
 * Matches a call's set of argument names against overloads that share a name. match gives Found,
 * NoMatch or Ambiguous. resolve reduces that to one declaration or null, and the two message
 * builders phrase the Ambiguous and NoMatch cases for the user.
 */
package dsl

/** Picks the overload of a function that a call's named arguments select. */
object OverloadResolver {

    /**
     * The overloads that take every argument given and get all their required ones. When several
     * fit, the one whose parameters are exactly the arguments wins.
     */
    fun match(candidates: List<FunctionDecl>, callArgs: Set<String>): FunctionMatch {
        // Take the call args {user}. An overload (user, pin = 0) fits. An overload (user, pin)
        // does not, because pin has no default and was not given. An overload (name) does not
        // either, because it takes no user.
        val fitting = candidates.filter { fn ->
            fn.paramNames.containsAll(callArgs) && fn.params.all { it.default != null || it.name in callArgs }
        }
        // When several overloads fit and none, or more than one, has exactly the call's argument
        // names, the result is Ambiguous and lists every fitting overload.
        return when {
            fitting.isEmpty() -> FunctionMatch.NoMatch
            fitting.size == 1 -> FunctionMatch.Found(fitting.single())
            else -> fitting.singleOrNull { it.paramNames == callArgs }?.let { FunctionMatch.Found(it) }
                ?: FunctionMatch.Ambiguous(fitting)
        }
    }

    /** The selected overload, or null when none or several fit. */
    fun resolve(candidates: List<FunctionDecl>, callArgs: Set<String>): FunctionDecl? =
        (match(candidates, callArgs) as? FunctionMatch.Found)?.function

    /**
     * Message for the Ambiguous case. It names the call's arguments and joins each fitting
     * overload's description with "and".
     */
    fun moreArgsMessage(name: String, callArgs: Set<String>, matching: List<FunctionDecl>): String =
        "$name(${callArgs.joinToString()}) fits ${matching.joinToString(" and ") { it.description }}: name more arguments"

    /**
     * Message that lists every overload's typed parameters, for example `login takes (user:
     * string) or (user: string, pin: number)`.
     */
    fun takesMessage(name: String, candidates: List<FunctionDecl>): String =
        "$name takes ${candidates.joinToString(" or ") { fn -> "(${fn.params.joinToString { "${it.name}: ${it.type.label}" }})" }}"
}
