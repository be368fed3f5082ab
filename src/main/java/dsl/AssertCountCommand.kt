/*
 * A serializable assertion step that pairs a [Selector] with an exact Int count, so a count of 0
 * asks that nothing match.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fails unless exactly [count] elements match [selector]. */
@Serializable
@SerialName("assertCount")
data class AssertCountCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
    val count: Int,
) : E2eCommand() {
    /**
     * Kept equal to the serial name assertCount.
     */
    override val commandType: String = "assertCount"
}
