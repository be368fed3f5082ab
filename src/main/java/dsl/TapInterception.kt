/*
 * Pairs a texts string with a cancelable flag that may be null.
 */
package dsl

data class TapInterception(
    val texts: String,
    val cancelable: Boolean?
)
