/*
 * Serializable step data for `setFontScale`; scale is required, and the class itself accepts any
 * Double value.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sets the device's font scale, 1.0 being normal. */
@Serializable
@SerialName("setFontScale")
data class SetFontScaleCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val scale: Double,
) : E2eCommand() {
    override val commandType: String = "setFontScale"
}
