/*
 * A serializable flow step that adds one [Contact] to the device's address book.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("addContact")
data class AddContactCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val contact: Contact,
) : E2eCommand() {
    /**
     * Matches the serial name addContact.
     */
    override val commandType: String = "addContact"
}
