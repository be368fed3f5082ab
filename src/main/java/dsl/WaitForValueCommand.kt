/*
 * Serializable step data for `waitForValue`; key is required and both match values are optional,
 * while the defaults of 60,000 ms and 3,000 ms allow twenty intervals.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `waitForValue`: reads the request [key] (`@key`) every [intervalMs] until it equals [equalsValue] or contains [contains], for up to [timeoutMs]. */
@Serializable
@SerialName("waitForValue")
data class WaitForValueCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val key: String,
    val equalsValue: String? = null,
    val contains: String? = null,
    val timeoutMs: Long = 60_000,
    val intervalMs: Long = 3_000,
) : E2eCommand() {
    override val commandType: String = "waitForValue"
}
