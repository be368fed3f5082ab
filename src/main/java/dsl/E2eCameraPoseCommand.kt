/*
 * Holds one camera pose step as serializable data: string maps for move, turn, tilt and set, plus
 * reset, jump and image options.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except commandId has a default, so serialized input may leave it out.
 */
@Serializable
@SerialName("cameraPose")
data class E2eCameraPoseCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val move: Map<String, String> = emptyMap(),
    val turn: Map<String, String> = emptyMap(),
    val tilt: Map<String, String> = emptyMap(),
    val set: Map<String, String> = emptyMap(),
    val reset: Boolean = false,
    val jump: Boolean = false,
    val imageSource: String? = null,
    val imageOn: PosterSurface? = null,
    val keepImage: Boolean = false,
) : E2eCommand() {
    /**
     * Same text as the SerialName tag.
     */
    override val commandType: String = "cameraPose"
}
