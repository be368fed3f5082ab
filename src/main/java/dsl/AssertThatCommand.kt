/*
 * A serializable step that holds a parsed comparison [Token]. AssertHandlers evaluates it and
 * treats a null tolerance as 0.0.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fails unless the comparison [expression] holds, numbers within [tolerance]. */
@Serializable
@SerialName("assertThat")
data class AssertThatCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val expression: Token,
    val tolerance: Double? = null,
) : E2eCommand() {
    /**
     * Kept equal to the serial name assertThat.
     */
    override val commandType: String = "assertThat"
}
