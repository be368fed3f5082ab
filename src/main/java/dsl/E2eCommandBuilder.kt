/*
 * Turns one parsed command call into an engine command, picking a builder by the call's name.
 * Toggle commands, `type`, `assertThat` and `assertScreenshot` each have their own path; every
 * other name goes through buildOptions, and only names it recognises yield a command. Each builder
 * checks positional and named arguments, stops through fail with a usage message tied to the
 * source line, renames aliased options to engine names, and gathers options into insertion-ordered
 * maps. Built commands take their name from log.nextName() and are assembled by the shared
 * FlowLowering.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Builds engine commands from parsed command calls.
 */
internal class E2eCommandBuilder(private val valueResolver: FlowLowering) {

    /** The command for [command], or null when [def] names no known command. */
    fun build(command: Statement.Command, def: CallExpr.Call, log: DsCommandLog): E2eCommand? {
        val line = command.line
        val rawSource = command.raw
        // The cases are tried in order, so a name listed in argAliases is always built as a
        // toggle, even if a later case also matches it. When buildOptions returns null, no name is
        // drawn from the log and build returns null.
        return when {
            def.name in RegistryTables.argAliases -> buildToggle(def, log, line, rawSource)
            def.name == "type" -> buildType(def, log, line, rawSource)
            def.name == "assertThat" -> buildAssertThat(def, log, line, rawSource)
            def.name == "assertScreenshot" -> ScreenshotLowering.lowerScreenshot(def, log.nextName()) { resolveScreenshot(line, it) }
            else -> buildOptions(def, line)?.let { options ->
                valueResolver.buildCommand(log.nextName(), line, rawSource, resolveTarget(def), "", options)
            }
        }
    }

    /**
     * A toggle command: the one argument is `true` or `false`, which picks one of the two
     * command names it stands for.
     */
    private fun buildToggle(def: CallExpr.Call, log: DsCommandLog, line: Int, rawSource: String): E2eCommand {
        // getValue cannot miss here, because build reaches this method only after checking that
        // the name is in argAliases.
        val (yesCommand, noCommand) = RegistryTables.argAliases.getValue(def.name)
        // value is null unless there is exactly one positional argument, so zero or two arguments
        // end in the failure below.
        val value = def.args.singleOrNull()?.let(::valueText)
        // The match is made on the text returned by replaceParam, not on the raw argument text.
        val checked = value?.let { valueResolver.context.replaceParam(it, "true") }
        val command = when (checked) {
            "true" -> yesCommand
            "false" -> noCommand
            else -> fail(line, "${def.name} takes true or false")
        }
        // The second value is always empty. Named options are limited to the common names, and a
        // misspelt one fails.
        return valueResolver.buildCommand(log.nextName(), line, rawSource, command, "", checkOptions(def, SwipeUtils.names).wrapValues())
    }

    private fun buildType(def: CallExpr.Call, log: DsCommandLog, line: Int, rawSource: String): E2eCommand {
        // Exactly one positional argument is required; the target field comes only from the named
        // `into`.
        val textArg = def.args.singleOrNull() ?: fail(line, "type takes the text to type, e.g. type(\"hello\", into = \"Email\")")
        // A bare nested call that names a command of its own runs that command instead of typing text.
        (textArg as? CallExpr.Call)
            ?.takeIf { it.receiver == null && it.name in cropOptions }
            ?.let { crop ->
                val unknown = def.namedArgs.map { it.first }.filter { it !in SwipeUtils.names }
                // The nested form accepts only the common options. For example, type(x(), into =
                // "Email") fails here on `into` when x is in cropOptions.
                if (unknown.isNotEmpty()) fail(line, "type(${crop.name}()) takes no ${unknown.joinToString()}: tap the field first")
                // The nested call's own argument is optional; with none, the command value is the
                // empty string.
                val cropValue = crop.args.singleOrNull()?.let(::valueText).orEmpty()
                return valueResolver.buildCommand(
                    log.nextName(), line, rawSource, cropOptions.getValue(crop.name), cropValue, checkOptions(def, SwipeUtils.names).wrapValues(),
                )
            }
        // getValue throws if this command has no entry in nestedNames.
        val aliases = fillOptionAliases(def)
        // The text is put in first, so it leads the ordered field map.
        val fields = linkedMapOf<String, ParsedValue>(CommandProperties.text.key to toSelectorValue(textArg))
        for ((name, arg) in def.namedArgs) {
            when {
                // `into` names the field to type into.
                name == CommandProperties.into.key -> fields.putAll(resolveInto(arg))
                // The common options pass through under their own name.
                name in SwipeUtils.names -> fields[name] = toSelectorValue(arg)
                // An alias is stored under its engine name, not under the name the script used.
                name in aliases -> fields[aliases.getValue(name)] = toSelectorValue(arg)
                else -> failUnknownOption(def, name)
            }
        }
        return valueResolver.buildCommand(log.nextName(), line, rawSource, resolveTarget(def), "", fields)
    }

