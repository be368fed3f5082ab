/*
 * Serializable installApp step, tagged "installApp", holding the host path of the app file to
 * install; source defaults to CommandSource().
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Installs the app file at [path]. */
@Serializable
@SerialName("installApp")
data class InstallAppCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val path: String,
) : E2eCommand() {
    override val commandType: String = "installApp"
}
