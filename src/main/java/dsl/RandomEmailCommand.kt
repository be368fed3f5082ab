/*
 * Serializable randomEmail step tagged "randomEmail". Its domain defaults to "test.example.com".
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Types a random e-mail address at [domain]. */
@Serializable
@SerialName("randomEmail")
data class RandomEmailCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val domain: String = "test.example.com",
) : E2eCommand() {
    override val commandType: String = "randomEmail"
}
