/*
 * Serializable step data for `takeScreenshot`; crop is a Selector that names an element to cut to
 * rather than pixel coordinates, and both name and crop may be null.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Takes a screenshot, optionally named and cropped. */
@Serializable
@SerialName("takeScreenshot")
data class TakeScreenshotCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val name: String? = null,
    val crop: Selector? = null
) : E2eCommand() {
    override val commandType: String = "takeScreenshot"
}
