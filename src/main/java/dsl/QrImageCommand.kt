/*
 * Serializable qrImage step describing a QR image to produce from text.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The text to encode, a size given as a percent that defaults to 50, and a required into name.
 */
@Serializable
@SerialName("qrImage")
public data class QrImageCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    public val text: String,
    public val sizePercent: Int = 50,
    public val into: String,
) : E2eCommand() {
    override val commandType: String = "qrImage"
}
