/*
 * Serializable step data for `setLocation`; both coordinates are required Doubles, latitude first
 * and longitude second, and the class sets no bounds on them.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sets the device's location to [latitude], [longitude]. */
@Serializable
@SerialName("setLocation")
data class SetLocationCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val latitude: Double,
    val longitude: Double,
) : E2eCommand() {
    override val commandType: String = "setLocation"
}
