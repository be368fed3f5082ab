package dsl

import ge.devtool.app.e2e.engine.FlowParseException

/**
 * Stands in a string for a `$` written as `\$`, so `\${name}` is not filled in when the flow runs;
 * [unescapeDollar] turns it back into `$`.
 */
const val placeholderHoldCharacter = '\uE000'

/**
 * Splits DS source into [DsToken]s: 1-based line and column, offsets with an exclusive end,
 * a NEWLINE per line break and EOF last. `//` comments give no token; their offset ranges
 * (inclusive) are kept in [comments]. An error throws a [FlowParseException] with its line and
 * column, or, when [errors] is given, is added there and the character skipped.
 */
class Lexer(
    private val source: String,
    private val errors: MutableList<FlowParseException>? = null,
) {
    private val tokens = mutableListOf<DsToken>()
    private var pos = 0
    private var line = 1
    private var lineStart = 0

    /** The inclusive offset range of each `//` comment, filled by [tokenize]. */
    val comments = mutableListOf<IntRange>()

    fun tokenize(): List<DsToken> {
        while (pos < source.length) {
            val c = source[pos]
            when {
                c == '\n' -> {
                    add(TokenType.NEWLINE, "\n", pos, pos + 1)
                    pos++
                    line++
                    lineStart = pos
                }
                c == ' ' || c == '\t' || c == '\r' -> pos++
                source.startsWith("//", pos) -> skipComment()
                c == '"' -> readString()
                c.isDigit() -> readNumber()
                c.isLetter() || c == '_' -> readWhile(TokenType.IDENT) { it.isLetterOrDigit() || it == '_' }
                c == '@' -> readParam()
                else -> readSymbol(c)
            }
        }
        add(TokenType.EOF, "", pos, pos)
        return tokens
    }

    private fun skipComment() {
        val end = source.indexOf('\n', pos).let { if (it < 0) source.length else it }
        comments += pos until end
        pos = end
    }

    private fun readWhile(kind: TokenType, accept: (Char) -> Boolean) {
        val start = pos
        while (pos < source.length && accept(source[pos])) pos++
        add(kind, source.substring(start, pos), start, pos)
    }

    /** A number, a duration (`500ms`, `1.5s`) or a percent (`40%`); the text is as written. */
    private fun readNumber() {
        val start = pos
        while (pos < source.length && source[pos].isDigit()) pos++
        if (source.getOrNull(pos) == '.' && source.getOrNull(pos + 1)?.isDigit() == true) {
            pos++
            while (pos < source.length && source[pos].isDigit()) pos++
        }
        // The longest unit first, so `5ms` is not read as 5 minutes and an `s`.
        val unit = ExpressionSyntax.getDurationUnits().keys.map { it as String }.sortedByDescending { it.length }
            .firstOrNull { source.startsWith(it, pos) && !isIdentChar(source.getOrNull(pos + it.length)) }
        val kind = when {
            unit != null -> TokenType.DURATION.also { pos += unit.length }
            source.getOrNull(pos) == '%' -> TokenType.PERCENT.also { pos++ }
            else -> TokenType.NUMBER
        }
        add(kind, source.substring(start, pos), start, pos)
    }

    /** `@key`, `@app.key`, `@profile.name.key`; a hyphen is kept so the reference check can point at it. */
    private fun readParam() {
        val start = pos
        pos++
        if (!isIdentStart(source.getOrNull(pos))) return error(start, "@ starts a param: write @key")
        while (true) {
            while (pos < source.length && (isIdentChar(source[pos]) || source[pos] == '-')) pos++
            if (source.getOrNull(pos) == '.' && isIdentStart(source.getOrNull(pos + 1))) pos++ else break
        }
        add(TokenType.PARAM, source.substring(start, pos), start, pos)
    }

    /** A quoted string, or a raw `"""…"""` one; the token's text is the content without quotes. */
    private fun readString() {
        val start = pos
        val startLine = line
        val startColumn = column(start)
        if (source.startsWith("\"\"\"", pos)) {
            val close = source.indexOf("\"\"\"", pos + 3)
            if (close < 0) return error(start, "the text opened by \"\"\" is not closed", skipTo = source.length)
            val text = source.substring(pos + 3, close)
            pos = close + 3
            tokens += DsToken(TokenType.STRING, text, startLine, startColumn, start, pos)
            text.forEachIndexed { i, ch -> if (ch == '\n') { line++; lineStart = start + 3 + i + 1 } }
            return
        }
        val text = StringBuilder()
        pos++
        while (true) {
            val c = source.getOrNull(pos)
            if (c == null || c == '\n') return error(start, "the text is not closed: add \" at its end", skipTo = pos)
            pos++
            when (c) {
                '"' -> break
                '\\' -> {
                    val escaped = source.getOrNull(pos) ?: continue
                    pos++
                    text.append(
                        when (escaped) {
                            'n' -> '\n'
                            't' -> '\t'
                            '$' -> placeholderHoldCharacter
                            else -> escaped
                        },
                    )
                }
                else -> text.append(c)
            }
        }
        add(TokenType.STRING, text.toString(), start, pos)
    }

    private fun readSymbol(c: Char) {
        val start = pos
        val two = source.substring(pos, minOf(pos + 2, source.length))
        if (two in ExpressionSyntax.getOperators()) {
            pos += 2
            return add(TokenType.OPERATOR, two, start, pos)
        }
        val kind = when (c) {
            '(' -> TokenType.LPAREN
            ')' -> TokenType.RPAREN
            '{' -> TokenType.LBRACE
            '}' -> TokenType.RBRACE
            '[' -> TokenType.LBRACKET
            ']' -> TokenType.RBRACKET
            ',' -> TokenType.COMMA
            '.' -> TokenType.DOT
            '=' -> TokenType.ASSIGN
            ':' -> TokenType.COLON
            '<', '>', '+', '-', '*', '/' -> TokenType.OPERATOR
            else -> return error(start, "unexpected '$c'")
        }
        pos++
        add(kind, c.toString(), start, pos)
    }

    private fun add(kind: TokenType, text: String, start: Int, end: Int) {
        tokens += DsToken(kind, text, line, column(start), start, end)
    }

    private fun column(offset: Int): Int = offset - lineStart + 1

    /** Reports an error at [offset] and goes on past [skipTo], or throws when no list was given. */
    private fun error(offset: Int, text: String, skipTo: Int = offset + 1) {
        val e = FlowParseException(line, column(offset), text)
        if (errors == null) throw e
        errors += e
        pos = skipTo
    }

    private fun isIdentStart(c: Char?): Boolean = c != null && (c.isLetter() || c == '_')

    private fun isIdentChar(c: Char?): Boolean = c != null && (c.isLetterOrDigit() || c == '_')
}
