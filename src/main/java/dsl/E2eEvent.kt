/*
 * Base of every serializable run event; each one carries its run id and an optional timestamp.
 */
package dsl

import kotlinx.serialization.Serializable

/** One entry of a run's event stream, tagged by its subclass's serial name. */
@Serializable
sealed class E2eEvent {
    abstract val runId: String
    abstract val timestampEpochMs: Long?
}
