/*
 * Serializable erase step whose serial name and commandType are both erase; count defaults to one
 * character.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Erases [count] characters from the focused field. */
@Serializable
@SerialName("erase")
data class EraseCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val count: Int = 1,
) : E2eCommand() {
    override val commandType: String = "erase"
}
