/*
 * A serializable step naming the variable to fill. When the flow leaves format out, it decodes as
 * the pattern yyyy-MM-dd.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stores the date now, written in [format], in the variable [into]. */
@Serializable
@SerialName("date")
data class DateCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val format: String = "yyyy-MM-dd",
    val into: String,
) : E2eCommand() {
    /**
     * Kept equal to the serial name date.
     */
    override val commandType: String = "date"
}
