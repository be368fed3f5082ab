package dsl

/** An element on the device's screen as an [ElementQuery] lists it. */
data class UiElement(val text: String? = null, val id: String? = null, val testTag: String? = null)
