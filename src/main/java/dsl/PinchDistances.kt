package dsl

/** A pinch's finger distance from its centre, in pixels: [xx] at the start, [zz] at the end. */
data class PinchDistances(val xx: Double, val zz: Double)
