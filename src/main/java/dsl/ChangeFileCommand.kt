package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Applies [operation] to the file [request] names, with [text] when the operation takes it. */
@Serializable
@SerialName("changeFile")
data class ChangeFileCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val request: FileRequest,
    val operation: FileAction,
    val text: String? = null,
) : E2eCommand() {
    override val commandType: String = "changeFile"
}
