/*
 * Tokenizes the source and lowers each earlier statement on its own with FlowLowering, keeping
 * those whose lowered commands are setup types only.
 */
package dsl

object DsLineFilter {
    // Statements ending before the line that lower only to setup steps and use no val
    // assigned by an earlier statement that isn't one of them.
    fun findLinePatches(source: String, line: Int): List<DsSetupStatement> {
        // If the source doesn't tokenize, the result is empty rather than an error.
        val statements = try {
            DsTokenizer(source).statements()
        } catch (e: IllegalArgumentException) {
            return emptyList()
        }
        val patches = ArrayList<DsSetupStatement>()
        val earlierFlowVals = LinkedHashSet<String>()
        // With line = 5, a statement whose endLine is 5 is kept and one ending on 6 isn't.
        // Spanless statements are skipped.
        statements.filter { it.endLine - 1 < line }.forEach { stmt ->
            val span = stmt.span ?: return@forEach
            val text = source.substring(span.first, span.last + 1)
            val runsOnDevice = usesOnlySteps(stmt) && earlierFlowVals.none { name -> text.matchesWord(name) }
            // A val set by a setup statement is cleared, so later statements can use it. Any other
            // val is added and excludes the statements that use it later.
            if (stmt is Statement.Assign) {
                if (runsOnDevice) earlierFlowVals.remove(stmt.name) else earlierFlowVals.add(stmt.name)
            }
            if (runsOnDevice) patches += DsSetupStatement(stmt.line - 1, text)
        }
        return patches
    }

    private fun String.matchesWord(word: String): Boolean =
        Regex("""(?<![\w.@])${Regex.escape(word)}\b""").containsMatchIn(this)

    /**
     * If statements, lowering errors and empty lowerings all count as not setup-only.
     */
    private fun usesOnlySteps(stmt: Statement): Boolean = stmt !is Statement.If && try {
        val kept = FlowLowering(allowParams = true).lowerFlow(listOf(stmt)).commands
        kept.isNotEmpty() && kept.all {
            it is FindAllCommand || it is ImportFlowCommand || it is DismissDialogsCommand || it is DateCommand
        }
    } catch (e: IllegalArgumentException) {
        false
    }
}
