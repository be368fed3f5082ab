/*
 * A serializable doubleTap command that carries only its id, its source and a target point.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Double-taps [target]. */
@Serializable
@SerialName("doubleTap")
data class DoubleTapCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val target: Point,
) : E2eCommand() {
    /**
     * Same text as the SerialName.
     */
    override val commandType: String = "doubleTap"
}
