package ge.devtool.app.e2e.engine

import dsl.CommandSource
import kotlinx.serialization.Serializable

/**
 * One step of a flow. The subclasses live in several packages, so the base is abstract rather
 * than sealed; each concrete command is registered in [dsl.commandSerializers] for JSON.
 */
@Serializable
abstract class E2eCommand {
    /** Id of the step within its flow, e.g. `cmd-3`. */
    abstract val commandId: String
    /** Where the step came from and how it is run (line, retries, optional). */
    abstract val source: CommandSource
    /** The command's DS name, e.g. `tap` or `assertVisible`. */
    abstract val commandType: String
}
