// The caller's part for the flow jobs: parses a flow file, lints it and runs it on the stand-in
// device from stubs/, printing every event and the outcome.
// Usage: mvn -q test-compile exec:java -Dexec.args="FLOW SCREEN"
package example

import dsl.EngineConfig
import dsl.FlowMeta
import dsl.FlowSpec
import dsl.Platform
import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.FlowLint
import stubs.FolderScreenshotStore
import stubs.StubAppActions
import stubs.StubClock
import stubs.StubDevice
import stubs.StubFileStore
import stubs.StubRequestKeys
import stubs.StubScene
import java.io.File

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: RunFlow FLOW SCREEN" }
    // Made absolute so that parentFile below is non-null even when the flow is given as a bare
    // file name.
    val flowFile = File(args[0]).absoluteFile
    val input = E2eFlowInput(flowFile.nameWithoutExtension, flowFile.name, flowFile.readText(), flowFile.path)
    val parser = FlowCommandParser()
    // The input is parsed twice. parse gives the main commands, and parseAndSplit's pair gives the
    // hooks that are passed below as afterPass and afterFail.
    val commands = parser.parse(input)
    val (onComplete, onError) = parser.parseAndSplit(input)
    // Lint findings are only printed, and the flow runs whatever they say.
    FlowLint.lint(commands).forEach { println("lint: $it") }

    // The flow's folder is the project root and also holds the request keys, screenshots and
    // outputs.
    val folder = flowFile.parentFile
    val config = EngineConfig(
        projectRoot = folder, deviceClock = StubClock(), fileStore = StubFileStore(),
        scene = StubScene(), appActions = StubAppActions(), requestKeys = StubRequestKeys(folder),
    )
    // Run timing uses the host's wall clock, not the device clock in config.
    val executor = E2eFlowExecutor(
        clock = System::currentTimeMillis, config = config,
        options = FolderScreenshotStore(File(folder, "screenshots")),
    )
    val outcome = executor.execute(
        input.name, FlowSpec(input.id, commands, onComplete, onError, sourcePath = input.sourcePath),
        FlowMeta(input.id, Platform.ANDROID), StubDevice(File(args[1]), File(folder, "outputs")),
    ) { event -> println("event: $event") }
    // durationMs is nullable and then prints as null. warnings counts optional failures outside
    // the hooks.
    println("outcome: ${outcome.status} in ${outcome.durationMs} ms, ${outcome.warnings} warning(s)")
}
