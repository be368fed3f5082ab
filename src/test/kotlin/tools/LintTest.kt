/*
 * Tests FlowLint's warnings, each one a line and a rule code. Some flows are parsed from source by
 * FlowCommandParser, and others are hand-built command lists that pin the thresholds. These cover
 * a condition timeout from 2000 ms, a retry whose body only checks, two or more optional waits in
 * a row, and a retry directly inside another.
 */
package tools

import dsl.RetryCommand
import dsl.WaitCommand
import dsl.CommandSource
import dsl.ConditionNode
import dsl.ElementTarget
import dsl.InteractionCommand
import dsl.WaitForCommand
import dsl.Selector
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.FlowLint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LintTest {

    /**
     * Parses the source as a flow whose id and name are both "flow", lints its commands and keeps
     * each warning's line and rule code.
     */
    private fun lint(source: String) =
        FlowLint.lint(FlowCommandParser().parse(E2eFlowInput("flow", "flow", source))).map { it.source to it.kind }

    @Test
    fun `each lint rule warns once on its line, in line order`() {
        val source = """
            if (visible("Promo", timeout = 5s)) {
                tap("Close")
            }
            wait(3s)
            retry(3) {
                if (visible(id("banner"))) {
                    tap("OK")
                }
            }
            waitFor("A", optional = true)
            waitFor("B", optional = true)
            tap(className("Button"))
            shell("input text hello")
        """.trimIndent()
        assertEquals(
            listOf(
                1 to "long-condition", 4 to "fixed-sleep", 5 to "retry-polling",
                10 to "optional-waits", 12 to "fragile-selector", 13 to "shell-input",
            ),
            lint(source),
        )
        // Taps and waits by text or id, and typing, raise no warnings.
        assertEquals(emptyList<Pair<Int?, String>>(), lint("tap(\"Log in\")\nwaitFor(id(\"home\"))\ntype(\"hello\")"))
        // A quoted subcommand is the same word.
        assertEquals(listOf(1 to "shell-input"), lint("shell(\"input 'text' hello\")"))
    }

    private fun line(n: Int) = CommandSource(line = n)

    private fun runIf(timeoutMs: Long?) =
        ConditionNode("c", line(1), visible = Selector(text = "Promo"), timeoutMs = timeoutMs)

    private fun optionalWait(n: Int) = WaitForCommand("w$n", CommandSource(line = n, optional = true), Selector(text = "W$n"))

    /**
     * Lints a hand-built list, so the line numbers come only from each CommandSource.
     */
    private fun kinds(commands: List<E2eCommand>) = FlowLint.lint(commands).map { it.source to it.kind }

    @Test
    fun `a condition warns from a timeout of 2000 ms and a sleep only without a condition`() {
        // 1999 ms and no timeout stay quiet while 2000 ms warns, so the limit includes 2000.
        assertEquals(emptyList<Pair<Int?, String>>(), kinds(listOf(runIf(1_999), runIf(null))))
        assertEquals(listOf(1 to "long-condition"), kinds(listOf(runIf(2_000))))
        assertEquals(listOf(2 to "fixed-sleep"), kinds(listOf(WaitCommand("s", line(2), timeoutMs = 1_000))))
    }

    @Test
    fun `retry warns only on a body of checks, not an empty one or one with a step`() {
        val tap = InteractionCommand("t", line(3), ElementTarget(Selector(id = "ok")))
        assertEquals(emptyList<Pair<Int?, String>>(), kinds(listOf(RetryCommand("r", line(2)))))
        // A tap beside the condition is a real step, so this retry is not only polling; an
        // optional wait, by contrast, counts as a check.
        assertEquals(emptyList<Pair<Int?, String>>(), kinds(listOf(RetryCommand("r", line(2), commands = listOf(runIf(null), tap)))))
        assertEquals(listOf(2 to "retry-polling"), kinds(listOf(RetryCommand("r", line(2), commands = listOf(runIf(null), optionalWait(3))))))
    }

    @Test
    fun `a run of optional waits is broken by another command and a lone wait stays quiet`() {
        val tap = InteractionCommand("t", line(2), ElementTarget(Selector(id = "ok")))
        assertEquals(emptyList<Pair<Int?, String>>(), kinds(listOf(optionalWait(1), tap, optionalWait(3))))
        // Three optional waits in a row give one warning, on the first of them.
        assertEquals(listOf(1 to "optional-waits"), kinds(listOf(optionalWait(1), optionalWait(2), optionalWait(3))))
    }

    @Test
    fun `a retry right inside a retry warns on the inner one`() {
        val inner = RetryCommand("in", line(2), times = 2)
        assertEquals(listOf(2 to "nested-retry"), kinds(listOf(RetryCommand("out", line(1), commands = listOf(inner)))))
    }
}
