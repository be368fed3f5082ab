/*
 * Rewrites a function body's source text token by token: expand lexes the body, swaps only the
 * tokens it should, and copies whatever lies between tokens unchanged. String tokens go through
 * fillPlaceholders, and each instance holds one call's arguments.
 */
package dsl

import ge.devtool.app.e2e.engine.FlowParseException
import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Puts a call's arguments into a function body: each parameter name used as a value is replaced
 * by the argument as written, a variable by `"${name}"` so that its value is read when the flow
 * runs, and `${param}` in a string of the body by the argument's text. A name after `.` or before
 * `=` (a named argument) is left alone. Errors name their place through [lineLabel].
 */
class TemplateExpander(
    private val args: Map<String, DsArg>,
    private val lineLabel: (Int) -> String,
) {
    fun expand(body: String): String {
        val tokens = try {
            Lexer(body).tokenize()
        } catch (e: FlowParseException) {
            throw DsFunctionException("${lineLabel(e.line ?: 1)}: ${e.text}", null, null, e.text)
        }
        val out = StringBuilder()
        var textPos = 0
        // textPos marks how far body has been copied; a token that is left alone is not appended
        // here but ends up in the next gap or in the final tail.
        tokens.forEachIndexed { i, token ->
            val text = when {
                token.kind == TokenType.STRING -> fillPlaceholders(body.substring(token.start, token.end))
                token.kind != TokenType.IDENT || tokens.getOrNull(i - 1)?.kind == TokenType.DOT ||
                    tokens.getOrNull(i + 1)?.kind == TokenType.ASSIGN -> null
                else -> args[token.text]?.let { if (isVariable(it)) "\"\${${it.text}}\"" else it.raw }
            } ?: return@forEachIndexed
            // For example, with body `tap(user)` and user given as `name`, the gap `tap(` is
            // copied, then `"${name}"`, then `)` as the tail.
            out.append(body, textPos, token.start).append(text)
            textPos = token.end
        }
        return out.append(body, textPos, body.length).toString()
    }

    /** `${param}` in a string literal, written as it stands in the source; `\${…}` is plain text. */
    private fun fillPlaceholders(literal: String): String = placeholder.replace(literal) { match ->
        val arg = args[match.groupValues[1]] ?: return@replace match.value
        when {
            isVariable(arg) -> "\${${arg.text}}"
            // A string argument goes in without its outer quotes, re-quoted by DsFormatter.quote
            // first so that its text sits inside the literal.
            arg.kind == TokenType.STRING -> DsFormatter.quote(arg.text).removeSurrounding("\"")
            else -> arg.raw
        }
    }

    /** A plain identifier other than true and false is a variable of the calling flow. */
    private fun isVariable(arg: DsArg) = arg.kind == TokenType.IDENT && arg.text != "true" && arg.text != "false"

    private companion object {
        /**
         * The lookbehind skips a backslash-escaped placeholder; names with no argument are left
         * unchanged.
         */
        val placeholder = Regex("""(?<!\\)\$\{([A-Za-z_][A-Za-z0-9_]*)}""")
    }
}
