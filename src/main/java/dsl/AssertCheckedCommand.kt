/*
 * A serializable assertion step that holds one [Selector] and is encoded under the type name
 * assertChecked.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fails unless [selector] is checked. */
@Serializable
@SerialName("assertChecked")
data class AssertCheckedCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
) : E2eCommand() {
    /**
     * Kept equal to the serial name assertChecked.
     */
    override val commandType: String = "assertChecked"
}
