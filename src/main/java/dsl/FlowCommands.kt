package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Flow-control and block commands: shell, import, setLanguage, dismissInterruptingDialogs, log,
 * if, retry, forEach and runIf. One data entry per command.
 */

private val ifDoc = CommandDoc(
    "if",
    summary = "a condition: platform == ios, visible(\"text\"), notVisible(\"text\"), " +
        "permission(camera) == allowed, comparisons, && ||",
    options = emptyList(),
    snippet = """
        if (platform == ios && visible("Allow")) {
            tap("Allow")
        } else if (visible("OK")) {
            tap("OK")
        } else {
            log("No dialog")
        }
        if (visible(id("promo"), timeout = 2s)) {
            tap(id("promo_close"))
        }
    """.trimIndent(),
    detail = "Run a block when a condition holds; visible(any selector, timeout = …) " +
        "works as the whole condition, without else",
)

private val basicCommands: List<CommandSpec> = run {
    val shellOptions = listOf(CommandProperties.command.toParam("Command line", required = true))
    val shellCall = DsCall(name = "shell", role = SelectorRole.VALUE, value = CommandProperties.command)
    val shellSpec = SpecFactory.createSpec(
        kind = "shell", group = "Flow Control",
        description = "Run an adb shell (Android) or allowed simctl (iOS simulator) command on the run's device",
        example = "shell(\"settings get system screen_brightness\")",
        valueHint = "The command", options = shellOptions, ds = shellCall,
        parse = { spec -> parseShell(spec) },
    )

    val useCall = DsCall(
        name = "use", role = SelectorRole.VALUE,
        grammar = "profile",
    )
    val importSpec = SpecFactory.createSpec(
        kind = "import", group = "Flow Control",
        description = "From this line on, bare @key reads this param profile, also in the later " +
            "steps and scenarios of the run; another use(...) switches profiles. " +
            "@profile.<profile>.<key> reads one key of any profile",
        example = "use(@profile.staging)",
        valueHint = "@profile.<profile>", ds = useCall,
        parse = { spec -> parseImport(spec) },
        dsAliases = mapOf("import" to "use"),
    )

    val languageOptions = listOf(
        CommandProperties.app.toParam("Translation app name, id or prefix; omit for every app", required = false),
        CommandProperties.language.toParam("Language name or code (e.g. Spanish, es)", required = true),
    )
    // The language is the positional value and app is only accepted as a named option, as in
    // setLanguage("es", app = "Shop").
    val setLanguageCall = DsCall(name = "setLanguage", role = SelectorRole.VALUE, value = CommandProperties.language, namedOptions = RegistryTables.indexOptions(CommandProperties.app))
    val setLanguageSpec = SpecFactory.createSpec(
        kind = "setLanguage", group = "Flow Control",
        description = "Resolve @prefix.key translations in another language for the rest of the " +
            "run, including later units and scenarios. Only Dev Scenario's lookup changes, not " +
            "the device or app language",
        example = "setLanguage(\"Spanish\")\n" +
            "setLanguage(\"es\", app = \"Shop\")",
        valueHint = "Language name or code", options = languageOptions,
        ds = setLanguageCall,
        parse = { spec -> parseSetLanguage(spec) },
    )

    val dismissOptions = listOf(
        CommandProperties.enabled.toParam(
            "true closes an intercepting dialog and taps again, false fails the tap", required = true),
    )
    val dismissCall = DsCall(name = "dismissInterruptingDialogs", role = SelectorRole.VALUE, value = CommandProperties.enabled)
    val dismissSpec = SpecFactory.createSpec(
        kind = "dismissInterruptingDialogs", group = "Flow Control",
        description = "From this line on (true) or off (false): a tap that a dialog or sheet " +
            "intercepts closes it (Back on Android, the in-app SDK's dismiss on iOS) and taps " +
            "again. Off: the tap fails. Off by default; carries into later units of the run. " +
            "Assertions never close anything. Android and iOS in-app SDK drivers only",
        example = "dismissInterruptingDialogs(true)",
        valueHint = "true or false", options = dismissOptions,
        ds = dismissCall,
        parse = ::parseDismissInterruptingDialogs,
    )

    val logOptions = listOf(CommandProperties.message.toParam("Message", required = true))
    val logCall = DsCall(name = "log", role = SelectorRole.VALUE, value = CommandProperties.message)
    val logSpec = SpecFactory.createSpec(
        kind = "log", group = "Flow Control",
        description = "Write a message to the run log",
        example = "log(\"About to submit\")",
        valueHint = "The message", options = logOptions,
        ds = logCall,
        parse = { spec -> parseLog(spec) },
    )

    listOf(shellSpec, importSpec, setLanguageSpec, dismissSpec, logSpec)
}

