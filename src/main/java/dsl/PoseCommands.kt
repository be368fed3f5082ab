/*
 * Defines the settings a cameraPose chain accepts, each as a DsChainSetting with its shown
 * arguments, description, option, argument shape and example, and checks a parsed call against
 * them. The order of the settings list is itself a rule, because validateCall derives the required
 * chaining order from it. Settings with named-number arguments get their argument text built from
 * their axis names through namedNumbersSetting and asNumberParam.
 */
package dsl

/**
 * The settings a cameraPose chain takes, each with its arguments, description, option and
 * example. [validateCall] checks how they are written.
 */
internal object PoseCommands {
    /**
     * Keep this list in application order, since validateCall reads its order from here; only jump
     * is exempt from that order.
     */
    val settings = listOf(
        DsChainSetting(
            "reset", "image: Boolean = true",
            "Puts the device back where it started (the middle of the scene, facing ahead, level) and undoes an imageSource, the scene's own posters included; false (reset(false)) still puts back the device, keeping the images",
            CommandProperties.reset, DsChainSetting.ArgShape.BOOLEAN, example = "false",
        ),
        DsChainSetting(
            "imageSource", "file: String, on: table | wall",
            "Makes the camera show this image (.png, .jpg) or video (.mp4, .webm, .mov, .mkv) in place of the virtual scene, from the project folder; on = table or wall puts an image on that poster of the scene instead, so the camera can still move around; reset() goes back to the scene",
            CommandProperties.imageSource, DsChainSetting.ArgShape.TEXT,
            example = "\"assets/qr.png\"", namedOptions = listOf(CommandProperties.on),
        ),
        namedNumbersSetting(
            "set",
            "Puts the device at x, y, z metres from the start (x right, y up, z toward the viewer, so ahead is -z), facing yaw, pitch and roll degrees; axes left out keep their value. Picked from completion it starts at the pose facing the wall poster, for scanning a code put there with imageSource(…, on = wall)",
            CommandProperties.setParams, "z = -1, yaw = 30", CameraPoseParser.poseAxes,
        ).copy(startsWith = "x = -2.22, y = 1.11, z = 0.93, yaw = -161, pitch = -1"),
        namedNumbersSetting(
            "turn",
            "Turns the device this many degrees left or right",
            CommandProperties.turnParams, "left = 30", CameraPoseParser.turnAxes,
        ),
        namedNumbersSetting(
            "tilt",
            "Tilts the device this many degrees up or down",
            CommandProperties.tiltParams, "up = 10", CameraPoseParser.tiltAxes,
        ),
        namedNumbersSetting(
            "move",
            "Moves the device this many metres: forward, back, left and right along where it faces; up and down",
            CommandProperties.moveParams, "forward = 1", CameraPoseParser.moveAxes,
        ),
        DsChainSetting(
            "jump", "",
            "Moves there at once instead of gliding",
            CommandProperties.jump, DsChainSetting.ArgShape.NONE, example = "",
        ),
    )

    /** A setting whose arguments are the named numbers in [names]. */
    private fun namedNumbersSetting(
        name: String,
        description: String,
        option: OptionDef<*>,
        example: String,
        names: List<String>,
    ) = DsChainSetting(
        name, names.joinToString { it.asNumberParam() }, description, option,
        DsChainSetting.ArgShape.NAMED_NUMBERS, example, names,
    )

    /**
     * Fails when [call] passes settings as options while [calls] also chains settings, or
     * when the chained settings are not in the order of [settings].
     */
    fun validateCall(call: CallExpr.Call, calls: List<CallExpr.Call>) {
        // This check runs only when something is chained; a named argument counts if it matches a
        // setting's name or one of its optionNames, such as on from imageSource.
        if (calls.isNotEmpty() && call.namedArgs.any { (name, _) ->
                settings.any { name == it.name || name in it.optionNames }
            }
        ) fail(call.line, "cameraPose takes its settings all chained or all as options, so they read in the order they apply")
        // jump is removed, so it may appear anywhere in the chain.
        val order = settings.map { it.name }.minus("jump")
        // Starting at -1 lets the first recognised setting pass.
        var lastIndex = -1
        for (call in calls) {
            val index = order.indexOf(call.name)
            // Names not in order, such as jump, are skipped and leave lastIndex unchanged.
            if (index < 0) continue
            // An equal index passes, so a setting may repeat; for .move(…).turn(…), lastIndex is 5
            // and turn has index 3, so this reports that turn must come before move.
            if (index < lastIndex) fail(call.line, "cameraPose applies its settings in this order: ${order.joinToString()}; write .${call.name}(…) before .${order[lastIndex]}(…)")
            lastIndex = index
        }
    }

    /**
     * For example, left becomes "left = Number", and namedNumbersSetting joins these with ", " to
     * form the arguments text.
     */
    private fun String.asNumberParam() = "$this = Number"
}
