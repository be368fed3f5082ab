/*
 * Serializable randomText step tagged "randomText". The length in characters defaults to 10.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Types random text of [length] characters. */
@Serializable
@SerialName("randomText")
data class RandomTextCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val length: Int = 10,
) : E2eCommand() {
    override val commandType: String = "randomText"
}
