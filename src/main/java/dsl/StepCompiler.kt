/*
 * compileCall handles only reserved words. It checks the named options, then builds a retry or
 * forEach command through the shared FlowLowering and fills its nested commands from the
 * statement's block. compileStep has two paths. A simple visible/notVisible call that has named
 * options or a non-plain element becomes a runIf ConditionNode. Every other condition becomes an
 * IfBlock with then and else branches. Each path takes its flow name from the DsCommandLog and
 * appends the result to the log.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Compiles the reserved words that carry a nested block (`retry`, `forEach`) and the
 * `if`/`else` step with its condition.
 */
internal class StepCompiler(private val runtime: FlowLowering) {

    fun compileCall(s: Statement.Command, call: CallExpr.Call, flow: String): E2eCommand? {
        // Null tells the caller this class does not handle the call.
        if (call.name !in RegistryTables.reservedWords) return null
        // getValue throws for a reserved word with no nestedNames entry, so every reserved word
        // needs one.
        val valid = RegistryTables.nestedNames.getValue(call.name).keys + SwipeUtils.names
        val unknown = call.namedArgs.firstOrNull { it.first !in valid }
        if (unknown != null) fail(
            call.line,
            "${call.name} has no option '${unknown.first}'. Its options: ${valid.joinToString()}",
        )
        return compileCommand(s, call, flow)
    }

    private fun compileCommand(s: Statement.Command, call: CallExpr.Call, flow: String): E2eCommand? {
        fun block() = requireBlock(s, call)
        return when (call.name) {
            "retry" -> {
                // The named times wins over the single positional argument, so retry(3) and
                // retry(times = 3) give the same map. With neither, the map stays empty.
                val times = (call.namedArgs.toMap()["times"] ?: call.args.singleOrNull())
                    ?.let { linkedMapOf(CommandProperties.times.key to valueText(it)) } ?: linkedMapOf()
                val command = runtime.buildCommand(
                    flow, s.line, s.raw, "retry", "", args = (times + collectOptions(call)).wrapValues(),
                )
                (command as RetryCommand).copy(commands = runtime.lowerNested(block(), flow))
            }

            "forEach" -> {
                val element = call.args.singleOrNull()
                    ?: fail(call.line, "forEach takes an element, e.g. forEach(id(\"row\")) { … }")
                // The option map is added after the selector map, so on a duplicate key the
                // option's value wins.
                requireNotBlank(element, "The element of `forEach`")
                val params = toSelectorMap(element) + collectOptions(call).wrapValues()
                val command = runtime.buildCommand(flow, s.line, s.raw, "forEach", "", args = params)
                (command as ForEachCommand).copy(commands = runtime.lowerNested(block(), flow))
            }

            else -> null
        }
    }

    fun compileStep(c: Statement.If, log: DsCommandLog) {
        // Only a blockless visible/notVisible call counts as simple. Any other condition, such as
        // an operator expression, takes the IfBlock path.
        val call = (c.condition as? CallExpr.Call)?.takeIf(::isSimpleCondition)
        if (call != null && needsRunIf(call)) {
            val params = buildRunIfOptions(call)
            // This check runs after buildRunIfOptions, so a missing or blank element is reported
            // before the else error.
            if (c.elseBody != null) fail(
                c.line,
                "an else branch needs a condition with a text, e.g. ${call.name}(\"OK\"), and no timeout",
            )
            val flow = log.nextName()
            val command = (runtime.buildCommand(flow, c.line, c.raw, "runIf", "", args = params) as ConditionNode)
                .copy(commands = runtime.lowerNested(c.body, flow))
            log.commands += command
            return
        }
        // This rejects a blank element in any simple call nested in the condition before the
        // condition is converted.
        validateElement(c.condition)
        val expression = runtime.newCallbackRef(log, c.line, c.raw).toCondition(c.condition)
        val n = log.nextName()
        // Leaves are checked after the expression is built. A visible or notVisible leaf needs
        // non-blank text. A platform leaf must name a known Platform or a parameter of the
        // context.
        collectLeaves(expression).forEach { leaf ->
            when (leaf.kind) {
                "visible", "notVisible" -> if (leaf.value.isBlank())
                    fail(c.line, "${leaf.kind} needs the text to look for")
                "platform" -> if (Platform.fromName(leaf.value) == null && !runtime.context.isParamName(leaf.value))
                    fail(c.line, "unknown platform '${leaf.value}'; use android or ios")
            }
        }
        log.commands += IfBlock(
            commandId = n,
            source = CommandSource(runtime.lineMapper(c.line)),
            description = describe(expression),
            condition = expression,
            thenCommands = runtime.lowerNested(c.body, n),
            elseCommands = c.elseBody?.let { runtime.lowerNested(it, "$n-else") }.orEmpty(),
        )
    }

    private fun isSimpleCondition(call: CallExpr.Call): Boolean =
        call.block == null && call.name in VisibilityValues.getValues()

    private fun requireBlock(s: Statement.Command, call: CallExpr.Call): List<Statement> =
        s.block ?: fail(call.line, "${call.name} needs a { … } block")

    private fun needsRunIf(call: CallExpr.Call): Boolean {
        val e = call.args.singleOrNull()
        // Any named option forces runIf. Otherwise runIf is needed when the single argument is not
        // a plain value, unless it is an identifier and the context allows parameters.
        return call.namedArgs.isNotEmpty()
            || (!isPlainValue(e) && (e !is CallExpr.Identifier || !runtime.context.allowParams))
    }

    private fun buildRunIfOptions(call: CallExpr.Call): Map<String, ParsedValue> {
        val element = call.args.singleOrNull()
            ?: fail(call.line, "${call.name} takes an element, e.g. ${call.name}(\"OK\")")
        requireNotBlank(element, "The element of `${call.name}`")
        runtime.context.walkExpr(element)
        val params = linkedMapOf<String, ParsedValue>()
        // The element is stored under the call's own name, e.g. the key visible for visible("OK").
        params[call.name] = selectElement(element, call.name)
        // timeout is the only accepted option and is stored under the shared timeout property key.
        // Any other named option fails.
        for ((k, v) in call.namedArgs) when (k) {
            "timeout" -> params[CommandProperties.timeout.key] = toSelectorValue(v)
            else -> fail(call.line, "${call.name} has no option '$k'. Its options: timeout")
        }
        return params
    }

    // The options named in SwipeUtils.names, each with its value as text.
    private fun collectOptions(call: CallExpr.Call): Map<String, String> =
        call.namedArgs.filter { it.first in SwipeUtils.names }
            .associate { it.first to valueText(it.second) }

    /**
     * This walks the whole tree through call arguments, both sides of operations and unary
     * operands. Every simple call found needs a non-blank first argument, and all other nodes are
     * left as they are.
     */
    private fun validateElement(expr: CallExpr) {
        when (expr) {
            is CallExpr.Call -> {
                if (isSimpleCondition(expr)) expr.args.firstOrNull()?.let { requireNotBlank(it, "The element of `${expr.name}`") }
                expr.args.forEach(::validateElement)
            }
            is CallExpr.Operation -> {
                validateElement(expr.left)
                validateElement(expr.right)
            }
            is CallExpr.Unary -> validateElement(expr.operand)
            else -> Unit
        }
    }

}
