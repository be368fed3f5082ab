package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sets the given [permissions], optionally for the app [appId].
 */
@Serializable @SerialName("permissions")
data class PermissionsCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val appId: String? = null,
    val permissions: Map<String, Permission>,
) : E2eCommand() { override val commandType: String = "permissions" }
