/*
 * Serializable step data for `setSystemProperty`; one step carries a whole map of property names
 * to values, and an empty map decodes as a step with nothing to set.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sets each of [properties] as a system property of the device. */
@Serializable
@SerialName("setSystemProperty")
data class SetSystemPropertyCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val properties: Map<String, String>,
) : E2eCommand() {
    override val commandType: String = "setSystemProperty"
}
