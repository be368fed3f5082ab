package ge.devtool.app.devicehierarchy

/** An element's bounds on the screen, in pixels. */
data class UiBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
