/*
 * Serializable pushFile step tagged "pushFile". Every field is optional: a file name, inline
 * content, a host path and the app to push for.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Puts a file called [name] (default: the name of [path]) where the file picker finds it: the host file [path], or else [content]. */
@Serializable
@SerialName("pushFile")
data class PushFileCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val name: String? = null,
    val content: String? = null,
    val path: String? = null,
    val appId: String? = null,
) : E2eCommand() {
    override val commandType: String = "pushFile"
}
