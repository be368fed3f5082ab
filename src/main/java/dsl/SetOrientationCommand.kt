/*
 * Serializable step data for `setOrientation`; orientation is held as a plain String rather than
 * an enum and must be present when decoding.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Turns the device to [orientation]: portrait or landscape. */
@Serializable
@SerialName("setOrientation")
data class SetOrientationCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val orientation: String,
) : E2eCommand() {
    override val commandType: String = "setOrientation"
}
