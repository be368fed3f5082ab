/*
 * Rejects a command's unknown or conflicting keys before parsing, using the descriptor that
 * RuleSpecs finds by label; it returns nothing and signals failure with IllegalArgumentException.
 */
package dsl

/** Checks a command's values against its descriptor before its parser reads them. */
object ValueValidator {

    /**
     * A key the command doesn't declare fails, unless the command takes any key; so do two keys of
     * one group that allows at most one of them. A command without a descriptor isn't checked.
     */
    fun validate(spec: ValueSpec) {
        val info = RuleSpecs.find(spec.label) ?: return
        val keys = spec.lookup.keys
        if (info.otherKeys == null) {
            // Swipe option names pass on every command; only the first unknown key is reported,
            // together with all allowed names.
            keys.firstOrNull { it !in info.allKeys && it !in SwipeUtils.names }?.let { key ->
                throw IllegalArgumentException(
                    "${spec.label} has no option '$key'. Its options: ${(info.allKeys + SwipeUtils.names).joinToString()}",
                )
            }
        }
        // For example, a group [text, id] with both keys set fails, while either one alone passes.
        info.mutuallyExclusiveGroups.firstOrNull { group -> group.count { it in keys } > 1 }?.let { group ->
            throw IllegalArgumentException("${spec.label} takes only one of ${group.joinToString()}")
        }
    }
}
