package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowParseException
import java.util.Locale

/**
 * Lowers a parsed [Statement] list into engine commands: the main flow plus
 * the `onComplete` and `onError` hook lists.
 *
 * @property lineMapper maps a statement's line to the step id stored on its
 *   command.
 */
class FlowLowering(
    allowParams: Boolean,
    val lineMapper: (Int) -> Int = { it },
    private val skipPredicate: (Statement.Command) -> Boolean = { false },
) {
    // Declared before the two helpers, so it is already set when they receive `this`.
    internal val context: ParamResolver = ParamResolver(allowParams)
    private val elementLowering: StepCompiler = StepCompiler(this)
    private val fallbackLowering: E2eCommandBuilder = E2eCommandBuilder(this)

    /** Numbers the registered read commands across the whole flow. */
    private var nameCounter: Int = 0

    /** Lowers a whole flow. A top-level command named by a lifecycle alias
     *  (`onComplete { … }`) fills that hook's list; every other statement
     *  goes to the main list. */
    fun lowerFlow(statements: List<Statement>): DsLoweredFlow {
        val main = DsCommandLog { "cmd-$it" }
        // Each hook list numbers its commands separately, e.g. `hook-onFlowError-1`.
        val hooks = Keywords.aliases.values.associateWith { hookKind ->
            DsCommandLog { "hook-$hookKind-$it" }
        }
        for (statement in statements) {
            val command = statement as? Statement.Command
            val alias = command?.let { aliasFor(it) }
            if (command != null && alias != null) {
                val block = command.block
                    ?: fail(command.line, "${alias.first} needs a { … } block")
                val step = hooks.getValue(alias.second)
                // Nested statements are lowered as ordinary statements, so an alias inside a hook
                // block is rejected by checkTopLevelCommand.
                for (nested in block) lowerStatement(nested, step)
            } else {
                lowerStatement(statement, main)
            }
        }
        return DsLoweredFlow(
            commands = main.commands,
            onComplete = hooks.getValue("onFlowComplete").commands,
            onError = hooks.getValue("onFlowError").commands,
        )
    }

    /** A top-level `name { … }` where the name is a lifecycle alias. */
    private fun aliasFor(command: Statement.Command): Pair<String, String>? {
        // Only an unchained call or a bare keyword counts as an alias, so `onComplete().x()` is
        // lowered as an ordinary statement.
        val name = ((command.call as? CallExpr.Call)?.takeIf { it.receiver == null }?.name
            ?: (command.call as? CallExpr.Keyword)?.name) ?: return null
        val kind = Keywords.aliases[name] ?: return null
        return name to kind
    }

    /** Lowers a nested statement list; its commands are named after
     *  [parent]. */
    fun lowerNested(statements: List<Statement>, parent: String): List<E2eCommand> {
        val log = DsCommandLog { "$parent-nested-$it" }
        for (statement in statements) lowerStatement(statement, log)
        return log.commands
    }

    fun lowerStatement(statement: Statement, log: DsCommandLog) {
        val rules = RuleEngine {
            // A call taken out of an expression becomes a read command of
            // its own, named by the shared counter.
            register(it, log, statement.line, stepName(statement))
        }
        when (statement) {
            is Statement.If -> {
                elementLowering.compileStep(
                    statement.copy(condition = rules.rewriteTree(statement.condition)),
                    log,
                )
            }
            is Statement.Assign -> lowerAssignment(
                statement.copy(value = rules.rewriteTree(statement.value)), log,
            )
            is Statement.Command -> {
                // Returning before normalizing means a skipped command registers no read commands
                // and consumes no counter numbers.
                if (skipPredicate(statement)) return
                // Calls pulled out of the expression are registered while rewriting. Their read
                // commands therefore land in the log ahead of the command that uses them.
                val normalized =
                    QrImageCalls.rewriteQrImages(rules.normalize(statement.call)) { call ->
                        register(call, log, statement.line, statement.raw)
                    }
                lowerTopLevelStep(statement.copy(call = normalized), log)
            }
        }
    }

    /** The statement's source text. */
    private fun stepName(statement: Statement): String = when (statement) {
        is Statement.Command -> statement.raw
        is Statement.If -> statement.raw
        is Statement.Assign -> statement.raw
    }

    /** A resolver whose calls register read commands in [log]. */
    internal fun newCallbackRef(log: DsCommandLog, line: Int, raw: String): CallbackRef =
        CallbackRef(context) { register(it, log, line, raw) }

    /** Adds a read command for [call] under a fresh numbered name and
     *  returns that name. */
    private fun register(call: CallExpr.Call, log: DsCommandLog, line: Int, raw: String): String {
        // Incremented before use, so the first read of a flow is named e.g. `dsRead1`. The counter
        // is shared across the main, hook and nested logs, so names never repeat within one flow.
        nameCounter++
        val name = "${readKindName(call)}$nameCounter"
        log.commands += lowerCommand(call, name, log.nextName(), line, raw)
        return name
    }

    /** `val x = …`: a value call becomes its read command; anything else is
     *  stored as a variable step. */
    private fun lowerAssignment(statement: Statement.Assign, log: DsCommandLog) {
        // Names of device checks are refused as variables before anything is lowered.
        if (statement.name in conditionKeywords) {
            fail(
                statement.line,
                "`${statement.name}` is a device check in an if: " +
                    "give the variable another name",
            )
        }
        val call = statement.value
        // A value call writes straight into the variable through its own read command. The name
        // pattern below applies only to the variable-step path.
        if (call is CallExpr.Call && isValueCall(call)) {
            log.commands += lowerCommand(
                call, statement.name, log.nextName(), statement.line, statement.raw,
            )
            return
        }
        if (!variableNamePattern.matches(statement.name)) {
            fail(
                statement.line,
                "'${statement.name}' is not a variable name " +
                    "(letters, digits, _ and .)",
            )
        }
        // Calls nested in the value are registered during resolve. Their read commands are
        // therefore added before this step, which takes its name after them.
        val value = newCallbackRef(log, statement.line, statement.raw).resolve(call)
        log.commands += FindAllCommand(
            commandId = log.nextName(),
            source = CommandSource(line = lineMapper(statement.line)),
            values = mapOf(statement.name to value),
        )
    }

    /** True when the call is read by a command of its own. */
    private fun isValueCall(call: CallExpr.Call): Boolean =
        isSpecialCall(call) || FileFunctions.isFileExists(call) || QrImageCalls.isQrImageCall(call)

    private fun isFileCommand(call: CallExpr.Call): Boolean =
        FileFunctions.isReadCall(call) || FileFunctions.isFileExists(call)

    /** The prefix of a registered read command's name. */
    private fun readKindName(call: CallExpr.Call): String = when {
        isFileCommand(call) -> "fileRead"
        DateOptions.isDateStep(call) -> "dateRead"
        QrImageCalls.isQrImageCall(call) -> "qrImage"
        else -> "dsRead"
    }

    /** Lowers a read call into the command that stores its value under
     *  [variableName]; [autoName] is the command's own name. */
    private fun lowerCommand(
        call: CallExpr.Call, variableName: String, autoName: String, line: Int, raw: String,
    ): E2eCommand {
        // Checked in this order: date, QR image, element read, then file read. A call matching
        // several takes the first branch.
        if (DateOptions.isDateStep(call)) {
            return buildCommand(
                autoName, line, raw, "dateValue",
                "",
                DateOptions.toStepArgs(call, variableName).wrapValues(),
            )
        }
        if (QrImageCalls.isQrImageCall(call)) {
            return buildCommand(
                autoName, line, raw, "qrImage",
                "",
                QrImageCalls.buildQrImageArgs(call, variableName).wrapValues(),
            )
        }
        if (!isFileCommand(call)) {
            return lowerElementCommand(call, variableName, autoName, line, raw)
        }
        val req = FileFunctions.buildFileRequest(call, variableName)
        return buildCommand(
            autoName, line, raw, req.first,
            "",
            req.second.wrapValues(),
        )
    }

    /** Lowers an element read to an `extractText` command that stores the
     *  value under [variableName]. Options outside the common ones are
     *  rejected. */
    private fun lowerElementCommand(
        call: CallExpr.Call,
        variableName: String,
        autoName: String,
        line: Int,
        raw: String,
    ): E2eCommand {
        // Exactly one positional argument is accepted. Zero or two or more fail with the same
        // message.
        val target = call.args.singleOrNull()
            ?: fail(call.line, "${call.name} takes an element, e.g. ${call.name}(id(\"total\"))")
        requireNotBlank(target, "The element of `${call.name}`")
        val props = toSelectorMap(target)
        props[CommandProperties.into.key] = ParsedValue.TextValue(variableName)
        props[CommandProperties.`as`.key] = ParsedValue.TextValue(
            // numberOf reads as a number, every other read as text.
            if (call.name == "numberOf") "number" else "text",
        )
        // Options are written after `into` and `readAs`, so an option with either key replaces
        // those values.
        for ((key, value) in call.namedArgs) {
            if (key !in SwipeUtils.names) {
                fail(
                    call.line,
                    "${call.name} has no option '$key'. " +
                        "Its options: ${SwipeUtils.names.joinToString()}",
                )
            }
            props[key] = toSelectorValue(value)
        }
        return buildCommand(
            autoName, line, raw, "extractText",
            "", props,
        )
    }

    /** Lowers one top-level step: flattens the call chain and dispatches. */
    private fun lowerTopLevelStep(command: Statement.Command, log: DsCommandLog) {
        val (base, chain) = splitChain(command.call)
        val (resolved, resolvedChain) = ExprResolver.resolveCall(base, chain)
        val normalized = ArgumentResolver.normalize(resolved)
        val (effectiveCall, effectiveChain) = normalized to resolvedChain
        val name = effectiveCall.name
        // File functions are dispatched before the `.type` check, so their chains never reach
        // lowerTypeCommand.
        if (name in FileFunctions.fileFunctionNames) {
            lowerChangeFile(command, effectiveCall, effectiveChain, log)
            return
        }
        // `.type(text)` = tap the chain's own element, then typeText there.
        if (effectiveChain.lastOrNull()?.name == "type" && command.block == null) {
            lowerTypeCommand(command, effectiveCall, effectiveChain, log)
            return
        }
        // `meta` produces no command but still passes the file and type dispatch above.
        if (name == "meta") return
        checkTopLevelCommand(command, name, effectiveChain)
        // The two builders first; the command registry handles the rest.
        val direct = elementLowering.compileCall(command, effectiveCall, log.nextName())
            ?: fallbackLowering.build(command, effectiveCall, log)
        if (direct != null) {
            log.commands += direct
        } else {
            val handler = RegistryTables.handlers[name] ?: failUnknownCommand(command.line, name)
            val args = buildArguments(effectiveCall, handler, effectiveChain)
            log.commands += buildCommand(
                log.nextName(), command.line, command.raw,
                handler.name, elementArgument(effectiveCall, handler, effectiveChain), args,
            )
        }
    }

    /** Rejects a lifecycle alias below the top level, a block on a command
     *  that takes none, and a chain on a command that takes no element. */
    private fun checkTopLevelCommand(
        command: Statement.Command, name: String, effectiveChain: List<CallExpr.Call>,
    ) {
        if (name in Keywords.aliases) {
            fail(command.line, "onComplete and onError go at the top level of a flow")
        }
        // Only core keywords accept a block. Every other command with a block fails even if it is
        // otherwise valid.
        if (command.block != null && name !in Keywords.INSTANCE.coreKeywords) {
            fail(command.line, "$name doesn't take a { … } block")
        }
        if (effectiveChain.isNotEmpty()) {
            val handler = RegistryTables.handlers[name]
            // An unregistered name with a chain fails here, with the chain message, before the
            // unknown-command error is reached.
            if (handler?.kind !in elementKinds) {
                fail(
                    command.line,
                    "$name doesn't take .${effectiveChain.first().name}(…): " +
                        "put the element in its options",
                )
            }
        }
    }

    /** File functions lower to one `changeFile` command. */
    private fun lowerChangeFile(
        command: Statement.Command,
        effectiveCall: CallExpr.Call,
        effectiveChain: List<CallExpr.Call>,
        log: DsCommandLog,
    ) {
        if (command.block != null) {
            fail(command.line, "${effectiveCall.name} doesn't take a { … } block")
        }
        val props = FileFunctions.buildFileCall(effectiveCall, effectiveChain)
        log.commands += buildCommand(
            log.nextName(), command.line, command.raw,
            "changeFile", "",
            props.wrapValues(),
        )
    }

    /** `tap(…).type(…)` lowers to two steps: the tap with the rest of the
     *  chain, then the typing on its own. */
    private fun lowerTypeCommand(
        command: Statement.Command, base: CallExpr.Call,
        chain: List<CallExpr.Call>, log: DsCommandLog,
    ) {
        if (base.name != "tap") {
            fail(command.line, ".type(…) follows a tap: tap(\"Field\").type(\"text\")")
        }
        val typeCall = chain.last()
        if (typeCall.namedArgs.any { it.first == CommandProperties.into.key }) {
            fail(command.line, ".type(…) types into the tapped element: leave out into")
        }
        val tapChain = chain.dropLast(1)
        lowerTopLevelStep(command.copy(call = attachChain(base, tapChain)), log)
        // Clearing parent lowers the typing as a standalone command. It follows the tap, and the
        // tap's chain no longer ends in `type`, so the recursion cannot loop.
        lowerTopLevelStep(command.copy(call = typeCall.copy(receiver = null)), log)
    }

    /** The command's plain argument: a quoted element text, or a value. */
    private fun elementArgument(
        call: CallExpr.Call, handler: ParsedOption, chain: List<CallExpr.Call>,
    ): String {
        val first = call.args.firstOrNull() ?: return ""
        return if (handler.kind in elementKinds) {
            // Matches elementArguments, which returns no selector in exactly this case: an
            // unchained text literal travels only as the quoted argument.
            if (chain.isEmpty() && isTextLike(first)) quote(valueText(first)) else ""
        } else if (handler.kind == SelectorRole.VALUE && handler.value == null) {
            // A value command without a valueKey carries its value as the argument. With a
            // valueKey, positionalArguments puts it in the map instead.
            textValue(first, handler.repeatable)
        } else {
            ""
        }
    }

    /** Positional arguments first, then the named options under the keys the
     *  command expects. */
    private fun buildArguments(
        call: CallExpr.Call, handler: ParsedOption, chain: List<CallExpr.Call>,
    ): LinkedHashMap<String, ParsedValue> {
        val map = positionalArguments(call, handler, chain)
        for ((key, value) in call.namedArgs) {
            // Common options keep their own key. Any other option must be mapped by the handler or
            // the command fails.
            val target = if (key in SwipeUtils.names) {
                key
            } else {
                handler.params[key] ?: failUnknownOption(call, key, handler)
            }
            // Choice options are checked first, so a choice option whose target is `upperCased` is
            // validated as a choice, not uppercased.
            map[target] = when {
                key in handler.optionNames -> selectElement(value, key, pointAllowed = true)
                target == CommandProperties.direction.key -> ParsedValue.TextValue(textValue(value, true))
                value is CallExpr.Call && value.name == "args" -> argsOption(call, key, value)
                else -> toSelectorValue(value)
            }
        }
        return map
    }

    private fun positionalArguments(
        call: CallExpr.Call, handler: ParsedOption, chain: List<CallExpr.Call>,
    ): LinkedHashMap<String, ParsedValue> {
        val map = LinkedHashMap<String, ParsedValue>()
        val args = call.args
        // Two arguments when a second key exists, none for NONE, otherwise one. A second key takes
        // precedence even over NONE.
        val maxArgs = if (handler.defaultValue != null) 2 else if (handler.kind == SelectorRole.NONE) 0 else 1
        if (args.size > maxArgs) {
            fail(call.line, "${call.name} takes ${describeArgCount(maxArgs)}")
        }
        val first = args.firstOrNull()
        when (handler.kind) {
            SelectorRole.SELECTOR, SelectorRole.TARGET -> {
                map.putAll(elementArguments(call, handler, first, chain))
                handler.defaultValue?.let { key ->
                    args.getOrNull(1)?.let { second ->
                        map[key] = toSelectorValue(second)
                    }
                }
            }
            SelectorRole.VALUE -> if (first != null && handler.value != null) {
                map[handler.value] = if (handler.isNamedValueOption) {
                    selectElement(first, handler.value, pointAllowed = true)
                } else {
                    ParsedValue.TextValue(textValue(first, handler.repeatable))
                }
            }
            SelectorRole.NONE -> {}
        }
        return map
    }

    /** The selector of an element command; a plain text element without a
     *  chain travels as the command's argument instead. */
    private fun elementArguments(
        call: CallExpr.Call, handler: ParsedOption, first: CallExpr?, chain: List<CallExpr.Call>,
    ): Map<String, ParsedValue> {
        // An element may be omitted only when the command allows it and there is no chain to
        // attach.
        if (first == null && handler.optional && chain.isEmpty()) {
            return emptyMap()
        }
        if (first == null) {
            fail(call.line, "${call.name} needs an element, e.g. ${call.name}(\"Login\")")
        }
        requireNotBlank(first, "The element of `${call.name}`")
        if (chain.isEmpty() && isTextLike(first)) {
            return emptyMap()
        }
        val map = toSelectorMap(attachChain(first, chain))
        // The point check applies only to SELECTOR commands. TARGET commands may take a point.
        if (handler.kind == SelectorRole.SELECTOR && "point" in map) {
            fail(call.line, "${call.name} takes an element, not a point")
        }
        return map
    }

    private fun textValue(value: CallExpr, upperCase: Boolean): String {
        val text = valueText(value)
        // Locale.ROOT keeps the result independent of the device locale, e.g. no Turkish
        // dotted/dotless i mapping.
        return if (upperCase) text.uppercase(Locale.ROOT) else text
    }

    /** Builds one engine command; when the arguments are rejected, the
     *  other parameter form is tried before giving up. */
    fun buildCommand(
        id: String,
        line: Int,
        raw: String,
        command: String,
        argument: String,
        args: Map<String, ParsedValue>,
    ): E2eCommand {
        fun parse(values: Map<String, ParsedValue>): E2eCommand =
            CommandParserRegistry.parseCommand(
                ValueSpec(id, buildConfig(line, values), command, argument, values, raw, values.keys),
            )
        try {
            return try {
                parse(args)
            } catch (e: IllegalArgumentException) {
                // When the first form is rejected, the other parameter form gets one try. If
                // neither form differs from the given arguments, the original exception is
                // rethrown.
                retryWithParams(command, args, ::parse) ?: throw e
            }
        } catch (e: FlowParseException) {
            // Covers the retries too: any parse error leaving here carries the statement's line.
            throw e.extend(line)
        } catch (e: IllegalArgumentException) {
            fail(line, e.message.orEmpty())
        }
    }

    private fun retryWithParams(
        command: String,
        args: Map<String, ParsedValue>,
        build: (Map<String, ParsedValue>) -> E2eCommand,
    ): E2eCommand? {
        val withParams = context.bindParams(command, args)
        // The variant is tried only if it actually differs, and its rejection is swallowed so that
        // the form without params still gets a chance.
        if (withParams != args) {
            try {
                return build(withParams)
            } catch (e: IllegalArgumentException) {
                // the other form below may still parse
            }
        }
        val withoutParams = context.filterParams(command, args)
        // Returns null only when the form without params equals the input. Otherwise that build's
        // own exception propagates instead of the original one.
        return if (withoutParams == args) null else build(withoutParams)
    }

    /** The step settings every command carries. */
    fun buildConfig(line: Int, args: Map<String, ParsedValue>): CommandSource {
        val stepId = lineMapper(line)
        // Non-numeric text gives null, and negatives are clamped: `"-3"` → 0, `"abc"` → null.
        val retries = (args[CommandProperties.retryOnFail.key] as? ParsedValue.TextValue)
            ?.value?.toIntOrNull()?.coerceAtLeast(0)
        val optional = args[CommandProperties.optional.key] as? ParsedValue.TextValue
        return CommandSource(
            line = stepId,
            retries = retries,
            optional = optional?.value.equals("true", ignoreCase = true),
        )
    }

    /** `args(name = value, …)` as a name → text map. */
    fun argsValue(value: CallExpr, transform: (String) -> String = { it }): ParsedValue.ArgsValue {
        val call = value as? CallExpr.Call
        // Accepted only when the `args` call has named options and no positional arguments.
        if (call != null && call.name == "args" && call.args.isEmpty()) {
            return ParsedValue.ArgsValue(
                call.namedArgs.associate { (name, option) -> name to transform(valueText(option)) },
            )
        }
        fail(value.line, "expected args(name = value, …)")
    }

    /** An `args(…)` option; its values must be plain numbers. */
    private fun argsOption(
        call: CallExpr.Call, key: String, argsCall: CallExpr.Call,
    ): ParsedValue.ArgsValue {
        // Looks through a unary operand so that e.g. `-5s` is caught as well as `5s`.
        val unitValue = argsCall.namedArgs.firstOrNull { (_, option) ->
            val inner = (option as? CallExpr.Unary)?.operand ?: option
            inner is CallExpr.Duration || inner is CallExpr.Percent
        }
        if (unitValue != null) {
            val (name, option) = unitValue
            fail(
                option.line,
                "${call.name}().$key($name = …) takes a plain number: $name = 1, " +
                    "not a duration or a percent",
            )
        }
        return argsValue(argsCall)
    }

    private fun failUnknownOption(call: CallExpr.Call, key: String, handler: ParsedOption): Nothing {
        // Lists every option the command accepts: its own, the handler's and the common ones.
        val options = (ArgumentResolver.namesFor(call.name) + handler.params.keys + SwipeUtils.names)
            .joinToString()
        fail(call.line, "${call.name} has no option '$key'. Its options: $options")
    }

    companion object {

        /**
         * Reads and lowers a flow's [source]. Function calls left in it are expanded first, and
         * the line markers they leave map each command, and each error, back to the source line.
         * Outside [strict] mode `@` params are accepted where a value is checked, as in the editor.
         * [variables] are not read here: `${…}` in a command is filled in when the flow runs.
         */
        fun lower(source: String, variables: Map<String, String>, strict: Boolean): DsLoweredFlow {
            val expanded = UnitExpander(FunctionTable.empty, null).expand(source)
            val tokenizer = DsTokenizer(expanded)
            val lineMapper = CallChainParser.parse(expanded, tokenizer.getComments())?.indexMap ?: { it }
            val flow = try {
                FlowLowering(allowParams = !strict, lineMapper).lowerFlow(tokenizer.statements())
            } catch (e: FlowParseException) {
                throw e.line?.let { e.extend(lineMapper(it)) } ?: e
            }
            ScreenshotLowering.checkUniqueNames(flow)
            return flow
        }

        /**
         * Starts with a letter or `_`, after which letters, digits, `_` and `.` are allowed, e.g.
         * `a.b_1`.
         */
        private val variableNamePattern = Regex("[A-Za-z_][A-Za-z0-9_.]*")

        /** Command kinds that take an element and a `.method(…)` chain. */
        private val elementKinds = setOf(SelectorRole.SELECTOR, SelectorRole.TARGET)

        private fun describeArgCount(count: Int): String = when (count) {
            0 -> "no unnamed argument"
            1 -> "one unnamed argument; name the others, e.g. timeout = 10s"
            else -> "$count unnamed arguments"
        }

        private fun quote(text: String): String = "\"$text\""

        /** Flattens a builder chain (deepest call first, outermost last). */
        fun splitChain(expr: CallExpr): Pair<CallExpr.Call, List<CallExpr.Call>> {
            val chain = mutableListOf<CallExpr.Call>()
            var node: CallExpr = expr
            // A call whose parent is null ends the walk and becomes the base.
            while (node is CallExpr.Call && node.receiver != null) {
                chain += node
                node = node.receiver
            }
            // A keyword base becomes a call with no arguments and no options, keeping its line.
            val base = when (node) {
                is CallExpr.Call -> node
                // a bare keyword with a chain is still a command
                is CallExpr.Keyword -> CallExpr.Call(node.name, emptyList(), emptyList(), node.line)
                else -> fail(expr.line, "expected a command, e.g. tap(\"Login\")")
            }
            // The walk collects the outermost call first. Reversing it gives e.g. `tap(x).a().b()`
            // → base `tap(x)`, chain `[a, b]`.
            return base to chain.reversed()
        }

        /** Re-attaches a chain (outermost last) to a resolved base. */
        fun attachChain(base: CallExpr, chain: List<CallExpr.Call>): CallExpr =
            chain.fold<CallExpr.Call, CallExpr>(base) { acc, c -> c.copy(receiver = acc) }

        /** A command name the registry doesn't know: a keyword that gives a
         *  value, a renamed command, or an unknown one. */
        fun failUnknownCommand(line: Int, name: String): Nothing {
            // Date keywords are checked first, then renamed commands, and only then the generic
            // unknown-command error.
            if (name in DateOptions.dateKeywords) {
                fail(line, "$name gives a value: write val x = $name()")
            }
            RegistryTables.aliasLookup[name]?.let { canonical ->
                fail(line, "`$name` is now `$canonical`")
            }
            fail(line, "unknown command `$name`")
        }
    }

}
