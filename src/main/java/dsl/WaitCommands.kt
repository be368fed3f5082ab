/*
 * Declares the wait commands of the DSL as a list of CommandSpec entries, each built by
 * createSpec. An entry carries its help text, its parameter specs, a function that turns a parsed
 * ValueSpec into an E2eCommand, and a DsCall with the DSL call name and where the selector or
 * value goes. The aliases map older or alternate names onto the DSL form. Most entries build their
 * command inline from spec.lookup. The two that need real parsing, waitFor and waitForValue,
 * delegate to the private functions at the end of the file.
 */
package dsl

import dsl.DeviceParser.parseDevice
import dsl.ParamCatalog.elementParams
import dsl.RegistryTables.indexOptions
import dsl.SpecFactory.createSpec
import dsl.SpecFactory.keysOf
import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Built once when the file's declarations initialise. When no timeout option is given, lookup.read
 * yields null and that null is passed to the command, which the parameter help describes as the
 * run's wait timeout. The exception is waitUntilIdle, which next tries spec.asLong for the same
 * property.
 */
private val waitCommands: List<CommandSpec> = listOf(
    createSpec(
        name = "waitUntilVisible", category = "Wait",
        description = "Wait until an element is on screen", snippet = "waitFor(\"Text\", timeout = 5s)",
        scalarHint = "Element text",
        params = elementParams + CommandProperties.timeout.toSpec("Max wait in ms (default: the run's wait timeout)"),
        function = { spec: ValueSpec ->
            WaitForCommand(spec.name, spec.kind, parseDevice(spec.rawValue, spec.lookup), spec.lookup.read(CommandProperties.timeout))
        },
        call = DsCall("waitFor", SelectorRole.SELECTOR, options = indexOptions(CommandProperties.timeout)),
        aliases = mapOf("waitUntilVisible" to "waitFor", "waitForText" to "waitFor(contains(\"…\"))"),
    ),
    createSpec(
        name = "waitUntilNotVisible", category = "Wait",
        description = "Wait until an element is gone from the screen", snippet = "waitUntilGone(\"Loading\", timeout = 10s)",
        scalarHint = "Element text",
        params = elementParams + CommandProperties.timeout.toSpec("Max wait in ms (default: the run's wait timeout)"),
        function = { spec: ValueSpec ->
            WaitUntilGoneCommand(spec.name, spec.kind, parseDevice(spec.rawValue, spec.lookup), spec.lookup.read(CommandProperties.timeout))
        },
        call = DsCall("waitUntilGone", SelectorRole.SELECTOR, options = indexOptions(CommandProperties.timeout)),
        aliases = mapOf("waitUntilNotVisible" to "waitUntilGone"),
    ),
    createSpec(
        name = "waitFor", category = "Wait",
        description = "Pause for a time, or wait until a text appears or disappears",
        snippet = "wait(2s)\nwait(\"Continue\")",
        scalarHint = "A duration in ms, or a text to wait for (up to 10 s)",
        function = ::parseWaitFor,
        call = DsCall("wait", SelectorRole.VALUE),
    ),
    createSpec(
        name = "waitForAnimationToEnd", category = "Wait",
        description = "Wait until the screen stops changing (0.3 s unchanged)",
        snippet = "waitForAnimations(timeout = 5s)",
        params = listOf(CommandProperties.timeout.toSpec("Max wait in ms (default 3000)")),
        function = { spec: ValueSpec ->
            WaitForAnimationsCommand(spec.name, spec.kind, spec.lookup.read(CommandProperties.timeout))
        },
        call = DsCall("waitForAnimations", options = indexOptions(CommandProperties.timeout)),
        aliases = mapOf("waitForAnimationToEnd" to "waitForAnimations"),
    ),
    createSpec(
        name = "waitUntilIdle", category = "Wait",
        description = "Wait until the device UI is idle", snippet = "waitForIdle(timeout = 10s)",
        scalarHint = "Max wait in ms",
        params = listOf(CommandProperties.timeout.toSpec("Max wait in ms (default: the run's wait timeout)")),
        function = { spec: ValueSpec ->
            WaitForIdleCommand(spec.name, spec.kind, spec.lookup.read(CommandProperties.timeout) ?: spec.asLong(CommandProperties.timeout))
        },
        call = DsCall("waitForIdle", options = indexOptions(CommandProperties.timeout)),
        aliases = mapOf("waitUntilIdle" to "waitForIdle"),
    ),
    createSpec(
        name = "waitForValue", category = "Wait",
        description = "Wait until a Request key from Profiles has the value you expect",
        snippet = "waitForValue(@orderStatus, equals = \"Shipped\")\n" +
            "waitForValue(@trackingUrl, contains = \"/track/\", timeout = 90s)",
        scalarHint = "Request key, e.g. @orderStatus",
        params = listOf(
            CommandProperties.key.toSpec("Request key to read again, as @key"),
            CommandProperties.equals.toSpec("Wait until the value is exactly this"),
            CommandProperties.contains.toSpec("Wait until the value contains this"),
            CommandProperties.timeout.toSpec("Max wait in ms", default = "60000"),
            CommandProperties.interval.toSpec("Time between reads in ms", default = "3000"),
        ),
        groups = listOf(keysOf(CommandProperties.equals, CommandProperties.contains)),
        function = ::parseWaitForValue,
        call = DsCall(
            "waitForValue",
            SelectorRole.VALUE,
            valueKey = CommandProperties.key,
            options = indexOptions(CommandProperties.equals, CommandProperties.contains, CommandProperties.timeout, CommandProperties.interval),
        ),
    ),
)

