/*
 * A serializable assertion step that pairs a [Selector] with the exact text it expects, encoded
 * under the type name assertText.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fails unless [selector]'s text equals [expected]. */
@Serializable
@SerialName("assertText")
data class AssertTextCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
    val expected: String,
) : E2eCommand() {
    /**
     * Kept equal to the serial name assertText.
     */
    override val commandType: String = "assertText"
}
