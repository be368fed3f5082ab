/*
 * A serializable step that deletes the contacts matching [name], encoded under the type name
 * deleteContacts.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Deletes the contacts called [name]. */
@Serializable
@SerialName("deleteContacts")
data class DeleteContactsCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val name: String,
) : E2eCommand() {
    /**
     * Kept equal to the serial name deleteContacts.
     */
    override val commandType: String = "deleteContacts"
}
