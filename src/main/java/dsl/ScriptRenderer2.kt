package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlin.reflect.KClass

/**
 * Renders a command list to DS source. Block commands open braces, flat commands take one line each, and
 * whatever cannot be rendered becomes a TODO(ds) line. Comments keyed by source line are written before
 * the first command past that line; the remaining ones go at the end.
 *
 * Options (optional, retryOnFail) are appended as named arguments to rendered calls; for if blocks,
 * conditions and find-all commands they are noted in a TODO(ds) line instead.
 */
class ScriptRenderer2(private val comments: Map<Int, String> = emptyMap()) {

    private val out = StringBuilder()
    private var pendingComments = linkedMapOf<Int, String>()

    fun render(
        commands: List<E2eCommand>,
        onComplete: List<E2eCommand> = emptyList(),
        onError: List<E2eCommand> = emptyList(),
    ): String {
        // Rebuilt on every call so an instance can render again; sorting by key makes flushed
        // comments come out in source-line order.
        out.clear(); pendingComments = comments.entries.sortedBy { it.key }.associateTo(LinkedHashMap<Int, String>()) { it.key to it.value }
        commands.forEach { renderCommand(it, 0) }
        renderBlock("onComplete", onComplete)
        renderBlock("onError", onError)
        // Comments past the last command's line land here at indent 0, after the onComplete and
        // onError blocks.
        pendingComments.values.forEach { appendLine(0, "// $it") }
        return out.toString()
    }

    private fun renderCommand(command: E2eCommand, indent: Int) {
        // Commands without a source line flush nothing, so their comments wait for a later command
        // or the end.
        command.source.line?.let { flushCommentsBefore(it, indent) }
        val opts = command.optionArgs()
        when (command) {
            is RetryCommand -> {
                // A count of 3 is passed as null; any other count is passed as text.
                val times = command.times.takeIf { it != 3 }
                renderLabeledBlock(indent, CallFormatter.formatCall("retry",
                    listOf("times" to times?.toString()) + opts), command.commands)
            }
            is ForEachCommand -> renderLabeledBlock(indent,
                CallFormatter.formatCall("forEach", listOf(null to DsFormatter.selectorValue(command.selector)) + opts),
                command.commands)
            is ConditionNode -> ConditionFormatter.describeCondition(command)?.let {
                renderLabeledBlock(indent, "if ($it)", command.commands)
            } ?: renderTodo(indent, command)
            is IfBlock -> renderIfChain(command, indent, "if")
            else -> ScriptRenderer.renderCommand(command)?.forEach { appendLine(indent, it.applyOptions(opts, command)) }
                ?: renderTodo(indent, command)
        }
        // These types get no inline options, so the options are noted on a line after the rendered
        // block.
        if (opts.isNotEmpty() && command::class in typesWithoutInlineOptions) {
            appendLine(indent, "// TODO(ds): optional / retryOnFail of the ${command.commandType} above")
        }
    }

    private fun renderIfChain(block: IfBlock, indent: Int, head: String) {
        appendLine(indent, "$head (${ConditionFormatter.describeStep(block)}) {")
        block.thenCommands.forEach { renderCommand(it, indent + 1) }
        val elseIf = block.elseCommands.singleOrNull() as? IfBlock
        when {
            // A lone IfBlock in the else branch becomes `} else if` and closes its own braces; its
            // options are noted after the whole chain.
            elseIf != null -> { renderIfChain(elseIf, indent, "} else if"); if (elseIf.optionArgs().isNotEmpty()) appendLine(indent, "// TODO(ds): optional / retryOnFail of the else if above") }
            block.elseCommands.isNotEmpty() -> { appendLine(indent, "} else {"); block.elseCommands.forEach { renderCommand(it, indent + 1) }; appendLine(indent, "}") }
            else -> appendLine(indent, "}")
        }
    }

    private fun renderBlock(name: String, commands: List<E2eCommand>) {
        if (commands.isEmpty()) return
        appendLine(0, "$name {")
        commands.forEach { renderCommand(it, 1) }
        appendLine(0, "}")
    }

    private fun renderLabeledBlock(indent: Int, header: String, commands: List<E2eCommand>) {
        appendLine(indent, "$header {")
        commands.forEach { renderCommand(it, indent + 1) }
        appendLine(indent, "}")
    }

    private fun renderTodo(indent: Int, command: E2eCommand) {
        appendLine(indent, "// TODO(ds): ${command.commandType}")
    }

    private fun flushCommentsBefore(line: Int, indent: Int) {
        // Strictly earlier lines only. For comments at lines 2 and 5, a command at line 5 flushes
        // only line 2. The filter builds a copy first, so removing keys while looping is fine.
        pendingComments.keys.filter { it < line }.forEach { appendLine(indent, "// ${pendingComments.remove(it)}") }
    }

    private fun appendLine(indent: Int, text: String) { out.append("    ".repeat(indent)).append(text).append('\n') }

    private fun E2eCommand.optionArgs(): List<Pair<String, String>> = buildList {
        if (source.optional) add("optional" to "true")
        source.retries?.let { add("retryOnFail" to it.toString()) }
    }

    /**
     * Appends pre-formatted named options to a rendered step line, handling both the bare `tap(...)` form
     * and the capture `val x = find(...)` form.
     */
    private fun String.applyOptions(opts: List<Pair<String, String>>, command: E2eCommand): String {
        if (opts.isEmpty() || command is FindAllCommand) return this
        val appendix = opts.joinToString { (name, value) -> "$name = $value" }
        // Splits at the first "= ". For "val x = find(a)", the prefix is "val x = " and the
        // expression is "find(a)".
        val (prefix, expr) = if (startsWith("val ")) substringBefore("= ") + "= " to removePrefix(substringBefore("= ") + "= ") else "" to this
        val open = expr.indexOf('(')
        // A step with no parentheses gets a new argument list, e.g. "back" becomes "back(optional
        // = true)".
        if (open < 0) return "$prefix$expr($appendix)"
        val close = findClosingParen(expr, open)
        val existing = expr.substring(open + 1, close)
        // For example, tap("a") becomes tap("a", optional = true), and tap() becomes tap(optional
        // = true).
        val merged = if (existing.isBlank()) appendix else "$existing, $appendix"
        return prefix + expr.substring(0, open + 1) + merged + expr.substring(close)
    }

    /** Index of the parenthesis closing the one at [open], ignoring quoted text; the last index if none. */
    private fun findClosingParen(s: String, open: Int): Int {
        var depth = 0; var inString = false; var i = open
        while (i < s.length) {
            val c = s[i]
            // A backslash inside quotes skips the next character, so \" does not end the string.
            // The first '(' seen is the one at open, so depth becomes 1.
            when { inString && c == '\\' -> i++; c == '"' -> inString = !inString; !inString && c == '(' -> depth++
                   !inString && c == ')' && --depth == 0 -> return i }
            i++
        }
        return s.lastIndex
    }

    private companion object {
        /** Commands whose options are not rendered inline and get a TODO(ds) line instead. */
        val typesWithoutInlineOptions: Set<KClass<out E2eCommand>> =
            setOf(IfBlock::class, ConditionNode::class, FindAllCommand::class)
    }
}
