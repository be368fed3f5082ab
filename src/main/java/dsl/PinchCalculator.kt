package dsl

/**
 * Works out the two finger distances of a pinch around a centre point,
 * scaled down so that the larger one fits between the centre and the nearer
 * horizontal screen edge.
 */
object PinchCalculator {

    /**
     * Fails when the centre ([centerX], [centerY]) lies outside [screen] or
     * [targetSize] is below one pixel. A pinch-in gets the larger distance
     * first, a pinch-out the smaller one.
     */
    fun calculatePinchDistances(
        pinchIn: Boolean,
        centerX: Double,
        centerY: Double,
        targetSize: Double,
        screen: PinchScreen,
    ): PinchDistances {
        val kind = if (pinchIn) "pinchIn" else "pinchOut"
        val right = screen.left + screen.width
        val bottom = screen.top + screen.height
        // Both ranges are inclusive, so a centre exactly on an edge passes.
        if (centerX !in screen.left..right || centerY !in screen.top..bottom) {
            throw AssertionError("$kind: the target's centre ($centerX, $centerY) is off screen")
        }
        if (targetSize < 1) throw AssertionError("$kind: the target has no size")

        val min = 0.08 * targetSize
        val max = 0.35 * targetSize
        // Room from the centre to the nearer horizontal screen edge, less one pixel.
        val historicalMin = 1.0
        val toEdge = minOf(centerX - screen.left, right - centerX) - historicalMin
        // The factor only shrinks, never enlarges; room is floored at one pixel so a centre on the
        // edge still gives a positive distance. For targetSize 400, max is 140; 100 px from the
        // left edge, room is 99, factor ≈0.707, distances ≈99 and ≈22.6.
        val maxZoomFactor = (toEdge.coerceAtLeast(1.0) / max).coerceAtMost(1.0)

        return (max * maxZoomFactor).let { maxDistance ->
            (min * maxZoomFactor).let { minDistance ->
                if (pinchIn) PinchDistances(xx = maxDistance, zz = minDistance)
                else PinchDistances(xx = minDistance, zz = maxDistance)
            }
        }
    }

}
