/*
 * Converts loosely typed JSON results from recorder RPC calls into RecorderState and RecordedBatch
 * values without throwing on malformed input. Wrong types and missing fields fall back to defaults
 * (OFF, 0, false, null), and bad event entries are dropped rather than failing the whole batch.
 * parseBatch reuses parseState on the same object and reads fields through the lenient private
 * helpers.
 */
package dsl

import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** ჩამწერის RPC პასუხების JSON-ის პარსერი. */
object RecordingJsonParser {

    /**
     * A non-object result, a missing or non-string state, or an unrecognised value all yield OFF;
     * matching is case-sensitive.
     */
    fun parseState(result: JsonElement): RecorderState {
        val fields = result as? JsonObject
        return when (fields?.stringField("state")) {
            "recording" -> RecorderState.RECORDING
            "paused" -> RecorderState.PAUSED
            "stopped" -> RecorderState.STOPPED
            else -> RecorderState.OFF
        }
    }

    fun parseBatch(result: JsonElement): RecordedBatch {
        val fields = result as? JsonObject
            ?: return RecordedBatch(RecorderState.OFF, 0, emptyList())
        val items = fields["events"] as? JsonArray ?: JsonArray(emptyList())
        // Entries that are not objects or lack an integer seq are skipped, so the list can be
        // shorter than the array.
        val events = items.mapNotNull { item ->
            val event = item as? JsonObject ?: return@mapNotNull null
            val seq = (event["seq"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
            // სამიზნე ელემენტის საზღვრები; მიიღება მხოლოდ ოთხი რიცხვი
            val target = (event["target"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
                ?.takeIf { it.size == 4 }
                ?.let { UiBounds(it[0], it[1], it[2], it[3]) }
            // ხე; პარსინგის შეცდომისას null
            val tree = (event["tree"] as? JsonObject)?.let {
                // A tree that fails to parse becomes null instead of discarding the whole event.
                runCatching { ViewTreeParser.parse(it) }.getOrNull()
            }
            // Missing or non-integer coordinates become 0, secret defaults to false, and stepId
            // stays null when absent.
            RecordedEvent(
                seq = seq,
                kind = parseKind(event.stringField("kind")),
                x = event.intField("x"),
                y = event.intField("y"),
                toX = event.intField("toX"),
                toY = event.intField("toY"),
                target = target,
                text = event.stringField("text"),
                secret = (event["secret"] as? JsonPrimitive)?.booleanOrNull ?: false,
                field = event.stringField("field"),
                tree = tree,
                stepId = (event["stepId"] as? JsonPrimitive)?.longOrNull,
            )
        }
        // State is read from the top level of the same batch object.
        val state = parseState(fields)
        val dropped = (fields["dropped"] as? JsonPrimitive)?.longOrNull ?: 0L
        return RecordedBatch(state, dropped, events)
    }

    /**
     * Names are matched exactly; unmatched or null names map to UNKNOWN.
     */
    private fun parseKind(name: String?): RecordedEvent.EventKind = when (name) {
        "play" -> RecordedEvent.EventKind.PLAY
        "tap" -> RecordedEvent.EventKind.TAP
        "longPress" -> RecordedEvent.EventKind.LONG_PRESS
        "swipe" -> RecordedEvent.EventKind.SWIPE
        "back" -> RecordedEvent.EventKind.BACK
        "input" -> RecordedEvent.EventKind.INPUT
        "assertText" -> RecordedEvent.EventKind.ASSERT_TEXT
        "assertVisible" -> RecordedEvent.EventKind.ASSERT_VISIBLE
        "deleteStep" -> RecordedEvent.EventKind.DELETE_STEP
        "editStep" -> RecordedEvent.EventKind.EDIT_STEP
        else -> RecordedEvent.EventKind.UNKNOWN
    }

    /** ველის სტრიქონული მნიშვნელობა ან null. */
    private fun JsonObject.stringField(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Missing or non-integer values read as 0, so a real 0 cannot be told apart from an absent
     * field.
     */
    private fun JsonObject.intField(name: String): Int =
        (this[name] as? JsonPrimitive)?.intOrNull ?: 0
}
