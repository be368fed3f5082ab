/*
 * Serializable randomName step tagged "randomName", with no options beyond its id and source.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Types a random person's name. */
@Serializable
@SerialName("randomName")
data class RandomNameCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
) : E2eCommand() {
    override val commandType: String = "randomName"
}
