/*
 * Turns parsed file(…) and read(…) calls into a command name or action plus a flat map of string
 * arguments. Expression uses go through buildFileRequest, which picks fileExists or readFile and
 * adds the into key. A file(…).<action>(…) step goes through buildFileCall, which adds the action
 * name under the change key, the action's named options and its text. Both rely on buildFileArgs
 * to read the one positional argument as a path or a regex(…) pattern. Any input that breaks these
 * rules stops in fail with the offending call's line.
 */
package dsl

internal object FileFunctions {
    val fileFunctionNames = setOf("read", "file")

    // file(…).exists() on a plain file(…) call.
    fun isFileExists(call: CallExpr.Call): Boolean =
        call.name == "exists" && (call.receiver as? CallExpr.Call)?.let { it.name == "file" && it.receiver == null } == true

    // A read(…) call without a receiver.
    fun isReadCall(call: CallExpr.Call): Boolean = call.name == "read" && call.receiver == null

    fun buildFileRequest(call: CallExpr.Call, into: String): Pair<String, Map<String, String>> {
        return if (isFileExists(call)) {
            // The cast holds because isFileExists has already checked that the receiver is a
            // file(…) call with no receiver of its own, so the arguments come from that inner
            // call, not from exists().
            val file = call.receiver as CallExpr.Call
            "fileExists" to buildFileArgs(file) + (CommandProperties.into.key to into)
        } else {
            "readFile" to buildFileArgs(call) + (CommandProperties.into.key to into)
        }
    }

    // Arguments of a file(…).<action>(…) step.
    fun buildFileCall(call: CallExpr.Call, nested: List<CallExpr.Call>): Map<String, String> {
        // A bare read(…) gives a value but performs no action, so as a step it is rejected before
        // the nested calls are looked at.
        if (call.name == "read") fail(
            call.line,
            "read(…) on its own checks nothing: use it in val x = …, assertThat(…) or if (…)",
        )
        val options = FileAction.all().joinToString { ".${it.name}(…)" }
        // Exactly one nested call is needed, so both no action and a chain such as
        // file("a").x().y() fail here.
        val wanted = nested.singleOrNull()
            ?: fail(call.line, "file(…) needs one of $options or .exists()")
        if (wanted.name == "exists") fail(
            call.line,
            "file(…).exists() on its own checks nothing: use it in val x = …, assertThat(…) or if (…)",
        )
        val handler = FileAction.byName(wanted.name)
            ?: fail(wanted.line, "file(…) has no .${wanted.name}(…). It has $options and .exists()")
        return buildFileArgs(call) +
            (CommandProperties.change.key to handler.name) +
            buildOptions(wanted) +
            buildTextOption(wanted, handler)
    }

    private fun buildTextOption(call: CallExpr.Call, handler: FileAction): Map<String, String> {
        val text = call.args.singleOrNull()
        return when {
            // An action that takes text but gets two arguments also reaches this branch, because
            // singleOrNull returns null for it as for none.
            handler.takesText && text == null -> fail(call.line, "." + call.name + " takes the text, e.g. ." + call.name + "(\"text\")")
            handler.takesText -> mapOf(CommandProperties.text.key to valueText(text!!))
            call.args.isEmpty() -> emptyMap()
            else -> fail(call.line, "." + call.name + "() takes no text")
        }
    }

    private fun buildOptions(call: CallExpr.Call): Map<String, String> {
        val options = mutableMapOf<String, String>()
        for ((name, value) in call.namedArgs) {
            // Named arguments on the action may only be among SwipeUtils.names, and each value is
            // stored as its value text.
            if (name !in SwipeUtils.names) fail(
                call.line,
                "." + call.name + " has no option '" + name + "'. Its options: " + SwipeUtils.names.joinToString(),
            )
            options[name] = valueText(value)
        }
        return options
    }

    private fun buildFileArgs(call: CallExpr.Call): Map<String, String> {
        val args = mutableMapOf<String, String>()
        val fileName = call.args.singleOrNull()
            ?: fail(call.line, call.name + " takes a file name or regex(\"…\"), e.g. " + call.name + "(\"log.txt\")")
        // When the name is itself a call, it must be regex(…) with no receiver and one argument,
        // and its pattern goes under the regex key. Any other value is stored as a path.
        if (fileName is CallExpr.Call) {
            val pattern = fileName.args.singleOrNull()
            if (fileName.name != "regex" || fileName.receiver != null || pattern == null) {
                fail(fileName.line, call.name + " takes a file name or regex(\"…\"), not " + fileName.name + "(…)")
            }
            args[CommandProperties.regex.key] = valueText(pattern)
        } else {
            args[CommandProperties.path.key] = valueText(fileName)
        }
        // getValue throws instead of returning an empty set when call.name has no entry in
        // RegistryTables.nestedNames.
        val optionNames = RegistryTables.nestedNames.getValue(call.name).keys + SwipeUtils.names
        for ((name, value) in call.namedArgs) {
            if (name !in optionNames) fail(
                call.line,
                call.name + " has no option '" + name + "'. Its options: " + optionNames.joinToString(),
            )
            args[name] = valueText(value)
        }
        return args
    }
}
