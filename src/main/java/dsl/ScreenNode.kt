package dsl

/** An element the device found for a selector: its index among the matches and what it shows. */
data class ScreenNode(
    val index: Int,
    val text: String? = null,
    val id: String? = null,
    val testTag: String? = null,
    /** [left, top, right, bottom] in layout units. */
    val bounds: List<Int>? = null,
)
