/*
 * Turns conditions into one-line text. describeStep returns the block's stored description.
 * describeCondition joins the platform, visible and notVisible clauses with &&, in that order. The
 * one timeout is added to each selector clause.
 */
package dsl

object ConditionFormatter {

    fun describeStep(step: IfBlock): String =
        step.description

    /**
     * This returns null rather than an empty string when the node has no platform, visible or
     * notVisible set.
     */
    fun describeCondition(node: ConditionNode): String? =
        buildClauses(node.platform, node.visible, node.notVisible, node.timeoutMs)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" && ")

    private fun buildClauses(
        platform: String?,
        visible: Selector?,
        notVisible: Selector?,
        timeout: Long?,
    ): List<String> = listOfNotNull(
        platform?.let { "platform == ${it.lowercase()}" },
        visible?.let { describeClause("visible", it, timeout) },
        notVisible?.let { describeClause("notVisible", it, timeout) },
    )

    private fun describeClause(name: String, selector: Selector, timeout: Long?): String {
        val timeoutArg = timeout?.let { ", timeout = ${DsFormatter.formatMillis(it)}" }.orEmpty()
        return "$name(${DsFormatter.selectorValue(selector)}$timeoutArg)"
    }
}
