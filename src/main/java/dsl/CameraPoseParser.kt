package dsl

/**
 * Reads a `cameraPose()` block into a [CameraPoseChange] — validating every axis name and value along the way — and
 * says which keys each gesture accepts.
 */
internal object CameraPoseParser {
    internal val moveAxes = listOf("forward", "back", "left", "right", "up", "down")

    // `cameraPose().turn(...)` is a horizontal (yaw) turn; the up/down rotations are `tilt`.
    internal val turnAxes = listOf("left", "right")
    internal val tiltAxes = listOf("up", "down")

    // The six axes of `cameraPose().set(...)`: position plus rotation.
    internal val poseAxes = listOf("x", "y", "z", "yaw", "pitch", "roll")

    /**
     * These pairs are checked only in validateAxis. Turn and tilt keys match these pairs too; set
     * keys never do.
     */
    private val oppositePairs = listOf("forward" to "back", "left" to "right", "up" to "down")

    /**
     * Opposite directions net out, and a missing axis counts as 0. For example, turn(left = 30,
     * right = 10) gives turnLeft 20, and move(back = 2) gives forward -2.
     */
    internal fun parsePose(command: E2eCameraPoseCommand): CameraPoseChange {
        val move = parseAxisValues("move", command.move, moveAxes)
        val turn = parseAxisValues("turn", command.turn, turnAxes)
        val tilt = parseAxisValues("tilt", command.tilt, tiltAxes)
        val set = parseAxisValues("set", command.set, poseAxes)
        return CameraPoseChange(
            reset = command.reset,
            set = set,
            turnLeft = axisValue(turn, "left") - axisValue(turn, "right"),
            tiltUp = axisValue(tilt, "up") - axisValue(tilt, "down"),
            forward = axisValue(move, "forward") - axisValue(move, "back"),
            right = axisValue(move, "right") - axisValue(move, "left"),
            up = axisValue(move, "up") - axisValue(move, "down"),
        )
    }

    internal fun validateAxis(axis: String, values: Map<String, String>?, allowed: List<String>) {
        if (values == null) return
        // A gesture given with no keys is rejected, not treated as a no-op.
        require(values.isNotEmpty()) { "cameraPose().$axis needs a value: .$axis(${allowed.first()} = 1)" }
        values.keys.firstOrNull { it !in allowed }?.let { bad -> throwUnknownKey(axis, bad, allowed) }
        oppositePairs.firstOrNull { (a, b) -> a in values && b in values }?.let { (a, b) ->
            throw IllegalArgumentException("cameraPose().$axis takes $a or $b, not both")
        }
        // Values that TextUtils.isDirective accepts are left out of the number check. Every key
        // has already passed the allowed-name check above.
        parseAxisValues(axis, values.filterNot { (_, v) -> TextUtils.isDirective(v) }, allowed)
    }

    private fun parseAxisValues(axis: String, values: Map<String, String>, allowed: List<String>): Map<String, Double> =
        values.entries.associate { (key, value) ->
            if (key !in allowed) throwUnknownKey(axis, key, allowed)
            val number =
                value.trim().toDoubleOrNull()
                    ?.takeIf { it.isFinite() }
                    ?: throw IllegalArgumentException(
                        "cameraPose().$axis($key = …) takes a number (got: $value)",
                    )
            key to number
        }

    private fun throwUnknownKey(
        axis: String,
        key: String,
        allowed: List<String>,
    ): Nothing = throw IllegalArgumentException("cameraPose().$axis takes ${allowed.joinToString()} (got: $key)")

    private fun axisValue(
        values: Map<String, Double>,
        key: String,
    ): Double = values[key] ?: 0.0
}