private val blockCommands: List<CommandSpec> = run {
    val ifSpec = SpecFactory.createSpec(
        kind = "if", group = "Flow Control",
        description = "Run the indented commands when a condition holds (`if (cond):`), else the " +
            "`else:` branch; conditions: platform, visible, permissions, or comparisons of " +
            "variables (`BALANCE < 100`)",
        example = "if (platform == ios) {\n    tap(\"Allow\")\n} else {\n    tap(\"OK\")\n}",
        doc = ifDoc,
    )

    val retryOptions = listOf(
        CommandProperties.times.toParam("Max attempts", required = false, defaultValue = "3"),
        CommandProperties.commands.toParam("Commands to run, one per line, indented under `commands:`", required = true),
    )
    val retryBlock = DsBlock("retry")
    val retryDocs = listOf(
        SpecFactory.option(CommandProperties.times, "whole number", "Max attempts", "3"),
        SpecFactory.option(CommandProperties.optional, "true or false", "A failure is a warning; the flow continues"),
    )
    val retryDoc = CommandDoc(
        "retry",
        summary = null, options = retryDocs,
        snippet = "retry(times = 3) {\n    tap(\"Refresh\")\n    assertVisible(\"Status: Shipped\")\n}",
    )
    val retrySpec = SpecFactory.createSpec(
        kind = "retry", group = "Flow Control",
        description = "Run commands again until they pass",
        example = "retry {\n    tap(\"Submit\")\n}",
        options = retryOptions,
        ds = retryBlock,
        doc = retryDoc,
        parse = { spec -> parseRetry(spec) },
    )

    val forEachOptions = ParamCatalog.elementParams + listOf(
        CommandProperties.commands.toParam("Commands to run for each element, indented under `commands:`; \${item.text} is its text", required = true),
    )
    val forEachBlock = DsBlock("forEach")
    val forEachDoc = CommandDoc(
        "forEach",
        summary = "element", options = emptyList(),
        snippet = "forEach(regex(\"^Order #.*\")) {\n    tap(\"\${item.text}\")\n    back\n}",
    )
    val forEachSpec = SpecFactory.createSpec(
        kind = "forEach", group = "Flow Control",
        description = "Run commands once for each element a selector matches",
        example = "forEach(regex(\"Item.*\")) {\n    log(\"\${item.text}\")\n}",
        options = forEachOptions,
        ds = forEachBlock,
        doc = forEachDoc,
        parse = { spec -> parseForEach(spec) },
    )

    val runIfOptions = listOf(
        CommandProperties.visibleMatch.toParam("Run if this element is on screen: its text, or a nested selector", required = false),
        CommandProperties.notVisible.toParam("Run if this element is not on screen: its text, or a nested selector", required = false),
        CommandProperties.platform.toParam("Run only on this platform", required = false, enumValues = ParamCatalog.platforms),
        CommandProperties.timeout.toParam("Max wait in ms for visible / notVisible to hold. Without it, or 0, one immediate check", required = false),
        CommandProperties.commands.toParam("Commands to run, one per line, indented under `commands:`", required = true),
    )
    // visibleMatch and notVisible are passed to the spec as a single key group, not as two
    // separate rule keys.
    val runIfKeys = listOf(SpecFactory.keysOf(CommandProperties.visibleMatch, CommandProperties.notVisible))
    // runIf has no block of its own in the DSL. It is written with the `if` call, and the alias
    // below maps the name runIf onto it, so both forms reach parseRunIf.
    val runIfBlock = DsLowered("if")
    val runIfAliases = mapOf("runIf" to "if")
    val runIfSpec = SpecFactory.createSpec(
        kind = "runIf", group = "Flow Control",
        description = "Run commands only when a condition holds. visible / notVisible is checked once, right away, unless `timeout` is set",
        example = "if (visible(\"Welcome\")) {\n    tap(\"Continue\")\n}",
        options = runIfOptions, ruleKeys = runIfKeys, ds = runIfBlock, dsAliases = runIfAliases,
        parse = { spec -> parseRunIf(spec) },
    )

    listOf(ifSpec, retrySpec, forEachSpec, runIfSpec)
}

