package dsl

/**
 * Expands the pending `.option` calls of a documented command into the
 * command's own options.
 *
 * Each `.option` call is matched by name to a [DsChainSetting]. Its argument is
 * then checked against that setting's [DsChainSetting.ArgShape]:
 * - a bare flag records `true`;
 * - a setting may be set only once per command;
 * - sub-options named by the setting become options of the command itself.
 */
object ExprResolver {

    /** Command name -> the settings that its `.option` calls may name. */
    private val commandOptions: Map<String, List<DsChainSetting>> = mapOf(
        "launchApp" to AppCommandDocs.commands,
        "clock" to ClockCommandDocs.commands,
        "cameraPose" to PoseCommands.settings,
    )

    /** Extra checks run on a command and its pending options before they are expanded. */
    private val orderCheckers: Map<String, (CallExpr.Call, List<CallExpr.Call>) -> Unit> = mapOf(
        "cameraPose" to PoseCommands::validateCall,
    )

    /** The documented settings for [command], or null if it has no `.option` calls. */
    fun optionsFor(command: String): List<DsChainSetting>? = commandOptions[command]

    /**
     * When [call] is a documented command and has `.option` calls pending,
     * expands them into the call. Any other call passes through untouched.
     */
    fun resolveCall(call: CallExpr.Call, pending: List<CallExpr.Call>): Pair<CallExpr.Call, List<CallExpr.Call>> {
        val contract = optionsFor(call.name)
        return if (contract != null && pending.isNotEmpty()) {
            // Every pending call is merged into the command, so none is left pending.
            expand(call, contract, pending) to emptyList()
        } else {
            call to pending
        }
    }

    private fun expand(call: CallExpr.Call, contract: List<DsChainSetting>, pending: List<CallExpr.Call>): CallExpr.Call {
        // Runs on the raw pending calls, in their written order, before any is matched or merged.
        orderCheckers[call.name]?.invoke(call, pending)
        // Starts from the options already on the call, so a key given there and again through
        // `.option` is reported as set twice.
        val assigned = call.namedArgs.toMutableList()
        for (alternative in pending) {
            val setting = contract.firstOrNull { it.name == alternative.name }
                ?: fail(
                    alternative.line,
                    "${call.name} has no option '${alternative.name}'. Its options: " +
                        contract.joinToString { it.name },
                )
            // Compared by slot key, not by name, so two settings sharing a key also clash.
            if (assigned.any { it.first == setting.option.key }) {
                fail(alternative.line, "${call.name} sets ${setting.name} twice")
            }

            // Sub-options named by the setting are taken over as options of
            // the command itself; the rest stay with the option's argument.
            val (aliasCalls, leaves) =
                alternative.namedArgs.partition { it.first in setting.optionNames }
            for ((key, value) in aliasCalls) {
                // Taken-over keys clash with the command's own options and with keys set by
                // earlier `.option` calls.
                if (assigned.any { it.first == key }) {
                    fail(alternative.line, "${call.name} sets $key twice")
                }
                assigned.add(key to value)
            }

            // Taken-over sub-options are removed so the argument check does not reject them.
            val leaf = alternative.copy(namedArgs = leaves)
            val parsed = parseArgument(setting, leaf)
            assigned.add(setting.option.key to parsed)
        }
        return call.copy(namedArgs = assigned)
    }

    /** One option's argument: a bare flag, a single value, a list or a set of names. */
    private fun parseArgument(setting: DsChainSetting, leaf: CallExpr.Call): CallExpr = when (setting.shape) {
        DsChainSetting.ArgShape.BOOLEAN,
        DsChainSetting.ArgShape.NONE -> {
            // A bare BOOLEAN records `true`; given an argument, it takes one value like TEXT.
            if (leaf.args.isEmpty() && leaf.namedArgs.isEmpty()) {
                CallExpr.Keyword("true", leaf.line)
            } else {
                if (setting.shape == DsChainSetting.ArgShape.NONE) {
                    fail(leaf.line, ".${setting.name} takes nothing: .${setting.name}()")
                }
                parseSingleValue(setting, leaf)
            }
        }

        DsChainSetting.ArgShape.LIST -> {
            val usage = ".${setting.name} takes a list: .${setting.name}(${setting.example}) " +
                "or .${setting.name}([${setting.example}])"
            if (leaf.namedArgs.isNotEmpty() || leaf.args.isEmpty()) fail(leaf.line, usage)
            // `.x(a, b)` and `.x([a, b])` both give a two-element list; a single list argument is
            // used as is.
            val argument = leaf.args.singleOrNull() as? CallExpr.ListStep
                ?: CallExpr.ListStep(leaf.args, leaf.line)
            // Rejects an empty list literal such as `.x([])`.
            if (argument.items.isEmpty()) fail(leaf.line, usage)
            argument
        }

        DsChainSetting.ArgShape.PERMISSIONS,
        DsChainSetting.ArgShape.EXTRAS,
        DsChainSetting.ArgShape.NAMED_NUMBERS -> {
            if (leaf.args.isNotEmpty()) {
                fail(leaf.line, ".${setting.name} takes names: .${setting.name}(${setting.example})")
            }
            // The names travel as options of an `args` call with no arguments.
            CallExpr.Call("args", emptyList(), leaf.namedArgs, leaf.line)
        }

        DsChainSetting.ArgShape.APP_ID,
        DsChainSetting.ArgShape.DURATION,
        DsChainSetting.ArgShape.TEXT -> parseSingleValue(setting, leaf)
    }

    /** A single value: one argument and no sub-options. */
    private fun parseSingleValue(setting: DsChainSetting, leaf: CallExpr.Call): CallExpr {
        // Null for zero arguments or for more than one.
        val argument = leaf.args.singleOrNull()
        if (argument != null && leaf.namedArgs.isEmpty()) {
            return argument
        }
        fail(leaf.line, ".${setting.name} takes one value: .${setting.name}(${setting.example})")
    }
}
