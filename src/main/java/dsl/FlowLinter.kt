package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowLintWarning

/** Flow lint: fragile selectors, shell `input` calls, literal translation values and redundant waits. */
object FlowLinter {
    /** Shell `input` subcommands mapped to their driver equivalent. */
    private val inputToDriverApi = mapOf(
        "text" to "type",
        "tap" to "tap",
        "keyevent" to "pressKey",
        "keycombination" to "pressKey",
        "swipe" to "swipe",
    )

    fun lintCommand(
        command: E2eCommand,
        translations: Map<String, List<String>>,
    ): List<FlowLintWarning> =
        buildList {
            // Each selector of the command is checked on its own, giving at most one warning per
            // selector.
            for (selector in CommandLocator.selectorsFor(command)) {
                fragileSelectorWarning(command, selector)?.let(::add)
            }
            addAll(shellInputWarnings(command))
            addAll(translationWarnings(command, translations))
        }

    /** Cross-command lint: a wait matching the following step's target is redundant. */
    fun lintFlow(commands: List<E2eCommand>): List<FlowLintWarning> =
        commands.zipWithNext { previous, next -> redundantWaitWarning(previous, next) }.filterNotNull()

    private fun fragileSelectorWarning(command: E2eCommand, selector: Query): FlowLintWarning? {
        // Only selectors naming a class can be fragile; the class is reported only when every
        // identifying field is null or blank.
        val className = selector.className ?: return null
        val hasIdentifyingField = listOf(
            selector.testTag,
            selector.label,
            selector.id,
            selector.text,
            selector.containsText,
            selector.textRegex,
            selector.bodyText,
        ).any { !it.isNullOrBlank() }
        if (hasIdentifyingField) return null
        // An indexed EditText is accepted for `type`.
        if (command is TypeCommand && className == "EditText" && selector.index != null) return null
        val indexPart = selector.index?.let { " with index $it" } ?: ""
        val selectorText = "className(${DsFormatter.quote(className)})$indexPart"
        return FlowLintWarning(
            source = command.source.line,
            reason = "${RegistryTables.resolve(command.commandType)} selects by $selectorText, which is fragile: " +
                "any layout change picks another element. Prefer id or testTag; text when the element has neither.",
            kind = "fragile-selector",
        )
    }

    private fun shellInputWarnings(command: E2eCommand): List<FlowLintWarning> {
        if (command !is ShellCommand) return emptyList()
        // Subcommands with no driver equivalent are dropped, and a repeated subcommand warns once
        // per command.
        return InputDeviceScanner.extractInputDevices(command.command)
            .filter { it in inputToDriverApi }
            .distinct()
            .map { device ->
                FlowLintWarning(
                    source = command.source.line,
                    reason = "shell \"input $device\" bypasses the driver: use ${inputToDriverApi.getValue(device)} " +
                        "(type/tap/pressKey wait for the element and work on iOS too; " +
                        "the in-app SDK also types into dialog and bottom-sheet fields).",
                    kind = "shell-input",
                )
            }
    }

    private fun translationWarnings(
        command: E2eCommand,
        translations: Map<String, List<String>>,
    ): List<FlowLintWarning> {
        // With no translation table there is nothing to match, so the selectors are not scanned.
        if (translations.isEmpty()) return emptyList()
        // Values are compared after unescapeDollar and trimming; distinct keeps a literal found in
        // several fields to one warning. Blank and `@`-prefixed values are never looked up.
        return CommandLocator.selectorsFor(command)
            .flatMap { listOfNotNull(it.id, it.text, it.label) }
            .map { unescapeDollar(it).trim() }
            .distinct()
            .filter { it.isNotEmpty() && !it.startsWith("@") }
            .mapNotNull { literal ->
                val keys = translations[literal]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // One key gives "use greeting"; keys a and b give "use one of a, b".
                val keyList = if (keys.size == 1) keys[0] else "one of ${keys.joinToString(", ")}"
                FlowLintWarning(
                    source = command.source.line,
                    reason = "\"$literal\" is a translation value: use $keyList, so the step follows " +
                        "the app's language and the translation table.",
                    kind = "literal-translation",
                    literal = literal,
                )
            }
    }

    private fun redundantWaitWarning(
        command: E2eCommand,
        nextCommand: E2eCommand,
    ): FlowLintWarning? {
        // Only a WaitForCommand counts as a wait; any other command yields no warning.
        val waitFor = command as? WaitForCommand ?: return null
        val selector = waitFor.selector
        val timeoutMs = waitFor.timeoutMs
        // The wait's own timeout is passed on, so a `type` after a wait with an explicit timeout
        // is never reported.
        val followingSelector = waitTargetFor(nextCommand, timeoutMs) ?: return null
        // Ids fall back to text before comparing, so a selector with both keeps only its id, and
        // the two selectors must then match in every other field.
        if (normalizeSelector(selector) != normalizeSelector(followingSelector)) return null
        val timeoutHint = timeoutMs
            ?.let { " (give the tap timeout = ${DsFormatter.formatMillis(it)} instead)" }
            ?: ""
        return FlowLintWarning(
            source = command.source.line,
            reason = "${RegistryTables.resolve(command.commandType)} right before " +
                "${RegistryTables.resolve(nextCommand.commandType)} on the same element is redundant: " +
                "tap/type already waits for its element. Remove the wait$timeoutHint.",
            kind = "redundant-wait",
        )
    }

    /** The element a command waits for on its own, or null when it has to succeed right away. */
    private fun waitTargetFor(
        command: E2eCommand,
        timeoutMs: Long?,
    ): Query? =
        when (command) {
            // Only a plain single element tap without an offset counts.
            is InteractionCommand ->
                (command.target as? ElementTarget)?.selector?.takeIf {
                    // Several taps or an offset make a different gesture, so the wait before it
                    // is kept.
                    command.count == 1 && command.offset == null
                }
            // `type` counts only when the wait has no explicit timeout.
            is TypeCommand -> if (timeoutMs == null) command.selector else null
            else -> null
        }

    // id and text compare as one field, so `text: "Go"` and `#Go` are the same element.
    private fun normalizeSelector(selector: Query): Query =
        selector.copy(id = selector.id ?: selector.text, text = null)
}
