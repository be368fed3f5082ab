/*
 * A serializable flow step that adds a device. Only [id] is required, and every other detail
 * decodes as null when the flow leaves it out.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Adds the device [id] with the details the flow gives; the driver decides where it goes. */
@Serializable
@SerialName("addDevice")
data class AddDeviceCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val id: String,
    val name: String? = null,
    val model: String? = null,
    val platform: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val pushToken: String? = null,
) : E2eCommand() {
    /**
     * Kept equal to the serial name so that the decoded type and the reported type agree.
     */
    override val commandType: String = "addDevice"
}
