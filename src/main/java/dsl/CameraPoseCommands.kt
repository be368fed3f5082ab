package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File

// Building and running `cameraPose(...)`: moving the camera of the virtual scene and showing a
// test image in it.

/** Builds the abstract model from `cameraPose(...)`'s parameters. */
@Suppress("ThrowsCount")
internal fun parseCameraPose(call: ValueSpec): E2eCameraPoseCommand {
    val resetFlag = call.lookup.read(CommandProperties.reset)
    // Any `reset` resets the pose; only `reset = false` keeps the current image.
    val reset = resetFlag != null
    val keepImage = resetFlag == false
    val jump = call.lookup.read(CommandProperties.jump) ?: false
    val imageSource = call.lookup.read(CommandProperties.imageSource)?.stripQuotes()?.nonBlankOrNull()
    val imageOn = call.lookup.read(CommandProperties.on)?.stripQuotes()?.nonBlankOrNull()?.let(PosterSurface::fromLabel)
    val move = call.lookup.read(CommandProperties.moveParams)
    val turn = call.lookup.read(CommandProperties.turnParams)
    val tilt = call.lookup.read(CommandProperties.tiltParams)
    val set = call.lookup.read(CommandProperties.setParams)
    // `jump` and `on` alone don't count as a change, since they only modify a move or an image
    // source.
    require(move != null || turn != null || tilt != null || set != null || reset || imageSource != null) {
        "cameraPose needs a change: cameraPose().move(forward = 1), .turn(left = 30), .tilt(up = 10), " +
            ".set(x = 0, z = -1, yaw = 30), .imageSource(\"qr.png\") or .reset()"
    }
    require(imageOn == null || imageSource != null) {
        "cameraPose's on = … says where an image goes: .imageSource(\"qr.png\", on = table)"
    }
    // Directives aren't files, so only other sources are checked here. Run checks the source again
    // before showing it.
    imageSource?.takeUnless(String::isDirective)?.let { MediaSourceValidator.requireValid(it, imageOn) }
    require(!reset || set == null) { "cameraPose takes reset or set, not both" }
    CameraPoseParser.validateAxis("move", move, CameraPoseParser.moveAxes)
    CameraPoseParser.validateAxis("turn", turn, CameraPoseParser.turnAxes)
    CameraPoseParser.validateAxis("tilt", tilt, CameraPoseParser.tiltAxes)
    CameraPoseParser.validateAxis("set", set, CameraPoseParser.poseAxes)
    return E2eCameraPoseCommand(
        commandId = call.name,
        source = call.kind,
        move = move.orEmpty(),
        turn = turn.orEmpty(),
        tilt = tilt.orEmpty(),
        set = set.orEmpty(),
        reset = reset,
        jump = jump,
        imageSource = imageSource,
        imageOn = imageOn,
        keepImage = keepImage,
    )
}

/** The `cameraPose(...)` handler: moves the camera of the emulator's [VirtualScene]. */
object CameraPoseCommands {
/** Applies `cameraPose(...)`, returning one event per change it made. */
@Suppress("ThrowsCount")
internal fun runCameraPose(command: E2eCameraPoseCommand, context: ExecutionContext): DispatchResult {
    val change = try {
        CameraPoseParser.parsePose(command)
    } catch (e: IllegalArgumentException) {
        throw E2eExecutionException(e.message.orEmpty())
    }
    val details = buildList {
        command.imageSource?.let { source ->
            try {
                MediaSourceValidator.requireValid(source, command.imageOn)
            } catch (e: IllegalArgumentException) {
                throw E2eExecutionException(e.message.orEmpty())
            }
            // The image is shown before any pose change, so its event comes first in the result.
            context.scene.showImage(resolveImagePath(source, command.imageOn, context), command.imageOn)
            add("cameraPose image source → $source${command.imageOn?.let { " on the ${it.label}" }.orEmpty()}")
        }
        // A reset without an image source rebuilds the scene with its own posters, unless the
        // reset asked to keep the current image.
        if (command.imageSource == null && command.reset && !command.keepImage) {
            // Null asks for the scene's own posters instead of a given image.
            context.scene.resetScene(null)
            add("cameraPose image source → the virtual scene, with its own posters")
        }
        // A reset moves the camera even when no axes are given. The change applies to the pose
        // read from the device at this point.
        if (command.reset || listOf(command.move, command.turn, command.tilt, command.set).any { it.isNotEmpty() }) {
            val from = context.scene.currentPose()
            val to = PoseMath.applyMove(from, change)
            context.scene.setPose(to, jump = command.jump)
            add("cameraPose ${PoseMath.describePose(from)} → ${PoseMath.describePose(to)}")
        }
    }
    // Each detail becomes its own event, in the order it was added above.
    val events = details.map { detail -> ResultFactory.buildCommandResult(context, command, detail) }
    return DispatchResult(events = events)
}

/**
 * The file the virtual camera serves for [source]. A file in the QR image cache is served as its
 * poster file when a [surface] is given and that file exists, else as it is; anything else goes
 * through [resolvePath][ResultFactory.resolvePath]. Throws when no such file exists.
 */
private fun resolveImagePath(source: String, surface: PosterSurface?, context: ExecutionContext): String {
    val resolved = when {
        !QrImageCache.isInCacheDir(source) -> ResultFactory.resolvePath(context, "cameraPose", source)
        surface != null -> QrImages.posterFile(File(source)).takeIf(File::isFile)?.path ?: source
        else -> source
    }
    // The existence check runs on the resolved path, but the message names the source as written.
    if (!File(resolved).isFile) throw E2eExecutionException("cameraPose: there is no file $source")
    return resolved
}
}
