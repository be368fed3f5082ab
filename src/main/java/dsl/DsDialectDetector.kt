/*
 * Decides with a per-line regex whether DS source is a functions file, and hands expansion to
 * UnitExpander with no active scope.
 */
package dsl

/** Tells a functions file (`scope(…)`, `fun name(…) { … }`) from a flow, and expands a flow's function calls. */
object DsDialectDetector {
    /**
     * Anchored at a line's start after any whitespace: "  fun login(" and "scope(" match, but "val
     * fun" does not.
     */
    private val declarationStart = Regex("""^\s*(fun\s+[A-Za-z_]\w*\s*\(|scope\s*\()""")

    /** Whether a line of [text] outside comments starts a `fun` declaration or a `scope(…)` header. */
    fun looksLikeFunctionDecl(text: String): Boolean =
        text.lineSequence().any { declarationStart.containsMatchIn(ScreenshotCalls.stripLineComment(it)) }

    /** Whether [source] is a functions file. */
    fun matches(source: String): Boolean = looksLikeFunctionDecl(source)

    /** [source] with each call of a function in [table] replaced by the function's steps. */
    fun expand(source: String, table: FunctionTable): String = UnitExpander(table, null).expand(source)
}