    private fun buildAssertThat(def: CallExpr.Call, log: DsCommandLog, line: Int, rawSource: String): E2eCommand {
        val condition = def.args.singleOrNull() ?: fail(line, "assertThat takes a comparison, e.g. assertThat(total == 10)")
        // The comparison is converted into a token through a callback reference tied to this log,
        // line and source.
        val expr = valueResolver.newCallbackRef(log, line, rawSource).toToken(condition)
        // Besides the common options, only `tolerance` is accepted.
        val options = checkOptions(def, SwipeUtils.names + CommandProperties.tolerance.key)
        // An IllegalArgumentException from parseTolerance is turned into a failure that carries
        // the line.
        val allowedDelta = try {
            parseTolerance(options[CommandProperties.tolerance.key]?.let { valueResolver.context.replaceParam(it, "0") })
        } catch (e: IllegalArgumentException) {
            fail(line, e.message ?: "")
        }
        // The tolerance value also stays in the options passed to buildConfig.
        return AssertThatCommand(log.nextName(), valueResolver.buildConfig(line, options.wrapValues()), expr, allowedDelta)
    }

    /** assertThat's tolerance: a number of 0 or more, or null when none is given. */
    private fun parseTolerance(text: String?): Double? = text?.let {
        // For example, "0.01" gives 0.01, while "-1" and "abc" both throw. A null text gives null
        // without any check.
        it.toDoubleOrNull()?.takeIf { delta -> delta >= 0 }
            ?: throw IllegalArgumentException("tolerance takes a number of 0 or more, e.g. tolerance = 0.01 (got: $it)")
    }

    private fun resolveScreenshot(line: Int, options: Map<String, String>): CommandSource {
        return valueResolver.buildConfig(line, options.wrapValues())
    }

    private fun buildOptions(def: CallExpr.Call, line: Int): Map<String, ParsedValue>? = when (def.name) {
        "setPermissions" -> {
            // Permissions come only from named arguments, and their order is kept.
            val permissions = linkedMapOf<String, String>()
            for ((name, arg) in def.namedArgs) {
                permissions[name] = valueText(arg)
            }
            // This is a short-circuit check: fail runs only when there are positional arguments.
            def.args.isEmpty() || fail(line, "setPermissions takes names: setPermissions(camera = true)")
            permissions.wrapValues()
        }
        "launchApp" -> buildLaunchAppOptions(def)
        "screenshot" -> buildScreenshotOptions(def)
        "setLocation" -> {
            // Exactly two positional arguments are required. Any named ones must be common options
            // and are merged after the coordinates.
            val (latitude, longitude) = requireTwoValues(def, "setLocation(41.7151, 44.8271)")
            (mapOf(
                CommandProperties.latitude.key to valueText(latitude),
                CommandProperties.longitude.key to valueText(longitude),
            ) + checkOptions(def, SwipeUtils.names)).wrapValues()
        }
        "setSystemProperty" -> {
            // The first argument's text becomes the map key and the second its value.
            val (key, value) = requireTwoValues(def, "setSystemProperty(\"name\", \"value\")")
            (mapOf(valueText(key) to valueText(value)) + checkOptions(def, SwipeUtils.names)).wrapValues()
        }
        "appAction" -> def.buildAppActionArgs().wrapValues()
        else -> null
    }

