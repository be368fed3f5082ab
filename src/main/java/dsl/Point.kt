/*
 * Sealed, serializable gesture target with two cases, tagged "element" and "point" when
 * serialized.
 */
package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a gesture lands: on an element, or at a point given as x and y (pixels or percent). */
@Serializable
sealed class Point

/**
 * A target given by a selector for an element on the screen.
 */
@Serializable
@SerialName("element")
data class ElementTarget(val selector: Selector) : Point()

/** A point written as `x, y`, e.g. `"50%", "20%"` or `"120", "300"`. */
@Serializable
@SerialName("point")
data class NamedTarget(val x: String, val y: String) : Point()
