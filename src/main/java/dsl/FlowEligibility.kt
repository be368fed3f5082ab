package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser

/**
 * Whether a flow is wrapped in a leading `if (visible("…"))` or `runIf` block,
 * so that it can run as a flow bound to the screen that shows its trigger.
 */
sealed interface FlowEligibility {

    /** A flow whose [commands] run on a screen that shows [trigger]. */
    data class Eligible(
        val id: String,
        val name: String,
        val trigger: Selector,
        val commands: List<E2eCommand>,
        val platform: Platform?,
        val ignoredCommands: Int,
    ) : FlowEligibility {

        /** Builds a runnable [FlowDefinition] from the classified parts. */
        fun toFlow(): FlowDefinition =
            FlowDefinition(
                flowId = id,
                name = name,
                trigger = trigger,
                commands = commands,
                platform = platform,
            )

        /** [trigger] rendered as the DSL selector it would be written as. */
        fun describeTrigger(): String = describeSelector(resolveElement(trigger, emptyMap()))
    }

    /** A flow that can't run as an eligible flow, and the [reason] why. */
    data class Ineligible(val id: String, val name: String, val reason: String) : FlowEligibility

    /**
     * [describeSelector] renders a selector as the DSL selector it would be
     * written as: the first set field in a fixed order, or the wildcard
     * `"element"` when none is set.
     */
    companion object {
        fun describeSelector(selector: Selector): String {
            val described = listOf(
                selector.id?.let { """id "$it"""" },
                selector.testTag?.let { """testTag "$it"""" },
                selector.text?.let { """text "$it"""" },
                selector.containsText?.let { """contains "$it"""" },
                selector.textRegex?.let { """regex "$it"""" },
                selector.label?.let { """label "$it"""" },
                selector.bodyText?.let { """"$it"""" },
            )
            // Fields are tried in the listed order, so the first set one wins. A selector with
            // both id "a" and text "b" renders as id "a". A set bodyText renders as just the
            // quoted text.
            return described.filterNotNull().firstOrNull() ?: "element"
        }

        /**
         * Parses source with the given variables and strict mode, then classifies the result. Only
         * IllegalArgumentException and IllegalStateException from parsing become Ineligible, with
         * their message; any other exception reaches the caller.
         */
        fun parseFlow(
            id: String,
            name: String,
            source: String,
            variables: Map<String, String> = emptyMap(),
            strictMode: Boolean = false,
        ): FlowEligibility {
            // A flow that doesn't parse is reported as ineligible.
            val commands = try {
                FlowCommandParser(variables = variables, strictMode = strictMode)
                    .parse(E2eFlowInput(id = id, name = name, source = source))
            } catch (e: IllegalArgumentException) {
                return Ineligible(id, name, "doesn't parse: ${e.message}")
            } catch (e: IllegalStateException) {
                return Ineligible(id, name, "doesn't parse: ${e.message}")
            }
            return classifyCommands(id, name, commands)
        }

        /** Classifies the already-parsed [commands]; see [parseFlow]. */
        internal fun classifyCommands(
            id: String,
            name: String,
            commands: List<E2eCommand>,
        ): FlowEligibility {
            // Only the first command decides eligibility, and every later command is counted in
            // ignoredCommands. A five-command flow that starts with a wrapper has ignoredCommands
            // = 4. An empty list gives null here and falls through to the runIf check.
            val outer = commands.firstOrNull() as? IfBlock
            if (outer != null) {
                return classifyIfBlock(id, name, outer, ignoredCommands = commands.size - 1)
            }

            val runIf = commands.firstOrNull() as? ConditionNode
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            val trigger = runIf.visible
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            if (runIf.notVisible != null) {
                return Ineligible(id, name, "its runIf also has notVisible")
            }
            if (runIf.commands.isEmpty()) {
                return Ineligible(id, name, "its runIf has no commands")
            }
            // The return inside let exits classifyCommands, so an unknown platform name makes the
            // whole flow ineligible. A runIf without a platform keeps platform null.
            val platform = runIf.platform?.let { platformName ->
                Platform.fromName(platformName)
                    ?: return Ineligible(id, name, "unknown platform '$platformName'")
            }
            return Eligible(
                id = id,
                name = name,
                trigger = trigger,
                commands = runIf.commands,
                platform = platform,
                ignoredCommands = commands.size - 1,
            )
        }

        /**
         * A flow is wrapped iff its leading `if` tests `visible` exactly once,
         * joined with at most one `platform` test and nothing else.
         */
        private fun classifyIfBlock(
            id: String,
            name: String,
            outer: IfBlock,
            ignoredCommands: Int,
        ): FlowEligibility {
            // A missing condition flattens to null and is reported as not wrapped.
            val checks = outer.condition.flattenConditions()
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")
            // singleOrNull also returns null when visible appears twice, so a condition with two
            // visible checks is rejected too.
            val visible = checks.singleOrNull { condition -> condition.kind == "visible" }
                ?: return Ineligible(id, name, "doesn't start with if (visible(…))")

            val criterion = visible.value ?: return Ineligible(id, name, "doesn't start with if (visible(…))")

            val platforms = checks.filter { condition -> condition.kind == "platform" }
            // Every check must be either visible or platform. visible && platform passes, while
            // visible && text and visible && platform && platform both fail.
            if (checks.size != 1 + platforms.size || platforms.size > 1) {
                return Ineligible(id, name, "doesn't start with if (visible(…))")
            }
            if (outer.elseCommands.isNotEmpty()) {
                return Ineligible(id, name, "its if has an else")
            }
            if (outer.thenCommands.isEmpty()) {
                return Ineligible(id, name, "its if has no steps")
            }

            return Eligible(
                id = id,
                name = name,
                trigger = Selector(criterion),
                commands = outer.thenCommands,
                platform = platforms.singleOrNull()?.let { condition -> Platform.fromName(condition.value)
                    ?: return Ineligible(id, name, "unknown platform '${condition.value}'") },
                ignoredCommands = ignoredCommands,
            )
        }

        /**
         * Every leaf the condition tests, or null when it contains a node that
         * is neither a check nor a conjunction.
         */
        private fun Condition?.flattenConditions(): List<Condition.VisibleCheck>? {
            if (this is Condition.VisibleCheck) return listOf(this)
            if (this !is Condition.Conjunction) return null
            // Left leaves come before right leaves, and an unsupported node in either branch makes
            // the whole result null.
            val leftChecks = left.flattenConditions() ?: return null
            val rightChecks = right.flattenConditions() ?: return null
            return leftChecks + rightChecks
        }
    }
}
