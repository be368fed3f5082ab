/*
 * A serializable flow step that adds the media file at [path] to the device.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("addMedia")
data class AddMediaCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val path: String,
) : E2eCommand() {
    /**
     * Matches the serial name addMedia.
     */
    override val commandType: String = "addMedia"
}
