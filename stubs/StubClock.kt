// Stand-in for the host's device clock: keeps a shift from the host's real time and a time zone,
// as a device whose clock the test moved would.
package stubs

import dsl.ClockChange
import dsl.ClockSnapshot
import dsl.ClockTarget
import dsl.DeviceClock
import java.time.ZoneId

class StubClock(private val realMs: () -> Long = System::currentTimeMillis) : DeviceClock {
    private var shiftMs = 0L
    private var zone: String? = null

    override fun snapshot() = ClockSnapshot(zone ?: "Z", (realMs() + shiftMs) / 1000)

    override fun applyChange(change: ClockChange) {
        change.timeZone?.let { zone = it }
        when (val target = change.target) {
            is ClockTarget.At -> shiftMs = target.epochMs - realMs()
            is ClockTarget.Wall -> shiftMs = target.time.atZone(ZoneId.of(zone ?: "Z")).toInstant().toEpochMilli() - realMs()
            null -> {}
        }
        change.moveMs?.let { shiftMs += it }
    }

    override fun isShifted() = shiftMs != 0L || zone != null

    override fun restore() {
        shiftMs = 0
        zone = null
    }
}
