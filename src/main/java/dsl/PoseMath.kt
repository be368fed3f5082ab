package dsl

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Apply intents to a pose and describe one. */
object PoseMath {

    /** One change: the absolute baseline, then the partial move on top; roll stays as set. */
    fun applyMove(pose: CameraPose, change: CameraPoseChange): CameraPose {
        // Reset starts from the zero pose; values in set then override single fields.
        val base = if (change.reset) CameraPose.ZERO else pose
        val absolute = change.set
        val start = CameraPose(
            x = absolute["x"] ?: base.x,
            y = absolute["y"] ?: base.y,
            z = absolute["z"] ?: base.z,
            yaw = absolute["yaw"] ?: base.yaw,
            pitch = absolute["pitch"] ?: base.pitch,
            roll = absolute["roll"] ?: base.roll
        )

        // The turn is applied before moving, so forward follows the new heading: yaw 90 and
        // forward 1 move x by -1, z by 0.
        val yaw = normalizeYaw(start.yaw + change.turnLeft)
        val radians = Math.toRadians(yaw)
        return start.copy(
            x = start.x - change.forward * sin(radians) + change.right * cos(radians),
            y = start.y + change.up,
            z = start.z - change.forward * cos(radians) - change.right * sin(radians),
            yaw = yaw,
            pitch = (start.pitch + change.tiltUp).coerceIn(-90.0, 90.0)
        )
    }

    /** Brings an angle into the range (-180, 180]. */
    fun normalizeYaw(value: Double): Double {
        // Kotlin % keeps the sign of the dividend, so 360 is added first: -190 gives 170, and -180
        // gives 180.
        val yaw = ((value % 360) + 360) % 360
        return if (yaw > 180) yaw - 360 else yaw
    }

    /** "x 2.00 y 0.40 z -3.00, yaw 90° pitch 0° roll 0°" - clean numbers for a log line. */
    fun describePose(pose: CameraPose): String {
        return "x ${coordinate(pose.x)} y ${coordinate(pose.y)} z ${coordinate(pose.z)}" +
            ", yaw ${angle(pose.yaw)}° pitch ${angle(pose.pitch)}° roll ${angle(pose.roll)}°"
    }

    private fun coordinate(value: Double): String =
        String.format(Locale.ROOT, "%.2f", if (abs(value) < 0.005) 0.0 else value)

    private fun angle(degrees: Double): String =
        String.format(Locale.ROOT, "%.0f", if (abs(degrees) < 0.5) 0.0 else degrees)
}
