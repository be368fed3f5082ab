/*
 * Checks DS source against the project's function table. analyze lexes a functions file for its
 * tokens and comments, then parses its declarations with FunctionFileParser and merges them into
 * the table, turning lexing and merge failures into diagnostics. check expands a flow with
 * UnitExpander and maps each error's offset range to a line and column. isAllowed sorts a parsed
 * command into either a step or a function call.
 */
package dsl

import ge.devtool.app.e2e.engine.FlowParseException
import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * The checks that need the project's functions: a flow's calls of them, which [DsAnalyzer] leaves
 * out of lowering, and functions files (`scope(…)`, `fun name(…) { … }`), which hold no steps.
 * [activeFile] is the scope of the analysed file, used for calls written without one.
 */
object DsSemanticChecker {

    /** A functions file: its tokens and comments, and an error where a declaration doesn't parse or clashes. */
    fun analyze(
        source: String,
        functions: FunctionTable,
        scenarios: Map<String, List<String>>,
        activeFile: String?,
    ): DsAnalysisResult {
        val lexErrors = mutableListOf<FlowParseException>()
        val lexer = Lexer(source, lexErrors)
        val tokens = lexer.tokenize()
        val diagnostics = lexErrors.map { diagnosticAt(source, it.line ?: 1, it.column ?: 1, it.text) }.toMutableList()
        // Only a thrown DsFunctionException is used here; the merged table is not kept.
        try {
            // The table with this file's fresh declarations refuses one declared twice.
            functions.mergeWith(FunctionFileParser(source, activeFile.orEmpty()).parseFunctions(), activeFile)
        } catch (e: DsFunctionException) {
            diagnostics += diagnosticAt(source, e.startIndex ?: 1, e.endIndex ?: 1, e.detailMessage)
        }
        // Line breaks and EOF are left out of the tokens given back.
        val tokenInfos = tokens
            .filter { it.kind != TokenType.NEWLINE && it.kind != TokenType.EOF }
            .map { DsTokenInfo(it.kind, it.text, it.start, it.end, it.line, it.column) }
        // distinct makes equal diagnostics appear only once.
        return DsAnalysisResult(tokenInfos, lexer.comments, diagnostics.distinct(), emptyList())
    }

    /** An error on each call of a function that doesn't resolve or whose body doesn't expand. */
    fun check(source: String, functions: FunctionTable, activeFile: String?): List<DsDiagnostic> =
        UnitExpander(functions, activeFile).findErrors(source, activeFile).map { (range, message) ->
            val lineStart = source.lastIndexOf('\n', range.first - 1) + 1
            val line = source.substring(0, lineStart).count { it == '\n' } + 1
            DsDiagnostic(line, range.first - lineStart + 1, range.first, range.last + 1, message)
        }

    /** Whether [command] is a step to lower, rather than a call of one of [functions]. */
    fun isAllowed(command: Statement.Command, functions: FunctionTable, activeFile: String?): Boolean {
        // Anything but a plain call, such as a keyword or an operation, counts as a step.
        val call = command.call as? CallExpr.Call ?: return true
        val owner = (call.receiver as? CallExpr.Keyword)?.name
        // A call on a keyword receiver, owner.name(…), is a function call exactly when owner is in
        // functions.names.
        if (owner != null) return owner !in functions.names
        // A call chained on any other receiver is a step; an unqualified call is a step only when
        // lookupWithGlobal finds no function of that name for activeFile.
        return call.receiver != null || functions.lookupWithGlobal(activeFile, call.name).isEmpty()
    }

    /** A diagnostic from [column] of [line] to the end of the word there. */
    private fun diagnosticAt(source: String, line: Int, column: Int, message: String): DsDiagnostic {
        var lineStart = 0
        // Walks to the start of the given line; a line past the end leaves lineStart at the source
        // length, and the column is then clamped into the text.
        repeat(line - 1) { lineStart = source.indexOf('\n', lineStart).let { if (it < 0) source.length else it + 1 } }
        val start = (lineStart + column - 1).coerceIn(0, source.length)
        var end = start
        while (end < source.length && !source[end].isWhitespace()) end++
        return DsDiagnostic(line, column, start, maxOf(end, minOf(start + 1, source.length)), message)
    }
}
