/*
 * Serializable step data for `swipe`; direction, target element and duration in milliseconds are
 * all optional and null unless the step sets them.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Swipes in [direction], on [from] when given, over [duration] ms. */
@Serializable
@SerialName("swipe")
data class SwipeCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val direction: Direction? = null,
    val from: Selector? = null,
    val duration: Long? = null,
) : E2eCommand() {
    override val commandType: String = "swipe"
}
