/*
 * Serializable longPress step tagged "longPress". Its target is a Point, so it is either an
 * element selector or x/y coordinates.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Presses [target] for [duration] ms (null: the driver's default). */
@Serializable
@SerialName("longPress")
data class LongPressCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val target: Point,
    val duration: Long? = null,
) : E2eCommand() {
    override val commandType: String = "longPress"
}