    private fun buildLaunchAppOptions(def: CallExpr.Call): Map<String, ParsedValue> {
        val aliases: Map<String, String> = fillOptionAliases(def)
        val options = LinkedHashMap<String, ParsedValue>()
        // A single positional app id is stored under launchApp's documented option key. With two
        // or more, nothing is stored and the next line fails.
        def.args.singleOrNull()?.let { options[RegistryTables.docOptions.getValue(def.name).key] = toSelectorValue(it) }
        def.args.size <= 1 || fail(def.line, "launchApp takes one app id; name the other options")
        for ((name, arg) in def.namedArgs) {
            val parsed = when {
                // Permissions are read through argsValue, with replaceParam given "allowed" as its
                // second argument.
                name == CommandProperties.permissions.key -> valueResolver.argsValue(arg) { valueResolver.context.replaceParam(it, "allowed") }
                // Arguments and environment are validated by resolveLaunchArg before conversion.
                name == CommandProperties.arguments.key || name == CommandProperties.environment.key -> resolveLaunchArg(name, arg)
                name == CommandProperties.flags.key -> resolveFlags(def, arg)
                name in aliases || name in SwipeUtils.names -> toSelectorValue(arg)
                else -> failUnknownOption(def, name, aliases.keys)
            }
            // Aliased names are stored under their engine name; the other names keep their own.
            options[aliases[name] ?: name] = parsed
        }
        return options
    }

    private fun buildScreenshotOptions(def: CallExpr.Call): Map<String, ParsedValue> {
        val aliases: Map<String, String> = fillOptionAliases(def)
        val options = LinkedHashMap<String, ParsedValue>()
        def.args.singleOrNull()?.let { options[CommandProperties.name.key] = toSelectorValue(it) }
        // As with launchApp, more than one positional argument fails.
        def.args.size <= 1 || fail(def.line, "screenshot takes a name and crop = …")
        for ((name, arg) in def.namedArgs) {
            if (name == CommandProperties.crop.key) {
                val crop = toSelectorMap(arg)
                for ((option, paramOption) in crop.entries) {
                    // Each crop entry is renamed through ParamCatalog.cropMap, and an entry it
                    // lacks fails.
                    val mapped = ParamCatalog.cropMap[option] ?: fail(def.line, usage)
                    options[mapped] = paramOption
                }
                // The `continue` skips the check below, which would otherwise reject `crop` as
                // unknown.
                continue
            }
            when {
                name in SwipeUtils.names -> options[name] = toSelectorValue(arg)
                name in aliases -> options[aliases.getValue(name)] = toSelectorValue(arg)
                else -> failUnknownOption(def, name)
            }
        }
        return options
    }

    private fun resolveInto(arg: CallExpr): Map<String, ParsedValue> {
        requireNotBlank(arg, "`into`")
        val selector = toSelectorMap(arg)
        // A text entry in the selector is moved to the label key.
        selector.remove(CommandProperties.text.key)?.let { selector[CommandProperties.label.key] = it }
        // A point selector is rejected, because typing needs a field.
        CommandProperties.point.key !in selector || fail(arg.line, "type into = … takes a field, not a point")
        return selector
    }

    private fun requireTwoValues(def: CallExpr.Call, usage: String): Pair<CallExpr, CallExpr> {
        // Exactly two arguments are required; the usage string is appended to the failure message.
        def.args.size == 2 || fail(def.line, "${def.name} takes two values: $usage")
        return def.args[0] to def.args[1]
    }

    /** The command's named options, accepted by name: a misspelling fails instead of vanishing. */
    private fun checkOptions(def: CallExpr.Call, names: Set<String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for ((name, arg) in def.namedArgs) {
            // For example, a named `speed` on a command whose names lack it fails and lists the
            // allowed names. Values are kept as plain text.
            name in names || fail(def.line, "${def.name} has no option '$name'. Its options: ${names.joinToString()}")
            out[name] = valueText(arg)
        }
        return out
    }

