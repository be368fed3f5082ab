/*
 * Maps between call sites and function declarations in a small DSL. Each entry point re-lexes raw
 * source text, matches identifiers by their neighbouring tokens, and uses the file's leading scope
 * header to choose which FunctionTable entries apply. findTargetAt goes from a caret offset to one
 * declaration. The find and has methods go the other way, from a declaration to its call or
 * declaration positions. Overloads are narrowed by OverloadResolver using the named arguments
 * inside the call's parentheses.
 */
package dsl

object SymbolLocator {
    /**
     * The identifier range includes its end, so a caret placed just after the last character still
     * finds it. Adjacent dots send the lookup to resolveAt. A name after fun is a declaration: its
     * overloads are matched by the exact set of parameter names written before colons, falling
     * back to the first one. Any other name counts only as a statement-leading call, looked up in
     * the file scope plus the global scope.
     */
    fun findTargetAt(source: String, offset: Int, table: FunctionTable): FunctionDecl? {
        val tokens = tokenize(source)
        val index = tokens.indexOfFirst { it.kind == TokenType.IDENT && offset in it.start..it.end }
        if (index < 0) return null
        val token = tokens[index]
        val prev = tokens.getOrNull(index - 1)
        val next = tokens.getOrNull(index + 1)
        return when {
            prev?.kind == TokenType.DOT || next?.kind == TokenType.DOT -> resolveAt(tokens, index, table)
            next?.kind != TokenType.LPAREN -> null
            prev != null && prev.hasText("fun") ->
                table.lookup(extractScopeName(tokens), token.text)
                    .let { candidates ->
                        val names = collectNamesFollowedBy(tokens, index + 1, TokenType.COLON)
                        candidates.firstOrNull { it.paramNames == names } ?: candidates.firstOrNull()
                    }
            !isStatementStart(tokens, index) -> null
            else -> pickTarget(table.lookupWithGlobal(extractScopeName(tokens), token.text), tokens, index + 1)
        }
    }

    /**
     * Covers both halves of a qualified call. With a dot before, the token is the member and
     * tokens[i-2] is the receiver. With a dot after, the token is the receiver and the member sits
     * two tokens later. Either way the receiver must appear in table.names.
     */
    private fun resolveAt(tokens: List<DsToken>, i: Int, table: FunctionTable): FunctionDecl? {
        val token = tokens[i]
        val prev = tokens.getOrNull(i - 1)
        return if (prev?.kind == TokenType.DOT) {
            val next = tokens.getOrNull(i + 1)
            if (next?.kind != TokenType.LPAREN) return null
            val recv = tokens.getOrNull(i - 2)?.takeIf { it.kind == TokenType.IDENT && it.text in table.names }
                ?: return null
            pickTarget(table.lookup(recv.text, token.text), tokens, i + 1)
        } else {
            if (token.text !in table.names) return null
            pickTarget(table.lookup(token.text, tokens.getOrNull(i + 2)?.text ?: return null), tokens, i + 3)
        }
    }

    /**
     * When resolution gives null, the first candidate is returned, so a non-empty list always
     * yields a declaration.
     */
    private fun pickTarget(candidates: List<FunctionDecl>, tokens: List<DsToken>, i: Int): FunctionDecl? =
        OverloadResolver.resolve(candidates, collectNamesFollowedBy(tokens, i, TokenType.ASSIGN)) ?: candidates.firstOrNull()

    fun findMatches(fn: FunctionDecl, map: Map<String, String>, table: FunctionTable, anyOverload: Boolean = false): List<Match> =
        map.flatMap { (key, value) -> collectMatches(key, value, fn, table, anyOverload) }

    /**
     * The substring test skips lexing files that cannot mention the name. Token lines are 1-based,
     * which is why one is subtracted before indexing lines.
     */
    private fun collectMatches(file: String, text: String, fn: FunctionDecl, table: FunctionTable, anyOverload: Boolean): List<Match> {
        if (fn.name !in text) return emptyList()
        val tokens = tokenize(text)
        val lines = text.lines()
        return findCallIndices(tokens, fn, table, anyOverload).map { i ->
            Match(file, tokens[i].line, (lines.getOrNull(tokens[i].line - 1) ?: "").trim())
        }
    }

    /**
     * Always counts every overload. For Recv.member( the range covers the member token rather than
     * the receiver, and it ends before token.end.
     */
    fun findUsageRanges(source: String, fn: FunctionDecl, table: FunctionTable): List<IntRange> {
        if (fn.name !in source) return emptyList()
        val tokens = tokenize(source)
        return findCallIndices(tokens, fn, table, true).map { i ->
            val t = if (tokens[i + 1].kind == TokenType.DOT) tokens[i + 2] else tokens[i]
            t.start until t.end
        }
    }

