package dsl

/** What the device clock reads: the time as epoch seconds and the zone it is shown in. */
data class ClockSnapshot(val timeZone: String, val epochSecond: Long)
