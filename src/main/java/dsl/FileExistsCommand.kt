/*
 * Serializable step, named fileExists in both its serial name and its commandType, that checks a
 * file and stores the answer as true or false in a variable.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stores in the variable [into] whether the file [request] names exists. */
@Serializable
@SerialName("fileExists")
data class FileExistsCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val request: FileRequest,
    val into: String,
) : E2eCommand() {
    override val commandType: String = "fileExists"
}