object WaitCommands {
    // The getter hands back the same list object on every call; nothing is rebuilt per access.
    val commands: List<CommandSpec> get() = waitCommands
}

/** A whole number is a pause of that many ms; any other value is a text waited for, up to 10 s. */
private fun parseWaitFor(spec: ValueSpec): E2eCommand {
    // Quotes are stripped before the number check, so the result depends only on the text inside
    // them.
    val value = spec.rawValue.stripQuotes()
    // For example, wait(2000) becomes a WaitCommand with a null condition and 2000 ms.
    // wait("Continue") fails toLongOrNull and becomes a wait for text "Continue" with a fixed
    // 10_000 ms limit.
    return value.toLongOrNull()?.let { WaitCommand(spec.name, spec.kind, null, it) }
        ?: WaitCommand(spec.name, spec.kind, WaitCondition(present = Selector(text = value)), 10_000)
}

/** The key comes from its option, else from the bare value; one of equals or contains is needed. */
private fun parseWaitForValue(spec: ValueSpec): E2eCommand {
    // Every option of this command is read through this one lookup.
    val lookup = spec.lookup
    // The key option takes precedence over the bare value. A value that is blank after quote
    // stripping goes through nonBlankOrNull and takes the throw branch, so an empty key stops
    // parsing here.
    val key = (lookup.read(CommandProperties.key) ?: spec.rawValue).stripQuotes().nonBlankOrNull()
        ?: throw IllegalArgumentException("waitForValue needs a Request key, e.g. waitForValue(@orderStatus, equals = \"Shipped\")")
    // Absent options stay null, unlike the quoted-but-empty case.
    val equals = lookup.read(CommandProperties.equals)?.stripQuotes()
    val contains = lookup.read(CommandProperties.contains)?.stripQuotes()
    // Giving both is allowed; both are passed on. Giving neither fails with an
    // IllegalArgumentException from require.
    require(equals != null || contains != null) { "waitForValue needs equals = … or contains = …" }
    // The fallbacks 60_000 and 3_000 repeat the defaults declared in this command's param specs,
    // so the two must be kept in step.
    return WaitForValueCommand(
        spec.name, spec.kind, key, equals, contains,
        lookup.read(CommandProperties.timeout) ?: 60_000,
        lookup.read(CommandProperties.interval) ?: 3_000,
    )
}
