/*
 * A serializable screenshot comparison step. When the flow leaves a field out, tolerancePercent
 * decodes as 0.1, ignore as an empty list, and crop and timeoutMs as null.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `assertScreenshot:` checks the screen against the screenshot baseline
 * called [name]. [ignore] and [crop] pick regions by [Selector].
 */
@Serializable
@SerialName("assertScreenshot")
data class AssertScreenshotCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    /** Baseline name. */
    val name: String,
    val tolerancePercent: Double = 0.1,
    val ignore: List<Selector> = emptyList(),
    val crop: Selector? = null,
    val timeoutMs: Long? = null,
) : E2eCommand() {
    /**
     * Kept equal to the serial name assertScreenshot.
     */
    override val commandType: String = "assertScreenshot"
}
