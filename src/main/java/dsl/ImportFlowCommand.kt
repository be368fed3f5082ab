/*
 * Serializable step for `use(@profile.x)`, stored under the "import" tag; it carries only the
 * profile name that later bare keys resolve against.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `use(@profile.x)`: later steps read bare `@key` from the param profile [profileName]. */
@Serializable
@SerialName("import")
data class ImportFlowCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val profileName: String,
) : E2eCommand() {
    override val commandType: String = "import"
}
