/*
 * Serializable step data for `waitForIdle`; apart from id and source it holds only an optional
 * timeoutMs, null by default.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `waitForIdle`: waits up to [timeoutMs] until the device UI is idle. */
@Serializable
@SerialName("waitForIdle")
data class WaitForIdleCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "waitForIdle"
}
