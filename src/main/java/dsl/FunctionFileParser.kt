/*
 * Turns a functions file into FunctionDecl values. The source is lexed once when the parser is
 * built, and parseFunctions then walks that token list with a single cursor, reading an optional
 * scope header and then one declaration after another until EOF. Headers (name, typed parameters,
 * defaults) are checked token by token, while each body is only brace-matched, cut from the source
 * as raw text and re-tokenized to reject nested fun declarations. Every error is a
 * DsFunctionException whose message starts with the file name and a line of the whole file, and
 * parsing stops at the first error.
 */
package dsl

import ge.devtool.app.e2e.engine.FlowParseException
import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Parses a functions file: an optional `scope(name)` first, then `fun` declarations. The header
 * of each declaration is checked and the body is kept as raw text.
 */
class FunctionFileParser(
    private val source: String,
    private val fileName: String,
) {
    /**
     * Built in the constructor, so a lexing error is thrown by the constructor, rethrown with the
     * file name in front of the lexer's line, column and text.
     */
    private val tokens: List<DsToken> =
        try {
            // Newlines are dropped, so the parser sees one flat stream; each token still carries
            // its own line for messages.
            Lexer(source).tokenize().filter { it.kind != TokenType.NEWLINE }
        } catch (e: FlowParseException) {
            throw DsFunctionException(
                "$fileName line ${e.line}:${e.column} ${e.text}",
                e.line,
                e.column,
                e.text,
            )
        }
    /**
     * Index of the next unread token, shared by every reader below; it only moves forward.
     */
    private var position = 0

    fun parseFunctions(): List<FunctionDecl> {
        // Must run before any declaration is read, because parseScope only looks at the cursor's
        // current token.
        val scope = parseScope()
        val result = mutableListOf<FunctionDecl>()
        // Each parseFunction call consumes one whole declaration or throws, so the loop always
        // moves toward EOF; a file with only EOF gives an empty list.
        while (peek().kind != TokenType.EOF) result.add(parseFunction(scope))
        return result
    }

    /** The file's scope, or null when the first statement is not `scope(…)`. */
    private fun parseScope(): String? {
        // Both `scope` and `(` are needed; `scope` alone is left for parseFunction, which reports
        // it. For `scope(shop)` the cursor moves past four tokens and "shop" is returned.
        if (!isIdent(peek(), "scope") || tokens.getOrNull(position + 1)?.kind != TokenType.LPAREN) return null
        position += 2
        val scope = expect(TokenType.IDENT, "a scope name")
        expect(TokenType.RPAREN, "')'")
        checkNotReserved(scope, "scope")
        return scope.text
    }

    private fun parseFunction(scope: String?): FunctionDecl {
        val funKeyword = advance()
        // A second scope(…) later in the file gets its own message instead of the generic one.
        if (!isIdent(funKeyword, "fun")) {
            fail(
                funKeyword,
                if (isIdent(funKeyword, "scope")) "scope(…) must be the first statement" else "only fun declarations go in a functions file",
            )
        }
        val name = expect(TokenType.IDENT, "a function name")
        checkNotReserved(name, "function")
        expect(TokenType.LPAREN, "'('")
        val parameters = parseParameters()
        // parseParameters has already consumed ')', so '{' must be the very next token.
        val bodyOpen = expect(TokenType.LBRACE, "'{' on the line of fun ${name.text}(…)")
        val bodyClose = skipBody()
        // Character offsets exclude both braces, so the body is the exact source text between
        // them; bodyOpen.end is where that text starts in source.
        val body = source.substring(bodyOpen.end, bodyClose.start)
        checkNoNestedFunctions(body, bodyOpen.line)
        return FunctionDecl(scope, name.text, parameters, body, fileName, funKeyword.line, bodyOpen.line, bodyOpen.end)
    }

    private fun parseParameters(): List<FunctionParam> {
        val result = mutableListOf<FunctionParam>()
        // If EOF comes before ')', expect below fails with "expected a parameter name", so this
        // loop cannot run forever. Since a comma may be followed directly by ')', `(a: text,)` is
        // accepted.
        while (peek().kind != TokenType.RPAREN) {
            val name = expect(TokenType.IDENT, "a parameter name")
            // Parameter names are checked against getCommandNames, whereas scope and function
            // names are checked against getCompletionWords.
            if (name.text in CompletionNames.getCommandNames()) {
                fail(
                    name,
                    "'${name.text}' is a command or word of the syntax; pick another parameter name",
                )
            }
            // Compares against the names already collected, so the second occurrence is the one
            // reported.
            if (result.any { it.name == name.text }) fail(name, "parameter ${name.text} is declared twice")
            expect(TokenType.COLON, "':' and a type after ${name.text}")
            val typeToken = expect(TokenType.IDENT, "a type")
            // fail returns Nothing, so the elvis branch type-checks; the message lists every
            // ParamKind label.
            val type =
                ParamKind.fromLabel(typeToken.text)
                    ?: fail(
                        typeToken,
                        "unknown type '${typeToken.text}'; use ${ParamKind.entries.joinToString { it.label }}",
                    )
            val default =
                if (peek().kind == TokenType.ASSIGN) {
                    advance()
                    parseDefault(name.text, type)
                } else {
                    null
                }
            result.add(FunctionParam(name.text, type, default))
            // After each parameter only ',' or ')' may follow; ')' is left for the loop test to
            // see.
            when (peek().kind) {
                TokenType.COMMA -> advance()
                TokenType.RPAREN -> Unit
                else -> fail(peek(), "expected ',' or ')'")
            }
        }
        advance() // ')'
        return result
    }

    private fun parseDefault(
        param: String,
        type: ParamKind,
    ): String {
        val first = advance()
        // A '-' directly followed by a number is merged with it through DsValueChecks.negated; any
        // other first token is the literal as it stands.
        val literal = if (isMinus(first) && peek().kind == TokenType.NUMBER) DsValueChecks.negated(first, advance()) else first
        // validateLiteral returns a problem text or null; a text aborts with the parameter's name
        // added.
        DsValueChecks.validateLiteral(literal, type)?.let { fail(literal, "default of $param: $it") }
        // The default is kept as its exact source text, not as a parsed value.
        return source.substring(literal.start, literal.end)
    }

    /** Skips to the body's closing '}' and returns it. */
    private fun skipBody(): DsToken {
        // Starts at 1 because '{' is already consumed. For `{ if (x) { a } }` the depth goes
        // 1→2→1→0, and the last '}' is returned.
        var depth = 1
        while (true) {
            val token = advance()
            when (token.kind) {
                TokenType.LBRACE -> depth++
                TokenType.RBRACE -> if (--depth == 0) return token
                // EOF before the matching '}' aborts at the EOF token.
                TokenType.EOF -> fail(token, "'{' is not closed")
                else -> Unit
            }
        }
    }

    /** Rejects a `fun` declared inside a body, reporting lines of the whole file. */
    private fun checkNoNestedFunctions(
        body: String,
        bodyLine: Int,
    ) {
        try {
            DsTokenizer(body).statements().firstOrNull { (it as? Statement.Command)?.call.isNamed("fun") }?.let { statement ->
                val line = statement.line + bodyLine - 1
                throw DsFunctionException(
                    "$fileName line $line: a function can't declare another function",
                    line,
                    1,
                    "a function can't declare another function",
                )
            }
        } catch (e: FlowParseException) {
            // A lexing error with no line is placed on the '{' line; only the line is shifted, the
            // column is passed on as the lexer gave it.
            val line = (e.line ?: 1) + bodyLine - 1
            throw DsFunctionException("$fileName line $line:${e.column} ${e.text}", line, e.column, e.text)
        }
    }

    /**
     * A null call, or a call of any other shape, is never named.
     */
    private fun CallExpr?.isNamed(name: String): Boolean = (this as? CallExpr.Call)?.name == name || (this as? CallExpr.Keyword)?.name == name

    private fun checkNotReserved(
        token: DsToken,
        what: String,
    ) {
        if (token.text in CompletionNames.getCompletionWords()) {
            fail(
                token,
                "'${token.text}' is a command or word of the syntax; pick another $what name",
            )
        }
    }

    private fun peek(): DsToken = tokens[position]

    private fun advance(): DsToken {
        val token = tokens[position]
        // advance stays on EOF once it is reached, so repeated calls keep returning it and peek
        // stays inside the list, provided the token list ends with EOF.
        if (token.kind != TokenType.EOF) position++
        return token
    }

    private fun expect(
        kind: TokenType,
        what: String,
    ): DsToken {
        val token = advance()
        // The mismatched token is already consumed when this fails; since fail throws, that never
        // matters.
        if (token.kind != kind) fail(token, "expected $what")
        return token
    }

    /**
     * Returns Nothing, so it can end any branch or expression; the full message has "fileName line
     * L:C" in front, and the bare message is passed separately.
     */
    private fun fail(
        token: DsToken,
        message: String,
    ): Nothing =
        throw DsFunctionException(
            "$fileName line ${token.line}:${token.column} $message",
            token.line,
            token.column,
            message,
        )
}
