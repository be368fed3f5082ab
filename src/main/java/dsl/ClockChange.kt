package dsl

/**
 * One change to the device clock: a [timeZone] to switch to, a [target] time to set, or a shift by
 * [moveMs]. Null parts stay as they are.
 */
data class ClockChange(
    val timeZone: String? = null,
    val target: ClockTarget? = null,
    val moveMs: Long? = null,
)
