/*
 * Defines the serializable forEach command, which holds a selector Query and a nested command list
 * that defaults to empty.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is the type tag that picks this E2eCommand subclass in polymorphic serialized
 * data.
 */
@Serializable
@SerialName("forEach")
data class ForEachCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Query,
    val commands: List<E2eCommand> = emptyList(),
) : E2eCommand() {
    override val commandType: String = "forEach"
}
