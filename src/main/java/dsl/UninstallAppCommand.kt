/*
 * Serializable step data for `uninstallApp`; it takes one optional appId, with null meaning the
 * flow's own app per the class doc.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Uninstalls the app [appId]; null means the flow's app. */
@Serializable
@SerialName("uninstallApp")
data class UninstallAppCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val appId: String? = null,
) : E2eCommand() {
    override val commandType: String = "uninstallApp"
}
