/*
 * Serializable randomNumber step tagged "randomNumber". The length in digits defaults to 6.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Types a random number of [length] digits. */
@Serializable
@SerialName("randomNumber")
data class RandomNumberCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val length: Int = 6,
) : E2eCommand() {
    override val commandType: String = "randomNumber"
}
