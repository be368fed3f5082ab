/*
 * A serializable drag command. to, direction and duration are all optional and default to null,
 * and longPress defaults to off.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Drags [from] to [to], or else in [direction] to the far edge of its container; [longPress] presses long first. */
@Serializable
@SerialName("drag")
data class DragCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val from: Point,
    val to: Point? = null,
    val direction: Direction? = null,
    val duration: Long? = null,
    val longPress: Boolean = false,
) : E2eCommand() {
    /**
     * Matches the SerialName above.
     */
    override val commandType: String = "drag"
}
