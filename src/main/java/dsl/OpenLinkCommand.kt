/*
 * Serializable openLink step tagged "openLink", carrying the URL to open on the device.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Opens [url] on the device. */
@Serializable
@SerialName("openLink")
data class OpenLinkCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val url: String,
) : E2eCommand() {
    override val commandType: String = "openLink"
}
