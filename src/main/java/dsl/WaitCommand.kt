/*
 * Serializable step data for `wait`; timeoutMs has no default and must be decoded, while a null
 * condition turns the step into a plain pause.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `wait`: without a [condition] a plain pause of [timeoutMs]; with one, waits up to [timeoutMs] until it holds. */
@Serializable
@SerialName("wait")
data class WaitCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val condition: WaitCondition? = null,
    val timeoutMs: Long,
) : E2eCommand() {
    override val commandType: String = "wait"
}
