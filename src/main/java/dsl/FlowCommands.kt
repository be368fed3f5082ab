/*
 * Registers the flow-control commands as CommandSpec entries, and holds the parsers that turn a
 * parsed ValueSpec into an E2eCommand. Each spec pairs a call shape (DsCall for single-value
 * commands, DsBlock for retry and forEach, DsLowered for runIf) with option specs, docs, aliases
 * and a parser function. The two private lists are built once and joined in FlowCommands.commands,
 * simple commands first and block commands after. Most parsers read a named key through
 * spec.lookup and fall back to the positional rawValue, stripping quotes so that quoted and bare
 * arguments give the same value.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Flow-control and block commands: shell, import, setLanguage, dismissInterruptingDialogs, log,
 * if, retry, forEach and runIf. One data entry per command.
 */

private val ifDoc = CommandDoc(
    "if",
    argumentHint = "a condition: platform == ios, visible(\"text\"), notVisible(\"text\"), " +
        "permission(camera) == allowed, comparisons, && ||",
    options = emptyList(),
    example = """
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
    description = "Run a block when a condition holds; visible(any selector, timeout = …) " +
        "works as the whole condition, without else",
)

/**
 * Built inside run so the per-command locals stay scoped to the list. It yields five specs in the
 * order shell, import, setLanguage, dismissInterruptingDialogs, log.
 */
private val basicCommands: List<CommandSpec> = run {
    val shellOptions = listOf(CommandProperties.command.toSpec("Command line", required = true))
    // The positional subject is bound to the command key, but parseShell still falls back to
    // rawValue when reading that key gives null.
    val shellCall = DsCall(name = "shell", subject = SelectorRole.VALUE, valueKey = CommandProperties.command)
    val shellSpec = SpecFactory.createSpec(
        name = "shell", category = "Flow Control",
        description = "Run an adb shell (Android) or allowed simctl (iOS simulator) command on the run's device",
        snippet = "shell(\"settings get system screen_brightness\")",
        scalarHint = "The command", params = shellOptions, call = shellCall,
        function = { spec -> parseShell(spec) },
    )

    // The call is named use rather than import and has no valueKey, so parseImport works from
    // rawValue alone; the aliases map on importSpec links the two names.
    val useCall = DsCall(
        name = "use", subject = SelectorRole.VALUE,
        subjectName = "profile",
    )
    val importSpec = SpecFactory.createSpec(
        name = "import", category = "Flow Control",
        description = "From this line on, bare @key reads this param profile, also in the later " +
            "steps and scenarios of the run; another use(...) switches profiles. " +
            "@profile.<profile>.<key> reads one key of any profile",
        snippet = "use(@profile.staging)",
        scalarHint = "@profile.<profile>", call = useCall,
        function = { spec -> parseImport(spec) },
        aliases = mapOf("import" to "use"),
    )

    val languageOptions = listOf(
        CommandProperties.app.toSpec("Translation app name, id or prefix; omit for every app", required = false),
        CommandProperties.language.toSpec("Language name or code (e.g. Spanish, es)", required = true),
    )
    // The language key takes the positional value, and app is passed as an extra option through
    // RegistryTables.indexOptions.
    val setLanguageCall = DsCall(name = "setLanguage", subject = SelectorRole.VALUE, valueKey = CommandProperties.language, options = RegistryTables.indexOptions(CommandProperties.app))
    val setLanguageSpec = SpecFactory.createSpec(
        name = "setLanguage", category = "Flow Control",
        description = "Resolve @prefix.key translations in another language for the rest of the " +
            "run, including later units and scenarios. Only Dev Scenario's lookup changes, not " +
            "the device or app language",
        snippet = "setLanguage(\"Spanish\")\n" +
            "setLanguage(\"es\", app = \"Shop\")",
        scalarHint = "Language name or code", params = languageOptions,
        call = setLanguageCall,
        function = { spec -> parseSetLanguage(spec) },
    )

    // Marked required; parseDismissInterruptingDialogs throws when the enabled value cannot be
    // read.
    val dismissOptions = listOf(
        CommandProperties.enabled.toSpec(
            "true closes an intercepting dialog and taps again, false fails the tap", required = true),
    )
    val dismissCall = DsCall(name = "dismissInterruptingDialogs", subject = SelectorRole.VALUE, valueKey = CommandProperties.enabled)
    val dismissSpec = SpecFactory.createSpec(
        name = "dismissInterruptingDialogs", category = "Flow Control",
        description = "From this line on (true) or off (false): a tap that a dialog or sheet " +
            "intercepts closes it (Back on Android, the in-app SDK's dismiss on iOS) and taps " +
            "again. Off: the tap fails. Off by default; carries into later units of the run. " +
            "Assertions never close anything. Android and iOS in-app SDK drivers only",
        snippet = "dismissInterruptingDialogs(true)",
        scalarHint = "true or false", params = dismissOptions,
        call = dismissCall,
        function = ::parseDismissInterruptingDialogs,
    )

    val logOptions = listOf(CommandProperties.message.toSpec("Message", required = true))
    val logCall = DsCall(name = "log", subject = SelectorRole.VALUE, valueKey = CommandProperties.message)
    val logSpec = SpecFactory.createSpec(
        name = "log", category = "Flow Control",
        description = "Write a message to the run log",
        snippet = "log(\"About to submit\")",
        scalarHint = "The message", params = logOptions,
        call = logCall,
        function = { spec -> parseLog(spec) },
    )

    listOf(shellSpec, importSpec, setLanguageSpec, dismissSpec, logSpec)
}

/**
 * Four specs for commands that carry a nested block: if, retry, forEach and runIf, in that order.
 */
private val blockCommands: List<CommandSpec> = run {
    // Unlike every other spec in this file, this one is given only its documentation (ifDoc), with
    // no params, call or parser function.
    val ifSpec = SpecFactory.createSpec(
        name = "if", category = "Flow Control",
        description = "Run the indented commands when a condition holds (`if (cond):`), else the " +
            "`else:` branch; conditions: platform, visible, permissions, or comparisons of " +
            "variables (`BALANCE < 100`)",
        snippet = "if (platform == ios) {\n    tap(\"Allow\")\n} else {\n    tap(\"OK\")\n}",
        doc = ifDoc,
    )

    // The default appears here as the string "3"; parseRetry also falls back to the literal 3 if
    // neither a value nor a spec default is found.
    val retryOptions = listOf(
        CommandProperties.times.toSpec("Max attempts", required = false, default = "3"),
        CommandProperties.commands.toSpec("Commands to run, one per line, indented under `commands:`", required = true),
    )
    val retryBlock = DsBlock("retry")
    val retryDocs = listOf(
        SpecFactory.optionDoc(CommandProperties.times, "whole number", "Max attempts", "3"),
        SpecFactory.optionDoc(CommandProperties.optional, "true or false", "A failure is a warning; the flow continues"),
    )
    val retryDoc = CommandDoc(
        "retry",
        argumentHint = null, options = retryDocs,
        example = "retry(times = 3) {\n    tap(\"Refresh\")\n    assertVisible(\"Status: Shipped\")\n}",
    )
    val retrySpec = SpecFactory.createSpec(
        name = "retry", category = "Flow Control",
        description = "Run commands again until they pass",
        snippet = "retry {\n    tap(\"Submit\")\n}",
        params = retryOptions,
        call = retryBlock,
        doc = retryDoc,
        function = { spec -> parseRetry(spec) },
    )

    // Appends the required commands option to the shared element parameters, so forEach accepts
    // the same selector options as other element commands.
    val forEachOptions = ParamCatalog.elementParams + listOf(
        CommandProperties.commands.toSpec("Commands to run for each element, indented under `commands:`; \${item.text} is its text", required = true),
    )
    val forEachBlock = DsBlock("forEach")
    val forEachDoc = CommandDoc(
        "forEach",
        argumentHint = "element", options = emptyList(),
        example = "forEach(regex(\"^Order #.*\")) {\n    tap(\"\${item.text}\")\n    back\n}",
    )
    val forEachSpec = SpecFactory.createSpec(
        name = "forEach", category = "Flow Control",
        description = "Run commands once for each element a selector matches",
        snippet = "forEach(regex(\"Item.*\")) {\n    log(\"\${item.text}\")\n}",
        params = forEachOptions,
        call = forEachBlock,
        doc = forEachDoc,
        function = { spec -> parseForEach(spec) },
    )

    val runIfOptions = listOf(
        CommandProperties.visibleMatch.toSpec("Run if this element is on screen: its text, or a nested selector", required = false),
        CommandProperties.notVisible.toSpec("Run if this element is not on screen: its text, or a nested selector", required = false),
        CommandProperties.platform.toSpec("Run only on this platform", required = false, enum = ParamCatalog.platforms),
        CommandProperties.timeout.toSpec("Max wait in ms for visible / notVisible to hold. Without it, or 0, one immediate check", required = false),
        CommandProperties.commands.toSpec("Commands to run, one per line, indented under `commands:`", required = true),
    )
    // visibleMatch and notVisible are passed as a single key group, not as two separate groups.
    val runIfKeys = listOf(SpecFactory.keysOf(CommandProperties.visibleMatch, CommandProperties.notVisible))
    // Lowered to if, and the alias map sends the name runIf to if as well.
    val runIfBlock = DsLowered("if")
    val runIfAliases = mapOf("runIf" to "if")
    val runIfSpec = SpecFactory.createSpec(
        name = "runIf", category = "Flow Control",
        description = "Run commands only when a condition holds. visible / notVisible is checked once, right away, unless `timeout` is set",
        snippet = "if (visible(\"Welcome\")) {\n    tap(\"Continue\")\n}",
        params = runIfOptions, groups = runIfKeys, call = runIfBlock, aliases = runIfAliases,
        function = { spec -> parseRunIf(spec) },
    )

    listOf(ifSpec, retrySpec, forEachSpec, runIfSpec)
}

object FlowCommands {
    /**
     * Concatenation keeps basicCommands ahead of blockCommands, so the order of the registered
     * list is fixed.
     */
    val commands: List<CommandSpec> = basicCommands + blockCommands
}

// --- parsers ---

private fun ValueSpec.parseTimeout(): Long? {
    // A missing key, or a value that is blank once quotes are stripped, returns null, which means
    // one immediate check. For example, "1500" gives 1500 and 0 is accepted, while "-5" or "2s"
    // throws with the spec label.
    val raw = lookup.readText(CommandProperties.timeout)?.let { TextUtils.stripQuotes(it).nonBlankOrNull() } ?: return null
    val ms = raw.toLongOrNull()?.takeIf { it >= 0 }
        ?: throw IllegalArgumentException("$label timeout must be a whole number of milliseconds (got: $raw)")
    return ms
}

/**
 * Reads the command key and falls back to rawValue if it is null; quotes are stripped in both
 * cases.
 */
private fun parseShell(spec: ValueSpec): E2eCommand = ShellCommand(
    commandId = spec.name,
    source = spec.kind,
    command = TextUtils.stripQuotes(spec.lookup.read(CommandProperties.command) ?: spec.rawValue),
)

/**
 * Tries ProfileStore.resolveProfile on the raw text first; if that returns null, the raw text with
 * quotes stripped is used as the profile name.
 */
private fun parseImport(spec: ValueSpec): E2eCommand = ImportFlowCommand(
    commandId = spec.name,
    source = spec.kind,
    profileName = ProfileStore.resolveProfile(spec.rawValue) ?: TextUtils.stripQuotes(spec.rawValue),
)

/**
 * Reads the language key and falls back to rawValue; quotes are stripped either way.
 */
private fun parseSetLanguage(spec: ValueSpec): E2eCommand {
    val lookup = spec.lookup
    val language = TextUtils.stripQuotes(lookup.read(CommandProperties.language) ?: spec.rawValue)
    // An app that is missing or blank after quote stripping becomes null, which the option doc
    // describes as applying to every app.
    return SetLanguageCommand(
        commandId = spec.name,
        source = spec.kind,
        language = language,
        app = lookup.read(CommandProperties.app)?.let { TextUtils.stripQuotes(it) }?.nonBlankOrNull(),
    )
}

/**
 * There is no fallback to rawValue: if the enabled key cannot be read, the parse fails instead of
 * choosing a default.
 */
private fun parseDismissInterruptingDialogs(spec: ValueSpec): E2eCommand = DismissDialogsCommand(
    commandId = spec.name,
    source = spec.kind,
    enabled = spec.lookup.read(CommandProperties.enabled)
        ?: throw IllegalArgumentException("dismissInterruptingDialogs takes true or false"),
)

private fun parseLog(spec: ValueSpec): E2eCommand = LogCommand(
    commandId = spec.name,
    source = spec.kind,
    message = TextUtils.stripQuotes(spec.lookup.read(CommandProperties.message) ?: spec.rawValue),
)

/**
 * Resolution order is the explicit times value, then the spec's declared default, then 3.
 */
private fun parseRetry(spec: ValueSpec): E2eCommand = RetryCommand(
    commandId = spec.name,
    source = spec.kind,
    times = spec.lookup.read(CommandProperties.times) ?: spec.defaultFor(CommandProperties.times) ?: 3,
)

/**
 * The selector comes from rawValue, and DeviceParser is also given the lookup so it can read
 * element options such as the shared element params.
 */
private fun parseForEach(spec: ValueSpec): E2eCommand = ForEachCommand(
    commandId = spec.name,
    source = spec.kind,
    selector = DeviceParser.parseDevice(spec.rawValue, spec.lookup),
)

/**
 * platform is quote-stripped and blank-checked, while visible and notVisible are passed as read.
 * Because parseTimeout can throw, a bad timeout fails the whole command before any ConditionNode
 * is built.
 */
private fun parseRunIf(spec: ValueSpec): E2eCommand {
    val lookup = spec.lookup
    return ConditionNode(
        commandId = spec.name,
        source = spec.kind,
        visible = lookup.read(CommandProperties.visibleMatch),
        notVisible = lookup.read(CommandProperties.notVisible),
        platform = lookup.read(CommandProperties.platform)?.let { TextUtils.stripQuotes(it) }?.nonBlankOrNull(),
        timeoutMs = spec.parseTimeout(),
    )
}
