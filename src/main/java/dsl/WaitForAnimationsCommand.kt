/*
 * Serializable step data for `waitForAnimations`; timeoutMs defaults to null, and this class picks
 * no fallback value for it.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `waitForAnimations`: waits up to [timeoutMs] until the screen stops changing. */
@Serializable
@SerialName("waitForAnimations")
data class WaitForAnimationsCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "waitForAnimations"
}
