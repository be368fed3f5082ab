/*
 * A serializable flow step that runs the app action [name]. Its name, args and timeoutMs line up
 * with the parameters of AppActionDispatcher.dispatch.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted args decode as an empty map, and omitted timeoutMs as 60_000 ms (one minute).
 */
@Serializable
@SerialName("appAction")
data class AppActionCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val name: String,
    val args: Map<String, String> = emptyMap(),
    val timeoutMs: Long = 60_000,
) : E2eCommand() {
    /**
     * Matches the serial name appAction.
     */
    override val commandType: String = "appAction"
}
