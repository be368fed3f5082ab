/*
 * A serializable assertion step that holds one [Selector] and is encoded under the type name
 * assertNotChecked.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fails when [selector] is checked. */
@Serializable
@SerialName("assertNotChecked")
data class AssertNotCheckedCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
) : E2eCommand() {
    /**
     * Kept equal to the serial name assertNotChecked.
     */
    override val commandType: String = "assertNotChecked"
}
