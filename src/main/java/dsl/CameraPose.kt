package dsl

/**
 * A camera pose: position `(x, y, z)` and rotation `(yaw, pitch, roll)`.
 */
data class CameraPose(val x: Double = 0.0, val y: Double = 0.0, val z: Double = 0.0, val yaw: Double = 0.0, val pitch: Double = 0.0, val roll: Double = 0.0) {
	/**
	 * Same as the no-argument constructor: all six components are 0.0.
	 */
	companion object { val ZERO = CameraPose() }
}
