/*
 * Tests RecordingJsonParser, which turns the recorder's JSON reply into a RecordedBatch holding a
 * state, a dropped count and events, and which can also read a state alone. Events without a seq
 * are skipped, and an unknown kind becomes UNKNOWN. A target gives bounds only when it is exactly
 * four ints, and a reply that isn't an object gives the off, empty batch.
 */
package tools

import dsl.RecordedBatch
import dsl.RecordedEvent.EventKind
import dsl.RecorderState
import dsl.RecordingJsonParser
import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecorderTest {

    /**
     * Parses the text as JSON and hands the resulting element to parseBatch.
     */
    private fun batch(text: String) = RecordingJsonParser.parseBatch(Json.parseToJsonElement(text))

    @Test
    fun `a batch keeps the tap with its bounds and the input's fields, skipping events without seq`() {
        val result = batch(
            """{"state":"recording","dropped":2,"events":[
                {"seq":1,"kind":"tap","x":100,"y":200,"target":[0,0,50,50]},
                {"kind":"tap"},
                {"seq":2,"kind":"input","text":"a","secret":true,"field":"Email","stepId":7},
                {"seq":3,"kind":"pinch"}]}""",
        )
        assertEquals(RecorderState.RECORDING, result.state)
        // dropped is read as a Long, and once the event without a seq is skipped, the events left
        // keep their seq order 1, 2, 3.
        assertEquals(2L, result.dropped)
        assertEquals(listOf(1L, 2L, 3L), result.events.map { it.seq })
        val (tap, input, unknown) = result.events
        assertEquals(EventKind.TAP, tap.kind)
        assertEquals(100 to 200, tap.x to tap.y)
        assertEquals(UiBounds(0, 0, 50, 50), tap.target)
        assertEquals(EventKind.INPUT, input.kind)
        assertEquals("a", input.text)
        assertTrue(input.secret)
        assertEquals("Email", input.field)
        assertEquals(7L, input.stepId)
        // pinch is not a known kind, so it is kept as UNKNOWN rather than skipped.
        assertEquals(EventKind.UNKNOWN, unknown.kind)
    }

    @Test
    fun `a target that is not four ints gives no bounds`() {
        val events = batch(
            """{"events":[{"seq":1,"target":[0,0,50]},{"seq":2,"target":[0,0,50,"x"]},{"seq":3,"target":[0,0,5,5,5]}]}""",
        ).events
        // All three events are kept, and only their targets are dropped.
        assertEquals(3, events.size)
        events.forEach { assertNull(it.target) }
    }

    @Test
    fun `a non-object reply gives the empty, off batch`() {
        assertEquals(RecordedBatch(RecorderState.OFF, 0, emptyList()), RecordingJsonParser.parseBatch(JsonPrimitive("x")))
    }

    @Test
    fun `the state is read by name and anything else is off`() {
        assertEquals(RecorderState.PAUSED, RecordingJsonParser.parseState(Json.parseToJsonElement("""{"state":"paused"}""")))
        // State names are matched case-sensitively, so "Paused" falls back to OFF.
        assertEquals(RecorderState.OFF, RecordingJsonParser.parseState(Json.parseToJsonElement("""{"state":"Paused"}""")))
    }

    @Test
    fun `an event's view tree is read with its children and bounds`() {
        // The !! fails the test with a NullPointerException if no tree was read.
        val tree = batch(
            """{"events":[{"seq":1,"tree":{"class":"Frame","bounds":[0,0,10,10],"children":[{"text":"OK"}]}}]}""",
        ).events.single().tree!!
        // Attributes are kept under their JSON keys, such as class, while bounds are taken out as
        // a UiBounds.
        assertEquals("Frame", tree.attributes["class"])
        assertEquals(UiBounds(0, 0, 10, 10), tree.bounds)
        assertEquals("OK", tree.children.single().attributes["text"])
    }
}
