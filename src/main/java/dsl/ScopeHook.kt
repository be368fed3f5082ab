/*
 * An ElementQuery bound to a run's limits and context. It serves the limit's element list, matches
 * elements by interpolated query, and keeps a stack of the commands currently running.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Installed on the driver while a run has [FlowLimits]: it lists the elements the limits allow
 * and tracks the command running now, for the driver to ask.
 */
class ScopeHook(private val limits: FlowLimits, private val context: ExecutionContext) : ElementQuery {
    /**
     * Nested commands push on top, so current is the innermost one running. It is null when the
     * stack is empty.
     */
    private val running = ArrayDeque<E2eCommand>()

    val current: E2eCommand? get() = running.lastOrNull()

    fun push(command: E2eCommand) = running.addLast(command)

    /**
     * Popping an empty stack does nothing.
     */
    fun pop() {
        running.removeLastOrNull()
    }

    override fun getElements(): List<UiElement> = limits.elements

    /**
     * The query is interpolated first, then compared exactly against the element's text, id and
     * test tag.
     */
    override fun matches(element: UiElement, query: String): Boolean =
        context.interpolate(query).let { it == element.text || it == element.id || it == element.testTag }
}
