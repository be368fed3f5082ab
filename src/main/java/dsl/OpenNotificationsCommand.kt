/*
 * Serializable openNotifications step with no options beyond its id and source, tagged
 * "openNotifications".
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Opens the notification shade. */
@Serializable
@SerialName("openNotifications")
data class OpenNotificationsCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
) : E2eCommand() {
    override val commandType: String = "openNotifications"
}
