package ge.devtool.app.e2e.engine

import dsl.RetryCommand
import dsl.AssertNotVisibleCommand
import dsl.WaitCommand
import dsl.AssertVisibleCommand
import dsl.CommandLocator
import dsl.CommandSource
import dsl.ConditionNode
import dsl.DsFormatter
import dsl.WaitForAnimationsCommand
import dsl.FailureHelper
import dsl.FlowLinter
import dsl.FlowStructureCheck
import dsl.WaitForIdleCommand
import dsl.WaitForCommand
import dsl.WaitUntilGoneCommand
import dsl.Selector
import kotlin.reflect.KClass

/**
 * Flow lint over a flow's commands.
 *
 * Lints:
 *  - long condition: `if (visible(…))` with a target and a timeout of 2s or more
 *  - fixed sleep: a sleep without a condition, paid on every run
 *  - retry polling: retry(N) whose body has a check and is made only of checks
 *    and optional waits
 *  - optional waits: two or more optional waits in a row
 *  - plus [FlowLinter]'s per-command and per-flow checks and [FlowStructureCheck]
 *
 * Conditions without a timeout or target stay quiet.
 */
object FlowLint {
    fun lint(
        commands: List<E2eCommand>,
        variables: Map<String, List<String>> = emptyMap(),
    ): List<FlowLintWarning> {
        val output = mutableListOf<FlowLintWarning>()
        collectWarnings(commands, variables, output)
        // The sort is by source line and is stable, so warnings on one line keep their collection
        // order: this object's rule, then FlowLinter's per-command checks, then nested levels,
        // then flow-level checks.
        return output.sortedBy { it.source }
    }

    /**
     * Walks the command tree through [CommandLocator.childGroups], running the
     * rules on every level.
     */
    private fun collectWarnings(
        commands: List<E2eCommand>,
        variables: Map<String, List<String>>,
        output: MutableList<FlowLintWarning>,
    ) {
        for (command in commands) {
            lintCommand(command)?.let { warning -> output += warning }
            output += FlowLinter.lintCommand(command, variables)
            // Each child group is linted as its own level, so an optional-wait run never spans a
            // group boundary or joins its parent's commands.
            for (group in CommandLocator.childGroups(command)) {
                collectWarnings(group, variables, output)
            }
        }
        // Flow-level rules run once per level, on that level's list only.
        lintOptionalWaits(commands, output)
        output += FlowLinter.lintFlow(commands)
        output += FlowStructureCheck.check(commands)
    }

    /**
     * Gives at most one warning per command. The condition's target falls back to fallbackTarget
     * when target is null.
     */
    private fun lintCommand(command: E2eCommand): FlowLintWarning? = when (command) {
        is ConditionNode -> longConditionWarning(
            description = "if (visible(…))",
            source = command.source,
            ms = command.timeoutMs,
            target = command.visible ?: command.notVisible,
        )

        is WaitCommand -> if (command.condition == null) {
            // A sleep that has a condition gets no fixed-sleep warning.
            fixedSleepWarning(command.source, command.timeoutMs)
        } else {
            null
        }

        is RetryCommand -> if (isRetryPolling(command.commands)) {
            // An empty body never warns, because isRetryPolling needs at least one ConditionNode.
            FlowLintWarning(
                source = command.source.line,
                reason = "retry used as a polling loop " +
                    "(${command.times} attempts of checks and waits). " +
                    "Write the steps plainly (tap waits for its element). " +
                    "If it always appears, make it a plain step; " +
                    "if only sometimes, make the app state predictable " +
                    "(clean state, test data, profiles). " +
                    "Only for UI the test can't control: if (visible(…)) " +
                    "with no timeout, after the old screen is gone and the app is idle.",
                kind = "retry-polling",
            )
        } else {
            null
        }

        else -> null
    }

