/*
 * Serializable pressKey step tagged "pressKey", carrying the key name as written.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Presses the hardware key [key], e.g. ENTER. */
@Serializable
@SerialName("pressKey")
data class PressKeyCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val key: String,
) : E2eCommand() {
    override val commandType: String = "pressKey"
}
