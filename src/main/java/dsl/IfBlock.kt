/*
 * Serializable if step holding a condition and two nested command lists, either of which may be
 * empty. Its serial name and commandType are both if, and with no else, nothing runs when the
 * condition fails.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `if (…) { … } else { … }`: runs [thenCommands] when [condition] holds, else [elseCommands]. [description] is the condition as written. */
@Serializable
@SerialName("if")
data class IfBlock(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val description: String,
    val condition: Condition,
    val thenCommands: List<E2eCommand> = emptyList(),
    val elseCommands: List<E2eCommand> = emptyList(),
) : E2eCommand() {
    override val commandType: String = "if"
}
