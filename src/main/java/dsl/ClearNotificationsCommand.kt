/*
 * A step that carries only its id and source. It serializes as clearNotifications, the same string
 * its commandType gives.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Clears the device's notifications. */
@Serializable
@SerialName("clearNotifications")
data class ClearNotificationsCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
) : E2eCommand() {
    override val commandType: String = "clearNotifications"
}
