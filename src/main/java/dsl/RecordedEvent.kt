/*
 * Immutable record of one recorder event, identified by seq and classified by kind.
 */
package dsl

import ge.devtool.app.devicehierarchy.UiBounds

/** ჩაწერილი მოვლენა. */
data class RecordedEvent(
    val seq: Long,
    val kind: EventKind,
    val x: Int,
    val y: Int,
    val toX: Int,
    val toY: Int,
    val target: UiBounds?,
    val text: String?,
    val secret: Boolean,
    val field: String?,
    val tree: ScriptNode?,
    val stepId: Long?,
) {
    /**
     * UNKNOWN covers any kind name the parser does not recognise.
     */
    enum class EventKind {
        TAP, LONG_PRESS, SWIPE, INPUT, ASSERT_VISIBLE,
        ASSERT_TEXT, BACK, DELETE_STEP, EDIT_STEP, PLAY, UNKNOWN,
    }
}
