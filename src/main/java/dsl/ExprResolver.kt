package dsl

/**
 * Expands the pending `.option` calls of a documented command into the
 * command's own options.
 *
 * Each `.option` call is matched by name to a [ChainSetting]. Its argument is
 * then checked against that setting's [ChainSetting.ArgShape]:
 * - a bare flag records `true`;
 * - a setting may be set only once per command;
 * - sub-options named by the setting become options of the command itself.
 */
object ExprResolver {

    /** Command name -> the settings that its `.option` calls may name. */
    private val commandOptions: Map<String, List<ChainSetting>> = mapOf(
        "launchApp" to AppCommandDocs.commands,
        "clock" to ClockCommandDocs.commands,
        "cameraPose" to PoseCommands.settings,
    )

    /** Extra checks run on a command and its pending options before they are expanded. */
    private val orderCheckers: Map<String, (DsExpr.Call, List<DsExpr.Call>) -> Unit> = mapOf(
        "cameraPose" to PoseCommands::checkOrder,
    )

    /** The documented settings for [command], or null if it has no `.option` calls. */
    fun optionsFor(command: String): List<ChainSetting>? = commandOptions[command]

    /**
     * When [call] is a documented command and has `.option` calls pending,
     * expands them into the call. Any other call passes through untouched.
     */
    fun resolveCall(call: DsExpr.Call, pending: List<DsExpr.Call>): Pair<DsExpr.Call, List<DsExpr.Call>> {
        val contract = optionsFor(call.name)
        return if (contract != null && pending.isNotEmpty()) {
            // Every pending call is merged into the command, so none is left pending.
            expand(call, contract, pending) to emptyList()
        } else {
            call to pending
        }
    }

    private fun expand(call: DsExpr.Call, contract: List<ChainSetting>, pending: List<DsExpr.Call>): DsExpr.Call {
        // Runs on the raw pending calls, in their written order, before any is matched or merged.
        orderCheckers[call.name]?.invoke(call, pending)
        // Starts from the options already on the call, so a key given there and again through
        // `.option` is reported as set twice.
        val assigned = call.options.toMutableList()
        for (alternative in pending) {
            val setting = contract.firstOrNull { it.name == alternative.name }
                ?: dslError(
                    alternative.position,
                    "${call.name} has no option '${alternative.name}'. Its options: " +
                        contract.joinToString { it.name },
                )
            // Compared by slot key, not by name, so two settings sharing a key also clash.
            if (assigned.any { it.first == setting.slot.key }) {
                dslError(alternative.position, "${call.name} sets ${setting.name} twice")
            }

            // Sub-options named by the setting are taken over as options of
            // the command itself; the rest stay with the option's argument.
            val (aliasCalls, leaves) =
                alternative.options.partition { it.first in setting.optionNames }
            for ((key, value) in aliasCalls) {
                // Taken-over keys clash with the command's own options and with keys set by
                // earlier `.option` calls.
                if (assigned.any { it.first == key }) {
                    dslError(alternative.position, "${call.name} sets $key twice")
                }
                assigned.add(key to value)
            }

            // Taken-over sub-options are removed so the argument check does not reject them.
            val leaf = alternative.copy(options = leaves)
            val parsed = parseArgument(setting, leaf)
            assigned.add(setting.slot.key to parsed)
        }
        return call.copy(options = assigned)
    }

    /** One option's argument: a bare flag, a single value, a list or a set of names. */
    private fun parseArgument(setting: ChainSetting, leaf: DsExpr.Call): DsExpr = when (setting.shape) {
        ChainSetting.ArgShape.BOOLEAN,
        ChainSetting.ArgShape.NONE -> {
            // A bare BOOLEAN records `true`; given an argument, it takes one value like TEXT.
            if (leaf.arguments.isEmpty() && leaf.options.isEmpty()) {
                DsExpr.Keyword("true", leaf.position)
            } else {
                if (setting.shape == ChainSetting.ArgShape.NONE) {
                    dslError(leaf.position, ".${setting.name} takes nothing: .${setting.name}()")
                }
                parseSingleValue(setting, leaf)
            }
        }

        ChainSetting.ArgShape.LIST -> {
            val usage = ".${setting.name} takes a list: .${setting.name}(${setting.example}) " +
                "or .${setting.name}([${setting.example}])"
            if (leaf.options.isNotEmpty() || leaf.arguments.isEmpty()) dslError(leaf.position, usage)
            // `.x(a, b)` and `.x([a, b])` both give a two-element list; a single list argument is
            // used as is.
            val argument = leaf.arguments.singleOrNull() as? DsExpr.ListStep
                ?: DsExpr.ListStep(leaf.arguments, leaf.position)
            // Rejects an empty list literal such as `.x([])`.
            if (argument.args.isEmpty()) dslError(leaf.position, usage)
            argument
        }

        ChainSetting.ArgShape.PERMISSIONS,
        ChainSetting.ArgShape.EXTRAS,
        ChainSetting.ArgShape.NAMED_NUMBERS -> {
            if (leaf.arguments.isNotEmpty()) {
                dslError(leaf.position, ".${setting.name} takes names: .${setting.name}(${setting.example})")
            }
            // The names travel as options of an `args` call with no arguments.
            DsExpr.Call("args", emptyList(), leaf.options, leaf.position)
        }

        ChainSetting.ArgShape.APP_ID,
        ChainSetting.ArgShape.DURATION,
        ChainSetting.ArgShape.TEXT -> parseSingleValue(setting, leaf)
    }

    /** A single value: one argument and no sub-options. */
    private fun parseSingleValue(setting: ChainSetting, leaf: DsExpr.Call): DsExpr {
        // Null for zero arguments or for more than one.
        val argument = leaf.arguments.singleOrNull()
        if (argument != null && leaf.options.isEmpty()) {
            return argument
        }
        dslError(leaf.position, ".${setting.name} takes one value: .${setting.name}(${setting.example})")
    }
}
