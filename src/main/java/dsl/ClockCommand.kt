package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Changes the clock of the screens under test: moves it, sets it, switches the time zone, or
 * restores the real time. A change is put back when the run ends.
 *
 * At least one of [moveMs], [set], [timezone] or [restore] has to be given; [restore] stands
 * alone, and [moveMs] and [set] are not combined.
 */
@Serializable
@SerialName("clock")
public data class ClockCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    /** Shift by milliseconds. Not combined with [set]. */
    val moveMs: Long? = null,
    /** Wall-clock time to set, e.g. `"2026-12-24 09:00"`. Not combined with [moveMs]. */
    val set: String? = null,
    /** Time zone to switch to, e.g. `"Europe/Berlin"`. */
    val timezone: String? = null,
    /** Puts back the real time and time zone. Alone — not with move/set/timezone. */
    val restore: Boolean = false,
) : E2eCommand() {
    override val commandType: String = "clock"

    /**
     * Prints every field under the name E2eClockCommand. The data-class default would print the
     * name ClockCommand instead.
     */
    override fun toString(): String =
        "E2eClockCommand(commandId=$commandId, source=$source, moveMs=$moveMs, set=$set, " +
            "timezone=$timezone, restore=$restore)"
}
