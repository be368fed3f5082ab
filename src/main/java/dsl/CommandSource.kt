package dsl

import kotlinx.serialization.Serializable

/**
 * How a step was written: the source line it maps to, how often it is retried on failure, and
 * whether a failure only warns (`optional = true`).
 */
@Serializable
data class CommandSource(
    val line: Int? = null,
    val retries: Int? = null,
    val optional: Boolean = false,
)
