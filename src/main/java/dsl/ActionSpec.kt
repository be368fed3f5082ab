package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A device action such as `darkMode(true)` or `fingerprint`, named [name], with its [args]. */
@Serializable
@SerialName("deviceAction")
data class ActionSpec(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val name: String,
    val args: Map<String, String> = emptyMap(),
) : E2eCommand() {
    /** The action's DS name, e.g. `darkMode`. */
    override val commandType: String get() = name
}
