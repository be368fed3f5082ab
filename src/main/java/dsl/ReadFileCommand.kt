/*
 * Serializable readFile step tagged "readFile". It pairs a FileRequest with the required name the
 * content is read into.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reads the file [request] names into the variable [into]. */
@Serializable
@SerialName("readFile")
data class ReadFileCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val request: FileRequest,
    val into: String,
) : E2eCommand() {
    override val commandType: String = "readFile"
}
