package dsl

import kotlinx.serialization.Serializable

/** What a `wait` step waits for: [present] to appear, or else [absent] to be gone. */
@Serializable
data class WaitCondition(
    val present: Selector? = null,
    val absent: Selector? = null,
)
