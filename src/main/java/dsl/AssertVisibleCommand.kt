/*
 * An assertVisible step: its id, source and the selector of the element to check. Its serial name
 * and commandType are the same string.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("assertVisible") data class AssertVisibleCommand(override val commandId: String, override val source: CommandSource = CommandSource(),
	val selector: Selector) : E2eCommand() { override val commandType = "assertVisible" }
