package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Collects the selectors that commands refer to and walks their nested command blocks.
 * `if` keeps its two branches as separate groups instead of flattening them into one list.
 */
internal object CommandLocator {

    /** The selectors the command itself refers to. */
    fun selectorsFor(command: E2eCommand): List<Selector> {
        // Tap, long tap, double tap and pinch resolve only through their point. A point that is
        // not an element target yields null, falls through the `when` to the last `else` and ends
        // up with an empty list.
        directSelector(command)?.let { return listOf(it) }
        // Each helper in the `else` chain returns null for commands it does not cover, so the next
        // one is tried. Only fallbackSelectors always returns a list.
        return when (command) {
            is MySelector -> listOfNotNull(command.selector)
            is WithSelector -> listOf(command.selector)
            is NonSelector -> listOf(command.selector)
            is ScrollToSelector -> listOf(command.selector)
            is WaitForSelector -> listOf(command.selector)
            is TypeIntoSelector -> listOf(command.selector)
            is HoverSelector -> listOf(command.selector)
            is FallbackSelectorCommand -> listOfNotNull(command.selector, command.fallback)
            is ForEach -> listOf(command.selector)
            else -> simpleSelectors(command) ?: compoundSelectors(command) ?: fallbackSelectors(command)
        }
    }

    /** Selectors across a whole block, recursing through nested children. */
    fun selectorsForAll(commands: List<E2eCommand>): List<Selector> {
        // Order is depth-first: a command's own selectors come before those of its nested
        // commands. For `if`, the then-branch comes before the else-branch.
        val result = mutableListOf<Selector>()
        for (command in commands) {
            result += selectorsFor(command)
            result += selectorsForAll(childCommands(command).orEmpty())
        }
        return result
    }

    /** Child command blocks, kept as separate groups (`if` has then/else). */
    fun childGroups(command: E2eCommand): List<List<E2eCommand>> =
        if (command is If) listOf(command.thenCommands, command.elseCommands)
        else listOfNotNull(childCommands(command))

    /** Commands nested in the command's block body, or null if it has none. */
    fun childCommands(command: E2eCommand): List<E2eCommand>? = when (command) {
        is In -> command.commands
        is Animation -> command.commands
        is ForEach -> command.commands
        is If -> command.thenCommands + command.elseCommands
        else -> null
    }

    /**
     * Parts always appear in this fixed order and are joined by single spaces, e.g. id "a" with
     * index 2 gives "id=a index=2". A selector with no parts gives "". fallbackText is used only
     * when text is null.
     */
    fun describe(selector: Selector): String = (buildList {
        selector.id()?.let { add("id=$it") }
        selector.testTag()?.let { add("testTag=$it") }
        (selector.text() ?: selector.fallbackText())?.let { add("text=$it") }
        selector.containsText()?.let { add("containsText=$it") }
        selector.textRegex()?.let { add("textRegex=$it") }
        selector.label()?.let { add("label=$it") }
        selector.className()?.let { add("className=$it") }
        selector.index()?.let { add("index=$it") }
        // childOf and relatives recurse, so a nested selector is described inline in parentheses.
        selector.childOf()?.let { add("childOf(${describe(it)})") }
    } + relatives(selector).map { "${it.first.keyword}(${describe(it.second)})" }).joinToString(" ")

    /**
     * Pinch targets are optional, so a pinch without one carries no selector.
     */
    private fun directSelector(command: E2eCommand): Selector? = when (command) {
        is TapCommand -> selectorOf(command.point)
        is LongTapCommand -> selectorOf(command.point)
        is DoubleTap -> selectorOf(command.point)
        is PinchInCommand -> command.target?.let(::selectorOf)
        is PinchOutCommand -> command.target?.let(::selectorOf)
        else -> null
    }

    /** Commands that carry exactly one `selector`. */
    private fun simpleSelectors(command: E2eCommand): List<Selector>? = when (command) {
        is IsEnableSelector -> listOf(command.selector)
        is IsDisabledSelector -> listOf(command.selector)
        is IsCheckedSelector -> listOf(command.selector)
        is IsUncheckedSelector -> listOf(command.selector)
        is IsFocusedSelector -> listOf(command.selector)
        is IsSelectedSelector -> listOf(command.selector)
        is IsVisibleSelector -> listOf(command.selector)
        is Region -> listOf(command.selector)
        else -> null
    }

    /**
     * Missing optional selectors are dropped rather than kept as nulls. For screenshot matching,
     * the crop comes before the ignore regions.
     */
    private fun compoundSelectors(command: E2eCommand): List<Selector>? = when (command) {
        is Interior -> listOfNotNull(command.selector)
        is SwipeCommand -> listOfNotNull(command.target)
        is Touch -> listOfNotNull(selectorOf(command.source), command.target?.let(::selectorOf))
        is ScreenshotCommand -> listOfNotNull(command.crop)
        is ScreenshotMatchCommand -> listOfNotNull(command.crop) + command.ignoreRegions
        else -> null
    }

    /** Block, condition and wait commands; any other command carries no selector. */
    private fun fallbackSelectors(command: E2eCommand): List<Selector> = when (command) {
        is In -> listOfNotNull(command.selector, command.fallback)
        is If -> conditionSelectors(command.condition)
        is WaitUntilCommand -> {
            // With no wait condition, both calls give null and the list is empty.
            val wait = command.waitCondition
            listOfNotNull(wait?.primary(), wait?.secondary())
        }
        else -> emptyList()
    }

    /**
     * Only element targets carry a selector; every other point kind gives null.
     */
    private fun selectorOf(point: Point): Selector? =
        (point as? ElementTarget)?.query()
}
