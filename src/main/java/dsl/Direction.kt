/*
 * Four directions, with a lenient lookup by name.
 */
package dsl

import kotlinx.serialization.Serializable

/** The direction of a swipe, scroll or drag. */
@Serializable
enum class Direction {
    UP, DOWN, LEFT, RIGHT;

    /**
     * fromName trims its input first, so " Left " gives LEFT.
     */
    companion object {
        /** `up`, `down`, `left` or `right`, in any case; null for any other name. */
        fun fromName(name: String): Direction? = entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    }
}
