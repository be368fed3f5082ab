/*
 * A serializable command read under the name scrollTo, holding what DeviceDriver.scrollTo takes.
 * Only commandId and selector are required; the other options default to null.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `scrollTo`: scrolls in [direction], inside [from] when given, until [selector] is visible, up to [maxScrolls] times or [timeoutMs]. */
@Serializable
@SerialName("scrollTo")
data class DeviceEntry(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
    val from: Selector? = null,
    val direction: Direction? = null,
    val maxScrolls: Int? = null,
    val timeoutMs: Long? = null,
    val speed: String? = null,
    val duration: Long? = null,
) : E2eCommand() {
    /**
     * Matches the SerialName, so the command reports the same type it is read under.
     */
    override val commandType: String = "scrollTo"
}
