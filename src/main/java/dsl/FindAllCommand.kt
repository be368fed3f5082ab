/*
 * Serializable val step whose serial name and commandType are both setVariable; values keeps each
 * variable's expression unevaluated until the step runs.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `val name = …`: sets each variable of [values] to its value, worked out when the step runs. */
@Serializable
@SerialName("setVariable")
data class FindAllCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val values: Map<String, TokenValue>,
) : E2eCommand() {
    override val commandType: String = "setVariable"
}
