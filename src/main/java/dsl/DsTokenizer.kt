/*
 * Turns DS source into a statement tree. A Lexer builds the token list once, at construction, and
 * an inner recursive-descent parser walks it by index on first request. Statements are separated
 * by line breaks, except inside parentheses and brackets, where a nesting counter makes the parser
 * step over them. Each statement keeps its first line, last line, raw source text and offset span.
 * When an error list is given, a failed statement is recorded; the parser then rewinds to its
 * first token, skips it by line and brace depth, and carries on.
 */
package dsl

import ge.devtool.app.e2e.engine.FlowParseException

/**
 * Reads DS source into [Statement]s, with its tokens and comment ranges. A statement that doesn't
 * parse throws a [FlowParseException] with its line and column; when [errors] is given, the error
 * is added there instead and the statement skipped, so the others are still read.
 */
class DsTokenizer(
    private val source: String,
    private val errors: MutableList<FlowParseException>? = null,
) {
    /**
     * The lexer gets the same error list and runs here, before any parsing.
     */
    private val lexer = Lexer(source, errors)
    private val tokens: List<DsToken> = lexer.tokenize()
    /**
     * Parsed once, on the first statements() call; getTokens never triggers parsing.
     */
    private val statements: List<Statement> by lazy { StatementParser().parseAll() }

    fun getTokens(): List<DsToken> = tokens

    /** The inclusive offset range of each `//` comment. */
    fun getComments(): List<IntRange> = lexer.comments

    fun statements(): List<Statement> = statements

    /**
     * Keeps one cursor into tokens and relies on that list ending with EOF: advance never moves
     * past it, so indexing stays in range.
     */
    private inner class StatementParser {
        private var position = 0

        /** Parens and brackets open at the current token; line breaks inside them are skipped. */
        private var nesting = 0

        fun parseAll(): List<Statement> = parseStatements(open = null)

        /** Statements up to EOF, or up to the `}` of the block opened by [open], which is left for the caller. */
        private fun parseStatements(open: DsToken?): List<Statement> {
            val result = mutableListOf<Statement>()
            while (true) {
                skipNewlines()
                val token = peek()
                if (token.kind == TokenType.EOF) {
                    // An unclosed block fails at its '{'. The error leaves this loop and is caught
                    // by the enclosing statement's handler, so the whole outer statement is
                    // skipped.
                    if (open != null) fail(open, "'{' is not closed: add '}'")
                    return result
                }
                if (token.kind == TokenType.RBRACE) {
                    // Inside a block, the '}' is left for parseBlock to consume; at the top level
                    // it has no partner, so it is reported and stepped over.
                    if (open != null) return result
                    val e = FlowParseException(token.line, token.column, "'}' has no '{'")
                    if (errors == null) throw e
                    errors += e
                    position++
                    continue
                }
                // Remembered so that recovery restarts from the statement's first token.
                val start = position
                try {
                    result += parseStatement()
                    val end = peek()
                    // A statement must end its line: f("a") f("b") fails here, while { f("a") }
                    // passes because '}' is allowed.
                    if (end.kind != TokenType.NEWLINE && end.kind != TokenType.EOF && end.kind != TokenType.RBRACE) {
                        fail(end, "expected a new line after the statement, not '${end.text}'")
                    }
                } catch (e: FlowParseException) {
                    if (errors == null) throw e
                    errors += e
                    // A failure inside parentheses may leave nesting raised; resetting it keeps
                    // line breaks meaningful for the skip and for the next statement.
                    nesting = 0
                    position = start
                    skipStatement(e.line ?: 0)
                }
            }
        }

        /** Skips to the end of [errorLine], or past the block that starts on it. */
        private fun skipStatement(errorLine: Int) {
            // Line breaks count only at brace depth 0 and only from the error's line on, so a
            // statement spanning several lines is skipped through the line that failed. A '}' that
            // closes a brace opened here is consumed; one at depth 0 belongs to an enclosing block
            // and is left.
            var depth = 0
            while (true) {
                val token = tokens[position]
                when (token.kind) {
                    TokenType.EOF -> return
                    TokenType.NEWLINE -> if (depth == 0 && token.line >= errorLine) return
                    TokenType.LBRACE -> depth++
                    TokenType.RBRACE -> if (depth == 0) return else if (--depth == 0) {
                        position++
                        return
                    }
                    else -> Unit
                }
                position++
            }
        }

        private fun parseStatement(): Statement {
            val first = peek()
            // Keywords are recognised only together with the token after them: if needs '(', and
            // val or fun needs a name, so a bare if parses as an ordinary name or call.
            return when {
                isIdent(first, "if") && peekAt(1).kind == TokenType.LPAREN -> parseIf()
                isIdent(first, "val") && peekAt(1).kind == TokenType.IDENT -> {
                    advance()
                    parseAssign(first, declares = true)
                }
                // `fun name(…) { … }` is read as a command named fun, for the checks that refuse it here.
                isIdent(first, "fun") && peekAt(1).kind == TokenType.IDENT -> parseFun()
                first.kind == TokenType.IDENT && isAssignment() -> parseAssign(first, declares = false)
                else -> {
                    val call = parseExpression()
                    val block = if (peek().kind == TokenType.LBRACE) parseBlock() else null
                    // Anything else is an expression, optionally followed on the same line by a
                    // '{' block, as in name(…) { … }.
                    Statement.Command(call, block, first.line, raw(first), lastLine(), span(first))
                }
            }
        }

        /** `name = …` or `a.b = …`. */
        private fun isAssignment(): Boolean {
            // Offset 0 is the first name. The loop steps over .name pairs and then looks for '=':
            // a.b.c = 1 reaches '=' at offset 5, while a.b(1) stops at '(' and is not an
            // assignment.
            var i = 1
            while (peekAt(i).kind == TokenType.DOT && peekAt(i + 1).kind == TokenType.IDENT) i += 2
            return peekAt(i).kind == TokenType.ASSIGN
        }

        private fun parseAssign(first: DsToken, declares: Boolean): Statement.Assign {
            val name = StringBuilder(expect(TokenType.IDENT, "a name after val").text)
            while (peek().kind == TokenType.DOT) {
                advance()
                name.append('.').append(expect(TokenType.IDENT, "a name after '.'").text)
            }
            expect(TokenType.ASSIGN, "'=' after ${name}")
            val value = parseExpression()
            return Statement.Assign(name.toString(), value, declares, first.line, raw(first), lastLine(), span(first))
        }

        private fun parseIf(): Statement.If {
            val first = advance()
            expect(TokenType.LPAREN, "'(' after if")
            // Raised so the condition may span lines.
            nesting++
            val condition = parseExpression()
            expectClose(TokenType.RPAREN, "')'")
            nesting--
            val body = parseBlock()
            var elseBody: List<Statement>? = null
            // Line breaks are skipped to find an else on a later line. When none follows, the
            // position is restored so the break stays as this statement's end for the check in
            // parseStatements.
            val afterBody = position
            skipNewlines()
            if (isIdent(peek(), "else")) {
                advance()
                // else if nests the next if as the only statement of the else branch.
                elseBody = if (isIdent(peek(), "if") && peekAt(1).kind == TokenType.LPAREN) listOf(parseIf()) else parseBlock()
            } else {
                position = afterBody
            }
            return Statement.If(condition, body, elseBody, first.line, raw(first), lastLine(), span(first))
        }

        private fun parseFun(): Statement.Command {
            val first = advance()
            val name = advance()
            // The parameter list is passed over unparsed, line breaks included, up to the body's
            // '{'; without one, parseBlock fails at EOF.
            while (peek().kind != TokenType.LBRACE && peek().kind != TokenType.EOF) advance()
            val block = parseBlock()
            // The declared name becomes the sole argument, as a keyword, of a call named fun.
            val call = CallExpr.Call("fun", listOf(CallExpr.Keyword(name.text, name.line)), emptyList(), first.line)
            return Statement.Command(call, block, first.line, raw(first), lastLine(), span(first))
        }

        private fun parseBlock(): List<Statement> {
            // Blocks don't raise nesting, so the statements inside still end at line breaks;
            // parseStatements stops before the '}', which is consumed here.
            val open = expect(TokenType.LBRACE, "'{'")
            val body = parseStatements(open)
            expect(TokenType.RBRACE, "'}'")
            return body
        }

        private fun parseExpression(level: Int = 0): CallExpr {
            // One level per operator set, from index 0 (the loosest) down to unary. Each level is
            // left-associative, so a op b op c groups as (a op b) op c.
            if (level == operatorSets.size) return parseUnary()
            var left = parseExpression(level + 1)
            while (peek().kind == TokenType.OPERATOR && peek().text in operatorSets[level]) {
                val operator = advance().text
                left = CallExpr.Operation(left, operator, parseExpression(level + 1), left.line)
            }
            return left
        }

        private fun parseUnary(): CallExpr {
            val token = peek()
            // Minus recurses on itself and binds tighter than any binary operator. Postfix calls
            // bind tighter still, so -a.b() negates a.b().
            if (isMinus(token)) {
                advance()
                return CallExpr.Unary("-", parseUnary(), token.line)
            }
            return parsePostfix(parsePrimary())
        }

        /** `.name(…)` calls chained on [receiver]; `a.b` without parentheses is one dotted name. */
        private fun parsePostfix(receiver: CallExpr): CallExpr {
            var expr = receiver
            while (peek().kind == TokenType.DOT) {
                advance()
                val name = expect(TokenType.IDENT, "a name after '.'")
                expr = if (peek().kind == TokenType.LPAREN) {
                    parseCall(name, expr)
                } else if (expr is CallExpr.Keyword) {
                    // Plain dotted names fold into one keyword: a.b.c becomes Keyword("a.b.c").
                    // After a call, a name without '(' fails, so a.b(1).c is an error.
                    CallExpr.Keyword("${expr.name}.${name.text}", expr.line)
                } else {
                    fail(peek(), "expected '(' after .${name.text}")
                }
            }
            return expr
        }

        private fun parsePrimary(): CallExpr {
            val token = advance()
            return when (token.kind) {
                TokenType.STRING -> CallExpr.StringLiteral(token.text, token.line, token.column)
                TokenType.NUMBER -> CallExpr.NumberLiteral(token.text, token.line)
                TokenType.DURATION -> CallExpr.Duration(durationMillis(token.text), token.line)
                TokenType.PERCENT -> CallExpr.Percent(token.text.removeSuffix("%"), token.line)
                TokenType.PARAM ->
                    CallExpr.Identifier(token.text, token.line, DsAtSyntax.checkReference(source, token.start, token.end))
                TokenType.IDENT ->
                    if (peek().kind == TokenType.LPAREN) parseCall(token, null) else CallExpr.Keyword(token.text, token.line)
                TokenType.LPAREN -> {
                    nesting++
                    val inner = parseExpression()
                    expectClose(TokenType.RPAREN, "')'")
                    nesting--
                    inner
                }
                TokenType.LBRACKET -> {
                    nesting++
                    val items = mutableListOf<CallExpr>()
                    // A trailing comma is accepted: after [a, b,] the loop sees ']' and stops, and
                    // [] gives an empty list.
                    while (peek().kind != TokenType.RBRACKET && peek().kind != TokenType.EOF) {
                        items += parseExpression()
                        if (peek().kind != TokenType.COMMA) break
                        advance()
                    }
                    expectClose(TokenType.RBRACKET, "']'")
                    nesting--
                    CallExpr.ListStep(items, token.line)
                }
                // Reached when a value is missing, for example x = at the end of a line.
                TokenType.EOF, TokenType.NEWLINE -> fail(token, "expected a value")
                else -> fail(token, "unexpected '${token.text}'")
            }
        }

        /** `name(arg, key = value, …)`; the `(` is next. */
        private fun parseCall(name: DsToken, receiver: CallExpr?): CallExpr.Call {
            expect(TokenType.LPAREN, "'('")
            nesting++
            val args = mutableListOf<CallExpr>()
            val namedArgs = mutableListOf<Pair<String, CallExpr>>()
            while (peek().kind != TokenType.RPAREN && peek().kind != TokenType.EOF) {
                // A name followed by '=' starts a named argument, so f("OK", timeout = 5s) gives
                // one unnamed argument and the pair timeout to a Duration.
                if (peek().kind == TokenType.IDENT && peekAt(1).kind == TokenType.ASSIGN) {
                    val key = advance().text
                    advance()
                    namedArgs += key to parseExpression()
                } else {
                    // Once a named argument has been seen, any later unnamed one is refused.
                    if (namedArgs.isNotEmpty()) fail(peek(), "unnamed arguments go before named ones")
                    args += parseExpression()
                }
                if (peek().kind != TokenType.COMMA) break
                advance()
            }
            expectClose(TokenType.RPAREN, "')'")
            nesting--
            return CallExpr.Call(name.text, args, namedArgs, name.line, receiver)
        }

        private fun durationMillis(text: String): Long {
            // The unit is whatever follows the leading digits and dots. The amount may be
            // fractional and is rounded after scaling, so if the unit table gives s as 1000, 1.5s
            // gives 1500.
            val unit = text.trimStart { it.isDigit() || it == '.' }
            val amount = text.removeSuffix(unit).toDouble()
            return Math.round(amount * (ExpressionSyntax.getDurationUnits()[unit] as Long))
        }

        /**
         * A closing `)` or `]`. When the line ends first, the error sits just past the last token
         * read, where the closing mark is missing.
         */
        private fun expectClose(kind: TokenType, what: String) {
            val token = peek()
            if (token.kind == kind) {
                advance()
                return
            }
            val last = tokens[lastIndex()]
            // Inside parentheses, peek has already skipped line breaks, so a token on a later line
            // means the closing mark is missing. For example, a last token at column 5 spanning 4
            // characters puts the error at column 9.
            if (token.kind == TokenType.EOF || token.line != last.line) {
                throw FlowParseException(last.line, last.column + (last.end - last.start), "expected $what")
            }
            fail(token, "expected ',' or $what, not '${token.text}'")
        }

        /**
         * Offsets from the statement's first token to the end of the last token read, end
         * exclusive.
         */
        private fun span(first: DsToken): IntRange = first.start until tokens[lastIndex()].end

        /**
         * The exact source slice, including any comments and spacing inside the statement.
         */
        private fun raw(first: DsToken): String = source.substring(first.start, tokens[lastIndex()].end)

        private fun lastLine(): Int = tokens[lastIndex()].line

        /** The last token read that isn't a line break. */
        private fun lastIndex(): Int {
            var i = position - 1
            while (i > 0 && tokens[i].kind == TokenType.NEWLINE) i--
            return maxOf(i, 0)
        }

        private fun skipNewlines() {
            while (tokens[position].kind == TokenType.NEWLINE) position++
        }

        private fun peek(): DsToken {
            // This is where nesting takes effect. Inside parentheses or brackets, line breaks are
            // consumed before looking; outside them, they are returned and end statements.
            if (nesting > 0) skipNewlines()
            return tokens[position]
        }

        /** The token [offset] places ahead, counting line breaks only outside parentheses. */
        private fun peekAt(offset: Int): DsToken {
            // Looks ahead without moving position and stops at EOF however large offset is. At
            // nesting 0, val followed by a line break sees NEWLINE at offset 1, so it is not read
            // as a declaration.
            var i = position
            var left = offset
            while (true) {
                if (nesting > 0) while (tokens[i].kind == TokenType.NEWLINE) i++
                if (left == 0 || tokens[i].kind == TokenType.EOF) return tokens[i]
                i++
                left--
            }
        }

        private fun advance(): DsToken {
            val token = peek()
            if (token.kind != TokenType.EOF) position++
            return token
        }

        private fun expect(kind: TokenType, what: String): DsToken {
            val token = peek()
            if (token.kind != kind) fail(token, "expected $what")
            return advance()
        }

        /**
         * Returns Nothing, so it can end a when branch or an expression, as in parsePostfix and
         * parsePrimary.
         */
        private fun fail(token: DsToken, text: String): Nothing =
            throw FlowParseException(token.line, token.column, text)
    }
}
