/*
 * A serializable step with no fields of its own, encoded under the type name back.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Back navigation command. */
@Serializable @SerialName("back") data class BackCommand(override val commandId: String, override val source: CommandSource = CommandSource()) : E2eCommand() {
	/**
	 * Kept equal to the serial name back.
	 */
	override val commandType = "back"
}
