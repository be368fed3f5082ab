/*
 * Maps each test command to the element selectors it refers to and walks the command blocks nested
 * inside it. `selectorsFor` tries several lookups in turn and takes the first that applies: a
 * command's element target, then explicit per-type cases, then the simple, compound and fallback
 * groups. `selectorsForAll` builds on it and recurses through `childCommands`. `childGroups`
 * exposes the same children but keeps an `if` block's branches apart. `describe` renders a
 * selector as readable space-separated text, recursing into nested selectors.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Collects the selectors that commands refer to and walks their nested command blocks.
 * `if` keeps its two branches as separate groups instead of flattening them into one list.
 */
internal object CommandLocator {

    /** The selectors the command itself refers to. */
    fun selectorsFor(command: E2eCommand): List<Selector> {
        // Only commands whose target is an element yield a selector here. A coordinate target
        // returns null and falls through to the type checks below.
        directSelector(command)?.let { return listOf(it) }
        // The `else` chain tries the simple, compound and fallback groups in that order. The
        // fallback always returns a list, so this method never returns null.
        return when (command) {
            is TypeCommand -> listOfNotNull(command.selector)
            is AssertTextCommand -> listOf(command.selector)
            is AssertNotVisibleCommand -> listOf(command.selector)
            is DeviceEntry -> listOfNotNull(command.selector, command.from)
            is WaitForCommand -> listOf(command.selector)
            is WaitUntilGoneCommand -> listOf(command.selector)
            is AssertNotTextCommand -> listOf(command.selector)
            is AssertCountCommand -> listOf(command.selector)
            is ForEachCommand -> listOf(command.selector)
            else -> simpleSelectors(command) ?: compoundSelectors(command) ?: fallbackSelectors(command)
        }
    }

    /** Selectors across a whole block, recursing through nested children. */
    fun selectorsForAll(commands: List<E2eCommand>): List<Selector> {
        // Depth-first and in order: a command's own selectors come before those of its children.
        // For an `if`, the condition's selectors come first, then the then-branch, then the
        // else-branch.
        val result = mutableListOf<Selector>()
        for (command in commands) {
            result += selectorsFor(command)
            result += selectorsForAll(childCommands(command).orEmpty())
        }
        return result
    }

    /** Child command blocks, kept as separate groups (`if` has then/else). */
    fun childGroups(command: E2eCommand): List<List<E2eCommand>> =
        if (command is IfBlock) listOf(command.thenCommands, command.elseCommands)
        else listOfNotNull(childCommands(command))

    /** Commands nested in the command's block body, or null if it has none. */
    fun childCommands(command: E2eCommand): List<E2eCommand>? = when (command) {
        is ConditionNode -> command.commands
        is RetryCommand -> command.commands
        is ForEachCommand -> command.commands
        is IfBlock -> command.thenCommands + command.elseCommands
        else -> null
    }

    /**
     * Keys always appear in this fixed order, followed by the relative positions. A selector with
     * no fields set yields an empty string.
     */
    fun describe(selector: Selector): String = (buildList {
        selector.id?.let { add("id=$it") }
        selector.testTag?.let { add("testTag=$it") }
        (selector.text ?: selector.bodyText)?.let { add("text=$it") }
        selector.containsText?.let { add("containsText=$it") }
        selector.textRegex?.let { add("textRegex=$it") }
        selector.label?.let { add("label=$it") }
        selector.className?.let { add("className=$it") }
        selector.index?.let { add("index=$it") }
        // `describe` recurses into the parent selector. For example, a selector with only `id` "a"
        // whose `childOf` has only `testTag` "b" renders as `id=a childOf(testTag=b)`.
        selector.childOf?.let { add("childOf(${describe(it)})") }
    } + relatives(selector).map { "${it.first.keyword}(${describe(it.second)})" }).joinToString(" ")

    /**
     * Pinch commands may have no target. A null target gives null here, the same as a target that
     * is not an element.
     */
    private fun directSelector(command: E2eCommand): Selector? = when (command) {
        is InteractionCommand -> selectorOf(command.target)
        is LongPressCommand -> selectorOf(command.target)
        is DoubleTapCommand -> selectorOf(command.target)
        is PinchInCommand -> command.target?.let(::selectorOf)
        is PinchOutCommand -> command.target?.let(::selectorOf)
        else -> null
    }

    /** Commands that carry exactly one `selector`. */
    private fun simpleSelectors(command: E2eCommand): List<Selector>? = when (command) {
        is AssertEnabledCommand -> listOf(command.selector)
        is AssertDisabledCommand -> listOf(command.selector)
        is AssertCheckedCommand -> listOf(command.selector)
        is AssertNotCheckedCommand -> listOf(command.selector)
        is AssertFocusedCommand -> listOf(command.selector)
        is ClearTextCommand -> listOf(command.selector)
        is AssertVisibleCommand -> listOf(command.selector)
        is CopyTextCommand -> listOf(command.selector)
        is ExtractTextCommand -> listOf(command.selector)
        else -> null
    }

    /**
     * For a drag, a non-element `from` or a missing or non-element `to` is simply dropped. A
     * screenshot assertion lists its crop selector ahead of its ignore selectors.
     */
    private fun compoundSelectors(command: E2eCommand): List<Selector>? = when (command) {
        is ScrollCommand -> listOfNotNull(command.from)
        is SwipeCommand -> listOfNotNull(command.from)
        is DragCommand -> listOfNotNull(selectorOf(command.from), command.to?.let(::selectorOf))
        is TakeScreenshotCommand -> listOfNotNull(command.crop)
        is AssertScreenshotCommand -> listOfNotNull(command.crop) + command.ignore
        else -> null
    }

    /** Block, condition and wait commands; any other command carries no selector. */
    private fun fallbackSelectors(command: E2eCommand): List<Selector> = when (command) {
        is ConditionNode -> listOfNotNull(command.visible, command.notVisible)
        is IfBlock -> toSelectors(command.condition)
        is WaitCommand -> {
            // The condition may be null, in which case the list is empty.
            val wait = command.condition
            listOfNotNull(wait?.present, wait?.absent)
        }
        else -> emptyList()
    }

    /**
     * Non-element points become null, so the `listOfNotNull` callers drop them rather than
     * failing.
     */
    private fun selectorOf(point: Point): Selector? =
        (point as? ElementTarget)?.selector

    /** The selector's relations to other elements, e.g. `below(…)`, in [RelativePosition] order. */
    private fun relatives(selector: Selector): List<Pair<RelativePosition, Selector>> = listOfNotNull(
        selector.below?.let { RelativePosition.BELOW to it },
        selector.above?.let { RelativePosition.ABOVE to it },
        selector.leftOf?.let { RelativePosition.LEFT_OF to it },
        selector.rightOf?.let { RelativePosition.RIGHT_OF to it },
        selector.containsChild?.let { RelativePosition.CONTAINS_CHILD to it },
        selector.siblingOf?.let { RelativePosition.SIBLING_OF to it },
    )
}
