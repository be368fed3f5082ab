package dsl

/**
 * The clock of the device under test, handed in by the host through [EngineConfig.deviceClock]:
 * `clock()` moves it, sets it, switches its zone and puts the real time back.
 */
interface DeviceClock {
    /** The time and zone the device shows now; null when it can't be read. */
    fun snapshot(): ClockSnapshot?

    fun applyChange(change: ClockChange)

    /** True while a change is applied. */
    fun isShifted(): Boolean

    /** Puts back the real time and time zone. */
    fun restore()
}
