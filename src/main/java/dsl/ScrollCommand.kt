/*
 * Describes a scroll step as serializable data under the type name `scroll`; every option is
 * nullable, so a bare scroll decodes with all of them unset.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Scrolls in [direction], inside [from] when given, at [speed] over [distance] of the screen. */
@Serializable
@SerialName("scroll")
data class ScrollCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val from: Selector? = null,
    val direction: Direction? = null,
    val speed: String? = null,
    val distance: Double? = null,
) : E2eCommand() {
    override val commandType: String = "scroll"
}
