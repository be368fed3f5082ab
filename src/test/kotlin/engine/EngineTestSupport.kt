/*
 * Provides shared test support: a JSON screen layout, a device that keeps every call it echoes,
 * runFlow to parse and execute a flow source, and extensions that pick one kind of event out of an
 * outcome.
 */
package engine

import dsl.CommandFailedEvent
import dsl.CommandStartedEvent
import dsl.E2eCommandCompletedEvent
import dsl.E2eEvent
import dsl.FlowMeta
import dsl.FlowOutcome
import dsl.FlowSpec
import dsl.Platform
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import stubs.StubDevice

/**
 * Lists six elements with pixel bounds. email is an empty EditText, Pay has enabled false, and the
 * two Item rows are the ones regex("Item .*") matches in the tests.
 */
const val SCREEN = """{"elements": [
  {"text": "Welcome", "id": "title", "bounds": [0, 0, 360, 40]},
  {"text": "", "id": "email", "class": "EditText", "bounds": [0, 50, 360, 90]},
  {"text": "Remember me", "class": "CheckBox", "bounds": [0, 100, 360, 130]},
  {"text": "Pay", "id": "pay", "enabled": false, "bounds": [0, 140, 360, 180]},
  {"text": "Item 1", "bounds": [0, 200, 360, 230]},
  {"text": "Item 2", "bounds": [0, 240, 360, 270]}
]}"""

/** The stand-in device, keeping the calls it prints. */
open class RecordingDevice(screen: String = SCREEN) : StubDevice(screen) {
    val calls = mutableListOf<String>()
    /**
     * Calls are kept in the order they are echoed, so tests can check both their text and which
     * call came last.
     */
    override fun echo(call: String) {
        calls += call
    }
}

/** Parses [source] as the example does and runs it on [device]. */
fun runFlow(
    source: String,
    device: StubDevice = RecordingDevice(),
    timeoutMs: Long? = null,
    isCancelled: () -> Boolean = { false },
): FlowOutcome {
    val input = E2eFlowInput("test", "test", source)
    val parser = FlowCommandParser()
    // The hook blocks come from parseAndSplit and the main commands from parse. Both feed the
    // FlowSpec, together with the optional time limit.
    val (onComplete, onError) = parser.parseAndSplit(input)
    val spec = FlowSpec("test", parser.parse(input), onComplete, onError, timeoutMs)
    // The clock is wall time, and isCancelled is passed through to the executor. Every run uses
    // the id "run" and an Android FlowMeta.
    return E2eFlowExecutor(System::currentTimeMillis, isCancelled)
        .execute("run", spec, FlowMeta("test", Platform.ANDROID, appId = "com.example.shop"), device)
}

fun FlowOutcome.started(): List<String> = events.filterIsInstance<CommandStartedEvent>().map { it.commandType }
fun FlowOutcome.failures(): List<CommandFailedEvent> = events.filterIsInstance<CommandFailedEvent>()
fun FlowOutcome.completed(): List<E2eCommandCompletedEvent> = events.filterIsInstance<E2eCommandCompletedEvent>()
fun FlowOutcome.logLines(): List<String> = events.filterIsInstance<dsl.Artifact>().map { it.message }
fun List<E2eEvent>.kinds() = map { it::class.simpleName }
