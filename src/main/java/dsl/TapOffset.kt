package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tap offset in x and y. */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eTapOffset")
data class TapOffset(
    val x: Int = 0,
    val y: Int = 0
)
