/*
 * A serializable command read as dismissInterruptingDialogs; a flow that omits enabled turns
 * dismissing on.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Turns the dismissing of interrupting system dialogs on or off. */
@Serializable
@SerialName("dismissInterruptingDialogs")
data class DismissDialogsCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val enabled: Boolean = true,
) : E2eCommand() {
    /**
     * Kept equal to the SerialName above.
     */
    override val commandType: String = "dismissInterruptingDialogs"
}