    /** launchApp's `arguments` / `environment`: named values, none blank and none a bare word. */
    private fun resolveLaunchArg(name: String, arg: CallExpr): ParsedValue {
        // When the argument is not a call, the list is empty, both checks pass, and argsValue
        // receives the argument unchanged.
        val options = ((arg as? CallExpr.Call)?.namedArgs ?: emptyList())
        options.firstOrNull { (_, value) -> valueText(value).isBlank() }
            ?.let { (option, _) -> fail(arg.line, "launchApp $name: $option has no value") }
        // A bare word as a value would reach the runner as the word itself, not as its variable.
        options.firstOrNull { (_, value) -> value is CallExpr.Keyword && value.name != "true" && value.name != "false" }
            ?.let { (option, value) ->
                val source = (value as CallExpr.Keyword).name
                // Only the keywords true and false pass; any other bare keyword stops here.
                fail(arg.line, "launchApp $name: $option = $source would send the word $source; write \"\${$source}\" for a variable, or quote the text")
            }
        return valueResolver.argsValue(arg)
    }

    /** `flags`: a list of non-blank texts. */
    private fun resolveFlags(def: CallExpr.Call, arg: CallExpr): ParsedValue.ItemsValue {
        // A value that is not a list literal fails.
        val list = arg as? CallExpr.ListStep ?: fail(def.line, "flags takes a list: flags = [\"word\", …]")
        // An item must be a string literal or an identifier.
        list.items.any { it !is CallExpr.StringLiteral && it !is CallExpr.Identifier } &&
            fail(def.line, "launchApp flags: each flag is a text, e.g. \"word\"")
        list.items.any { valueText(it).isBlank() } &&
            fail(def.line, "launchApp flags: a flag is blank")
        // The items keep their order and are converted to text.
        return ParsedValue.ItemsValue(list.items.map { valueText(it) })
    }

    /** The engine command name for [def]. */
    private fun resolveTarget(def: CallExpr.Call): String {
        // The first listed engine name is used. getValue throws for a name with no entry.
        return RegistryTables.listAliases.getValue(def.name).first()
    }

    /** This command's option aliases, mapped to their engine names. */
    private fun fillOptionAliases(def: CallExpr.Call): Map<String, String> {
        return RegistryTables.nestedNames.getValue(def.name)
    }

    /**
     * By default, the message lists the registered argument names, then the alias names, then the
     * common options.
     */
    private fun failUnknownOption(
        def: CallExpr.Call,
        name: String,
        options: Collection<String> = ArgumentResolver.namesFor(def.name) + fillOptionAliases(def).keys + SwipeUtils.names,
    ): Nothing {
        fail(def.line, "${def.name} has no option '$name'. Its options: ${options.joinToString()}")
    }

    /** appAction's options: the action's name, its `args`, and the common options. */
    private fun CallExpr.Call.buildAppActionArgs(): Map<String, String> {
        // Exactly one positional argument is required: the action's name.
        val actionName = args.singleOrNull() ?: fail(line, "appAction takes the action's name, e.g. appAction(\"seedUser\")")
        val aliases: Map<String, String> = fillOptionAliases(this)
        val out = linkedMapOf<String, String>()
        // The action name goes in first, under the name key.
        out[CommandProperties.name.key] = valueText(actionName)
        for ((name, arg) in namedArgs) {
            if (name == "args") {
                // The entries of `args` are merged into the same flat map as the options, which is
                // why buildArgsMap refuses names the command already uses.
                out.putAll(buildArgsMap(arg))
                continue
            }
            when {
                name in SwipeUtils.names -> out[name] = valueText(arg)
                name in aliases -> out[aliases.getValue(name)] = valueText(arg)
                else -> failUnknownOption(this, name)
            }
        }
        return out
    }

    /** `args(name = value, …)`: extra arguments, none of which may reuse one of the command's own option names. */
    private fun CallExpr.Call.buildArgsMap(arg: CallExpr): Map<String, String> {
        // The reserved names come from SwipeUtils.withKnownNames for the engine command name.
        val taken = SwipeUtils.withKnownNames(resolveTarget(this))
        // The value must itself be a call named `args`; any other form fails.
        val view = (arg as? CallExpr.Call)?.takeIf { it.name == "args" } ?: fail(line, "expected args(name = value, …)")
        val args = linkedMapOf<String, String>()
        for ((name, value) in view.namedArgs) {
            // A reserved name stops the build instead of overwriting one of the command's own
            // options.
            name !in taken || fail(line, "args can't set '$name': it names one of ${this.name}'s own options")
            args[name] = valueText(value)
        }
        return args
    }
}