/**
 * Basic commands come before block commands, and this order is the order of the exported list.
 */
internal val commands: List<CommandSpec> = basicCommands + blockCommands

// --- parsers ---

private fun ValueSpec.parseTimeout(): Long? {
    // A missing timeout, or one that is blank after quotes are stripped, returns null, which the
    // runIf option text describes as one immediate check. Quotes are removed before parsing, so
    // "\"1500\"" gives 1500.
    val raw = lookup.readText(CommandProperties.timeout)?.let { TextUtils.stripQuotes(it).nonBlankOrNull() } ?: return null
    // Zero is accepted and negatives are rejected. A value like "-5" or "1.5s" fails the parse
    // with a message naming the command, rather than silently dropping the wait.
    val ms = raw.toLongOrNull()?.takeIf { it >= 0 }
        ?: throw IllegalArgumentException("$displayName timeout must be a whole number of milliseconds (got: $raw)")
    return ms
}

private fun parseShell(spec: ValueSpec): E2eCommand = ShellCommand(
    name = spec.name,
    label = spec.label,
    command = TextUtils.stripQuotes(spec.lookup.read(CommandProperties.command) ?: spec.rawValue),
)

private fun parseImport(spec: ValueSpec): E2eCommand = ImportFlowCommand(
    name = spec.name,
    label = spec.label,
    profileName = ProfileStore.resolveProfile(spec.rawValue) ?: TextUtils.stripQuotes(spec.rawValue),
)

private fun parseSetLanguage(spec: ValueSpec): E2eCommand {
    val lookup = spec.lookup
    // The named language option takes precedence over the positional value, so
    // setLanguage(language = "es") and setLanguage("es") give the same result.
    val language = TextUtils.stripQuotes(lookup.read(CommandProperties.language) ?: spec.rawValue)
    return SetLanguageCommand(
        name = spec.name,
        label = spec.label,
        language = language,
        app = lookup.read(CommandProperties.app)?.let { TextUtils.stripQuotes(it) }?.nonBlankOrNull(),
    )
}

private fun parseLog(spec: ValueSpec): E2eCommand = LogCommand(
    name = spec.name,
    label = spec.label,
    message = TextUtils.stripQuotes(spec.lookup.read(CommandProperties.message) ?: spec.rawValue),
)

private fun parseRetry(spec: ValueSpec): E2eCommand = AnimationCommand(
    name = spec.name,
    label = spec.label,
    times = spec.lookup.read(CommandProperties.times) ?: spec.defaultValue(CommandProperties.times) ?: 3,
)

private fun parseForEach(spec: ValueSpec): E2eCommand = ForEachCommand(
    name = spec.name,
    label = spec.label,
    element = DeviceParser.parseDevice(spec.rawValue, spec.lookup),
)

private fun parseRunIf(spec: ValueSpec): E2eCommand {
    val lookup = spec.lookup
    return ConditionNode(
        name = spec.name,
        label = spec.label,
        elseMatch = lookup.read(CommandProperties.visibleMatch),
        elseNotVisible = lookup.read(CommandProperties.notVisible),
        platform = lookup.read(CommandProperties.platform)?.let { TextUtils.stripQuotes(it) }?.nonBlankOrNull(),
        timeoutMs = spec.parseTimeout(),
    )
}
