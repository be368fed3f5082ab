package dsl

/**
 * Wait-category commands, each tied to the DSL call named in its node. Alias values may be a whole
 * call expression, such as "waitFor(contains(\"…\"))", and not only a bare name. A missing timeout
 * arrives as the nullable lookup value and is passed on as is. The one exception is waitUntilIdle,
 * which falls back to spec.getLong for the same property. waitForValue lists its key with
 * isArgument = true, so the key is the positional argument. Its equals and contains options are
 * grouped together under keys. Its defaults of timeout 60000 and interval 3000 give 60000 / 3000 =
 * 20 intervals between reads.
 */
val commands: List<CommandSpec> = listOf(
    createSpec(
        command = "waitUntilVisible", category = "Wait",
        summary = "Wait until an element is on screen", totalExample = "waitFor(\"Text\", timeout = 5s)",
        argumentHint = "Element text",
        options = elementParams + CommandProperties.timeout.toSpec("Max wait in ms (default: the run's wait timeout)"),
        factory = { spec: ValueSpec ->
            MatchAssertCommand(spec.name, spec.kind, parseDevice(spec.rawValue, spec.lookup), spec.lookup[CommandProperties.timeout])
        },
        node = DsCall("waitFor", SelectorRole.SELECTOR, options = indexOptions(CommandProperties.timeout)),
        aliasMap = mapOf("waitUntilVisible" to "waitFor", "waitForText" to "waitFor(contains(\"…\"))"),
    ),
    createSpec(
        command = "waitUntilNotVisible", category = "Wait",
        summary = "Wait until an element is gone from the screen", totalExample = "waitUntilGone(\"Loading\", timeout = 10s)",
        argumentHint = "Element text",
        options = elementParams + CommandProperties.timeout.toSpec("Max wait in ms (default: the run's wait timeout)"),
        factory = { spec: ValueSpec ->
            NoMatchAssertCommand(spec.name, spec.kind, parseDevice(spec.rawValue, spec.lookup), spec.lookup[CommandProperties.timeout])
        },
        node = DsCall("waitUntilGone", SelectorRole.SELECTOR, options = indexOptions(CommandProperties.timeout)),
        aliasMap = mapOf("waitUntilNotVisible" to "waitUntilGone"),
    ),
    createSpec(
        command = "waitFor", category = "Wait",
        summary = "Pause for a time, or wait until a text appears or disappears",
        totalExample = "wait(2s)\nwait(\"Continue\")",
        argumentHint = "A duration in ms, or a text to wait for (up to 10 s)",
        factory = ::parseWaitFor,
        node = DsCall("wait", SelectorRole.VALUE),
    ),
    createSpec(
        command = "waitForAnimationToEnd", category = "Wait",
        summary = "Wait until the screen stops changing (0.3 s unchanged)",
        totalExample = "waitForAnimations(timeout = 5s)",
        options = listOf(CommandProperties.timeout.toSpec("Max wait in ms (default 3000)")),
        factory = { spec: ValueSpec ->
            ExistsCommand(spec.name, spec.kind, spec.lookup[CommandProperties.timeout])
        },
        node = DsCall("waitForAnimations", options = indexOptions(CommandProperties.timeout)),
        aliasMap = mapOf("waitForAnimationToEnd" to "waitForAnimations"),
    ),
    createSpec(
        command = "waitUntilIdle", category = "Wait",
        summary = "Wait until the device UI is idle", totalExample = "waitForIdle(timeout = 10s)",
        argumentHint = "Max wait in ms",
        options = listOf(CommandProperties.timeout.toSpec("Max wait in ms (default: the run's wait timeout)")),
        factory = { spec: ValueSpec ->
            HasTextCommand(spec.name, spec.kind, spec.lookup[CommandProperties.timeout] ?: spec.getLong(CommandProperties.timeout))
        },
        node = DsCall("waitForIdle", options = indexOptions(CommandProperties.timeout)),
        aliasMap = mapOf("waitUntilIdle" to "waitForIdle"),
    ),
    createSpec(
        command = "waitForValue", category = "Wait",
        summary = "Wait until a Request key from Profiles has the value you expect",
        totalExample = "waitForValue(@orderStatus, equals = \"Shipped\")\n" +
            "waitForValue(@trackingUrl, contains = \"/track/\", timeout = 90s)",
        argumentHint = "Request key, e.g. @orderStatus",
        options = listOf(
            CommandProperties.key.toSpec("Request key to read again, as @key", isArgument = true),
            CommandProperties.equals.toSpec("Wait until the value is exactly this"),
            CommandProperties.contains.toSpec("Wait until the value contains this"),
            CommandProperties.timeout.toSpec("Max wait in ms", defaultValue = "60000"),
            CommandProperties.interval.toSpec("Time between reads in ms", defaultValue = "3000"),
        ),
        keys = listOf(keysOf(CommandProperties.equals, CommandProperties.contains)),
        factory = ::parseWaitForValue,
        node = DsCall(
            "waitForValue",
            SelectorRole.VALUE,
            key = CommandProperties.key,
            options = indexOptions(CommandProperties.equals, CommandProperties.contains, CommandProperties.timeout, CommandProperties.interval),
        ),
    ),
)
