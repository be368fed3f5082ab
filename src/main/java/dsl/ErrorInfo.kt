package dsl

import kotlinx.serialization.Serializable

/** A failure as reported: its kind (assertion, timeout, cancelled, unsupported, error) and message. */
@Serializable
data class ErrorInfo(val kind: String, val message: String)