    private fun longConditionWarning(
        description: String,
        source: CommandSource,
        ms: Long?,
        target: Selector?,
    ): FlowLintWarning? {
        // The threshold is inclusive: 1999 ms stays quiet and 2000 ms warns. A missing target or
        // timeout also stays quiet.
        if (target == null || ms == null || ms < 2_000L) return null

        return FlowLintWarning(
            source = source.line,
            reason = "$description costs up to ${DsFormatter.formatMillis(ms)} when " +
                "${FailureHelper.describe(target)} is absent. " +
                "If it always appears, make it a plain step; " +
                "if only sometimes, make the app state predictable " +
                "(clean state, test data, profiles). " +
                "Only for UI the test can't control: if (visible(…)) " +
                "with no timeout, after the old screen is gone and the app is idle.",
            costMs = ms,
            kind = "long-condition",
        )
    }

    private fun fixedSleepWarning(
        source: CommandSource,
        ms: Long,
    ): FlowLintWarning = FlowLintWarning(
        source = source.line,
        reason = "Fixed sleep of ${DsFormatter.formatMillis(ms)}, paid on every run. " +
            "Wait for what comes next instead (waitFor, waitUntilGone or waitForIdle).",
        costMs = ms,
        kind = "fixed-sleep",
    )

    /** retry(N) with a non-empty body made only of checks and optional waits. */
    private fun isRetryPolling(children: List<E2eCommand>): Boolean =
        children.any { it is ConditionNode } &&
            children.all { it is ConditionNode || isOptionalWait(it) }

    /**
     * The match is on the exact runtime class, so subclasses of the listed classes do not count.
     */
    private fun isOptionalWait(command: E2eCommand): Boolean = command::class in optionalWaitClasses

    /**
     * This set is wider than isWaitCommand, which the optional-waits rule uses and which accepts
     * only WaitForCommand and AssertVisibleCommand.
     */
    private val optionalWaitClasses: Set<KClass<out E2eCommand>> = setOf(
        WaitCommand::class,
        WaitForCommand::class,
        WaitUntilGoneCommand::class,
        WaitForAnimationsCommand::class,
        WaitForIdleCommand::class,
        AssertVisibleCommand::class,
        AssertNotVisibleCommand::class,
    )

    /** Warns on two or more optional waits in a row. */
    private fun lintOptionalWaits(
        commands: List<E2eCommand>,
        output: MutableList<FlowLintWarning>,
    ) {
        val run = mutableListOf<E2eCommand>()

        for (command in commands) {
            // A run needs both an optional source and a wait command. Any other command, including
            // a non-optional wait, ends the run.
            if (command.source.optional && isWaitCommand(command)) {
                run += command
            } else {
                flushOptionalWaits(run, output)
            }
        }
        // Flushes a run that reaches the end of the list.
        flushOptionalWaits(run, output)
    }

    /** Commands that count as waits for the optional-waits rule. */
    private fun isWaitCommand(command: E2eCommand): Boolean =
        command is WaitForCommand || command is AssertVisibleCommand

    private fun flushOptionalWaits(
        run: MutableList<E2eCommand>,
        output: MutableList<FlowLintWarning>,
    ) {
        // A single optional wait never warns. Three in a row give one warning on the first one's
        // line, reading "3 optional waits".
        if (run.size >= 2) {
            output += FlowLintWarning(
                source = run.first().source.line,
                reason = "${run.size} optional waits in a row " +
                    "(${run.joinToString { describeCommand(it) }}); " +
                    "each waits out its timeout when absent. " +
                    "If it always appears, make it a plain step; " +
                    "if only sometimes, make the app state predictable " +
                    "(clean state, test data, profiles). " +
                    "Only for UI the test can't control: if (visible(…)) " +
                    "with no timeout, after the old screen is gone and the app is idle.",
                kind = "optional-waits",
            )
        }
        // The list is cleared at every size, so a lone wait never carries into the next run.
        run.clear()
    }

    private fun describeCommand(command: E2eCommand): String = FailureHelper.describe(command)
}