    fun findFunctionRanges(source: String, fn: FunctionDecl): List<IntRange> {
        val tokens = tokenize(source)
        // Only a file whose header scope equals fn.owner can declare fn.
        if (extractScopeName(tokens) != fn.owner) return emptyList()
        return tokens.indices
            .filter { i ->
                tokens[i].hasText(fn.name) && tokens.getOrNull(i - 1)?.hasText("fun") == true &&
                    tokens.getOrNull(i + 1)?.kind == TokenType.LPAREN
            }
            .map { tokens[it].start until tokens[it].end }
    }

    /**
     * Looks for a statement-leading name( call whose visible candidates do not include fn. When fn
     * is null, any such call makes the result true.
     */
    fun hasUnboundCall(source: String, name: String, fn: FunctionDecl?, table: FunctionTable): Boolean {
        if (name !in source) return false
        val tokens = tokenize(source)
        val scope = extractScopeName(tokens)
        return tokens.indices.any { i ->
            isStatementStart(tokens, i) && tokens[i].text == name &&
                tokens.getOrNull(i + 1)?.kind == TokenType.LPAREN &&
                fn !in table.lookupWithGlobal(scope, name)
        }
    }

    fun scopeOf(source: String): String? = extractScopeName(tokenize(source))

    // With anyOverload set, every call whose candidates include fn counts, without overload resolution.
    private fun findCallIndices(tokens: List<DsToken>, fn: FunctionDecl, table: FunctionTable, anyOverload: Boolean) =
        tokens.indices.filter { i ->
            isStatementStart(tokens, i) && matchCallAt(tokens, i, extractScopeName(tokens), table)
                ?.let { (candidates, index) ->
                    fn in candidates && (anyOverload || OverloadResolver
                        .resolve(candidates, collectNamesFollowedBy(tokens, index, TokenType.ASSIGN))
                        .let { it == null || it == fn })
                } ?: false
        }

    /**
     * Returns the candidates together with the index of the call's opening parenthesis, which is
     * where named arguments are read. An identifier spelled fun is never treated as a call.
     */
    private fun matchCallAt(
        tokens: List<DsToken>,
        i: Int,
        scope: String?,
        table: FunctionTable
    ): Pair<List<FunctionDecl>, Int>? {
        val token = tokens[i]
        val next = tokens.getOrNull(i + 1) ?: return null
        return when {
            next.kind == TokenType.DOT -> {
                if (token.text !in table.names) return null
                val member = tokens.getOrNull(i + 2)?.takeIf { it.kind == TokenType.IDENT } ?: return null
                if (tokens.getOrNull(i + 3)?.kind != TokenType.LPAREN) return null
                table.lookup(token.text, member.text) to i + 3
            }
            next.kind == TokenType.LPAREN && !token.hasText("fun") -> table.lookupWithGlobal(scope, token.text) to i + 1
            else -> null
        }
    }

    // Identifiers directly inside the bracket opened at start that are followed by the given token kind.
    private fun collectNamesFollowedBy(tokens: List<DsToken>, start: Int, kind: TokenType): Set<String> {
        // start must point at the opening bracket, so depth becomes 1 for the call's own argument
        // list. For f(a = g(b = 1), c = 2) started at the first parenthesis, the result is {a, c},
        // because b sits at depth 2.
        val set = mutableSetOf<String>()
        var depth = 0
        for (i in start until tokens.size) {
            val t = tokens[i]
            when (t.kind) {
                // Parentheses and square brackets share one counter, so a nested list or index
                // expression also hides its names.
                TokenType.LPAREN, TokenType.LBRACKET -> depth++
                TokenType.RPAREN, TokenType.RBRACKET -> {
                    if (--depth == 0) return set
                }
                TokenType.EOF -> return set
                TokenType.IDENT -> if (depth == 1 && tokens.getOrNull(i + 1)?.kind == kind) set.add(t.text)
                else -> Unit
            }
        }
        return set
    }

    /**
     * A call counts only as the first token of a line or the first token after an opening brace.
     * Calls nested inside expressions are not considered.
     */
    private fun isStatementStart(tokens: List<DsToken>, i: Int) =
        tokens[i].kind == TokenType.IDENT &&
            (i == 0 || tokens[i - 1].kind == TokenType.NEWLINE || tokens[i - 1].kind == TokenType.LBRACE)

    // Reads the name from a leading "scope(name" header, ignoring line breaks.
    private fun extractScopeName(tokens: List<DsToken>): String? {
        // Newlines are dropped before taking three tokens, so scope(\n billing still yields
        // billing.
        val sig = tokens.filter { it.kind != TokenType.NEWLINE }.take(3)
        return if (sig.size >= 3 && sig[0].hasText("scope")) sig[2].text
            .takeIf { sig[1].kind == TokenType.LPAREN && sig[2].kind == TokenType.IDENT } else null
    }

    /**
     * Lexer errors go into a list that is thrown away, so malformed input still produces a token
     * list.
     */
    private fun tokenize(source: String): List<DsToken> = Lexer(source, errors = mutableListOf()).tokenize()
}
