/*
 * Serializable step data for `waitUntilGone`, the counterpart of waitFor: it has the same required
 * selector and nullable timeoutMs but waits for absence instead of presence.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `waitUntilGone`: waits up to [timeoutMs] (null: the run's wait timeout) until [selector] is gone. */
@Serializable
@SerialName("waitUntilGone")
data class WaitUntilGoneCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
    val timeoutMs: Long? = null,
) : E2eCommand() {
    override val commandType: String = "waitUntilGone"
}
