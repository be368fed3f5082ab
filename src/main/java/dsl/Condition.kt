/*
 * A serializable tree that models an if condition. Its leaves are visibility checks and general
 * comparisons, and its inner nodes combine two subconditions.
 */
package dsl

import kotlinx.serialization.Serializable

/** The condition of an `if`, as [parseCondition] derives it. */
@Serializable
sealed class Condition {
    /** `kind == value`: visible, notVisible, platform or a permission's state. */
    @Serializable
    data class VisibleCheck(val kind: String, val value: String) : Condition()

    /** Any other comparison, evaluated by [ExpressionEvaluator]. */
    @Serializable
    data class ExpressionCheck(val token: Token) : Condition()

    /**
     * CallbackRef builds this from a && b. Either side may itself be any Condition.
     */
    @Serializable
    data class Conjunction(val left: Condition, val right: Condition) : Condition()

    /**
     * CallbackRef builds this from a || b. Either side may itself be any Condition.
     */
    @Serializable
    data class Disjunction(val left: Condition, val right: Condition) : Condition()
}
