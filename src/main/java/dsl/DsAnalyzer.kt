/*
 * Turns DSL source into editor tokens, comment ranges, position-sorted diagnostics and lowered
 * commands. Source accepted by DsDialectDetector goes straight to DsSemanticChecker. Other source
 * is tokenized, and each statement free of parse errors is lowered and validated on its own.
 * Semantic checks are then added, and only a script with no diagnostics is lowered as a whole and
 * linted. SourceIndex maps line/column pairs to character offsets so every error or warning is
 * anchored to a source span.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowLint
import ge.devtool.app.e2e.engine.FlowLintWarning
import ge.devtool.app.e2e.engine.FlowParseException

object DsAnalyzer {
    fun analyze(
        source: String,
        scenarios: Map<String, List<String>> = emptyMap(),
        functions: FunctionTable = FunctionTable.empty,
        activeFile: String? = null,
    ): DsAnalysisResult =
        if (DsDialectDetector.matches(source)) {
            DsSemanticChecker.analyze(source, functions, scenarios, activeFile)
        } else {
            analyzeWithLint(source, scenarios, functions, activeFile)
        }

    fun analyzeWithLint(
        source: String,
        scenarios: Map<String, List<String>>,
        functions: FunctionTable,
        activeFile: String?,
    ): DsAnalysisResult {
        val index = SourceIndex(source)
        // One closure captures functions and activeFile, so per-statement lowering and
        // whole-script lowering skip the same commands.
        val isCommandAllowed: (Statement.Command) -> Boolean = { isCommandAllowed(functions, activeFile, it) }
        val parseErrors = mutableListOf<FlowParseException>()
        val tokenizer = DsTokenizer(source, errors = parseErrors)

        // statements() fills parseErrors as a side effect, so the mapping below must run after it.
        val statements = tokenizer.statements()
        // Missing positions default to line 1, column 1; only the first diagnostic per position
        // is kept.
        val diagnostics = parseErrors.map { index.spanDiagnostic(it.line ?: 1, it.column ?: 1, it.text) }
            .distinctBy { it.line to it.column }.toMutableList()

        // Lower each statement without a parse error on its own so that its errors get reported separately.
        val errorFreeCoverage = diagnostics.toList()
        // Statements already covered by a parse diagnostic are skipped, so the same fault is not
        // reported twice.
        val unchecked = statements.filter { s -> errorFreeCoverage.none { it.overlapsCommand(s) } }
        unchecked.forEach { s ->
            try {
                // Commands the checker rejects are skipped instead of lowered, so they cannot
                // raise lowering errors here.
                val lowered = FlowLowering(allowParams = true, skipPredicate = { !isCommandAllowed(it) }).lowerFlow(listOf(s))
                FlowValidator.validate(lowered.commands + lowered.onComplete + lowered.onError)
            } catch (ex: IllegalArgumentException) {
                diagnostics += index.fromException(s, ex, tokenizer.getTokens())
            }
        }

        diagnostics += DsSemanticChecker.check(source, functions, activeFile)

        // Any diagnostic, including a semantic one, leaves commands empty, so FlowLint below then
        // receives an empty list.
        val commands = if (diagnostics.isEmpty())

            resolveCommands(statements, isCommandAllowed) else emptyList()

        // Lint warnings are added after the gate, so they never suppress the returned commands.
        FlowLint.lint(commands, scenarios).forEach { warning -> diagnostics += warningToDiagnostic(warning, index, tokenizer) }

        val tokens = tokenizer.getTokens()
            .filter { it.kind != TokenType.NEWLINE && it.kind != TokenType.EOF }
            .map { DsTokenInfo(it.kind, it.text, it.start, it.end, it.line, it.column) }
        // sortedWith is stable, so diagnostics at the same line and column keep the order they
        // were added.
        return DsAnalysisResult(tokens, tokenizer.getComments(), diagnostics.sortedWith(compareBy({ it.line }, { it.column })), commands)
    }

    /**
     * Lowers the whole script; a failure yields no commands rather than propagating, because each
     * statement was already checked on its own.
     */
    private fun resolveCommands(
        statements: List<Statement>,
        isCommandAllowed: (Statement.Command) -> Boolean,
    ): List<E2eCommand> = try {
        FlowLowering(allowParams = true, skipPredicate = { !isCommandAllowed(it) }).lowerFlow(statements).commands
    } catch (ex: IllegalArgumentException) {
        emptyList()
    }

    private fun isCommandAllowed(
        functions: FunctionTable,
        activeFile: String?,
        command: Statement.Command,
    ): Boolean = DsSemanticChecker.isAllowed(command, functions, activeFile)

    private fun warningToDiagnostic(
        warning: FlowLintWarning,
        index: SourceIndex,
        tokenizer: DsTokenizer,
    ): DsDiagnostic {
        val line = warning.source ?: 1
        // Warning kinds listed in TranslationOptions.INSTANCE.options are downgraded to hints.
        val severity = if (warning.kind in TranslationOptions.INSTANCE.options) Severity.HINT else Severity.WARNING
        val offending = warning.literal?.let { text ->
            tokenizer.getTokens().firstOrNull {
                // Picks the first string token at or after the warning line whose unescaped,
                // trimmed text equals the literal.
                it.kind == TokenType.STRING && it.line >= line && unescapeDollar(it.text).trim() == text
            }
        }
        if (offending != null) {
            return DsDiagnostic(offending.line, offending.column, offending.start, offending.end, warning.reason, severity, warning.kind)
        }
        // Without a literal or a matching token, the whole trimmed line is highlighted.
        return index.lineDiagnostic(line, warning.reason, severity, warning.kind)
    }

    private fun DsDiagnostic.overlapsCommand(statement: Statement): Boolean {
        val span = statement.span
        // With a span, the diagnostic's start offset must fall inside it; otherwise only the lines
        // are compared.
        return if (span != null) start in span.first..span.last else line == statement.line
    }

    private class SourceIndex(private val source: String) {
        /**
         * Entry i is the offset where line i+1 begins; "ab\ncd" gives [0, 3].
         */
        private val lineStarts: List<Int> = listOf(0) + source.indices
            .filter { source[it] == '\n' }.map { it + 1 }

        fun lineColumnToOffset(line: Int, column: Int): Int {
            val base = lineStarts.getOrNull(line - 1) ?: source.length
            return (base + column - 1).coerceIn(0, source.length)
        }

        private fun lineEndOffset(line: Int): Int =
            (lineStarts.getOrNull(line)?.minus(1) ?: source.length).coerceAtLeast(lineColumnToOffset(line, 1))

        fun spanDiagnostic(line: Int, column: Int, message: String): DsDiagnostic {
            val start = lineColumnToOffset(line, column)
            var end = start
            while (end < source.length && !source[end].isWhitespace() && source[end] !in "(),") end++
            return DsDiagnostic(line, column, start, maxOf(end, minOf(start + 1, source.length)), message)
        }

        fun lineDiagnostic(
            line: Int,
            message: String,
            severity: Severity = Severity.ERROR,
            code: String? = null,
        ): DsDiagnostic {
            val lineStart = lineColumnToOffset(line, 1)
            val lineEnd = lineEndOffset(line)
            // The column counts from the first non-whitespace character; a blank line falls back
            // to the line start.
            val firstNonSpace = (lineStart until lineEnd).firstOrNull { !source[it].isWhitespace() } ?: lineStart
            return DsDiagnostic(line, firstNonSpace - lineStart + 1, firstNonSpace, lineEnd, message, severity, code)
        }

        fun fromException(
            statement: Statement,
            ex: IllegalArgumentException,
            tokens: List<DsToken>,
        ): DsDiagnostic {
            // Other exceptions supply only a message and fall back to the statement's line.
            val parseError = ex as? FlowParseException
            val reported = parseError?.text?.trim() ?: ex.message.orEmpty()
            val line = parseError?.line ?: statement.line
            val span = statement.span
            val column = parseError?.column
            // Tries the token at the exact column first, then a quoted string named in the
            // message, then the statement span, and finally the whole line.
            if (span != null && column != null) {
                findErrorTokenPair(line, column, span, tokens)?.let { (anchor, last) ->
                    return DsDiagnostic(line, anchor.column, anchor.start, last.end, reported)
                }
            }
            if (line == statement.line && span != null) {
                findQuotedToken(reported, span, tokens)?.let { quoted ->
                    return DsDiagnostic(quoted.line, quoted.column, quoted.start, quoted.end, reported)
                }
                // A statement spanning several lines is highlighted only to the end of its first
                // line.
                val fallbackEnd = if (statement.endLine > line) lineEndOffset(line) else span.last + 1
                return DsDiagnostic(line, span.first - lineColumnToOffset(line, 1) + 1, span.first, fallbackEnd, reported)
            }
            return lineDiagnostic(line, reported)
        }

        // Widens the error token to a surrounding selector call and a preceding `name =` assignment.
        private fun findErrorTokenPair(
            line: Int,
            column: Int,
            span: IntRange,
            tokens: List<DsToken>,
        ): Pair<DsToken, DsToken>? {
            // The token must start at the reported line and column and lie inside the statement
            // span.
            val index = tokens.indexOfFirst { it.line == line && it.column == column && it.start in span }
            if (index < 0) return null
            var anchor = index
            var last = index

            // For `name ( "x" )` with the error on "x", an allowed name moves the anchor to `name`
            // and the end to `)`.
            if (kindAt(tokens, anchor - 1) == TokenType.LPAREN) {
                val head = tokens.getOrNull(anchor - 2)?.text
                if (head != null && head in allowedNames() && kindAt(tokens, last + 1) == TokenType.RPAREN) {
                    anchor -= 2
                    last += 1
                }
            }

            // Then `a = name("x")` is anchored at `a`.
            if (kindAt(tokens, anchor - 1) == TokenType.ASSIGN && kindAt(tokens, anchor - 2) == TokenType.IDENT) anchor -= 2
            return tokens[anchor] to tokens[last]
        }

        private fun findQuotedToken(message: String, span: IntRange, tokens: List<DsToken>): DsToken? {
            // Group 2 is the text between the quotes. It is compared with the token text as is,
            // without the unescaping used for lint literals.
            val quoted = quotedStringPattern.find(message)?.groupValues?.get(2) ?: return null
            return tokens.firstOrNull { it.kind == TokenType.STRING && it.start in span && it.text == quoted }
        }

        private fun kindAt(tokens: List<DsToken>, index: Int): TokenType? = tokens.getOrNull(index)?.kind
        companion object {
            /**
             * Opening and closing quotes must match, and neither may touch a letter or digit, so
             * an apostrophe inside a word does not open a quote.
             */
            private val quotedStringPattern = Regex("""(?<![\p{L}\p{N}])(['"])([^'"]+)\1(?![\p{L}\p{N}])""")
        }
    }
}
