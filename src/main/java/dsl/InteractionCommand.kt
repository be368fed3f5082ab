/*
 * The tap step: the class is InteractionCommand, but both its serial tag and commandType are
 * "tap". A single tap is the default, and a null timeoutMs or offset means none was given.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Taps [target] [count] times, waiting up to [timeoutMs] for it; [quick] skips the wait for the screen to settle. */
@Serializable
@SerialName("tap")
data class InteractionCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val target: Point,
    val count: Int = 1,
    val timeoutMs: Long? = null,
    val quick: Boolean = false,
    val offset: TapOffset? = null,
) : E2eCommand() {
    override val commandType: String = "tap"
}
