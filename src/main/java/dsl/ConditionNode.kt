/*
 * A serializable runIf step. Every check field is optional and commands defaults to an empty list,
 * so a step without checks or commands still decodes.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `if (visible(…))` without else: runs [commands] when [platform] matches, [visible] is there and [notVisible] is not, each checked within [timeoutMs]. */
@Serializable
@SerialName("runIf")
data class ConditionNode(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val platform: String? = null,
    val visible: Selector? = null,
    val notVisible: Selector? = null,
    val timeoutMs: Long? = null,
    val commands: List<E2eCommand> = emptyList(),
) : E2eCommand() {
    /**
     * Kept equal to the serial name runIf.
     */
    override val commandType: String = "runIf"
}
