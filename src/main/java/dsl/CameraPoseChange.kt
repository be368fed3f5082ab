package dsl

/** An angle in degrees. */
typealias Degrees = Double

/**
 * Changes to a camera pose.
 */
data class CameraPoseChange(
    val reset: Boolean = false,
    val set: Map<String, Double> = emptyMap(), // absolute values by name
    val turnLeft: Degrees = 0.0,
    val tiltUp: Degrees = 0.0,
    val forward: Double = 0.0,         // forward (+) / backward (-)
    val right: Double = 0.0,           // right (+) / left (-)
    val up: Double = 0.0               // up (+) / down (-)
) {
    /**
     * Replaces the generated data-class text so output is labelled E2eCameraPoseChange rather than
     * CameraPoseChange, listing every field.
     */
    override fun toString(): String =
        "E2eCameraPoseChange(reset=$reset, set=$set, turnLeft=$turnLeft, tiltUp=$tiltUp, forward=$forward, right=$right, up=$up)"
}
