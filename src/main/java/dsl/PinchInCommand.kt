package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A pinch-in gesture around [target]; [target] may be `null`.
 */
@Serializable @SerialName("pinchIn")
data class PinchInCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val target: Point? = null,
) : E2eCommand() { override val commandType: String = "pinchIn" }
