/*
 * Carries a comparison's pass flag, its shown text and optional detail.
 */
package dsl

data class ComparisonOutcome(
    val holds: Boolean,
    val shown: String,
    val detail: String? = null,
)
