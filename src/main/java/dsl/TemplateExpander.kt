package dsl

import ge.devtool.app.e2e.engine.FlowParseException
import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Puts a call's arguments into a function body: each parameter name used as a value is replaced
 * by the argument as written. A name after `.` or before `=` (a named argument) is left alone.
 * Errors name their place through [lineLabel].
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
        tokens.forEachIndexed { i, token ->
            val arg = args[token.text] ?: return@forEachIndexed
            if (token.kind != TokenType.IDENT || tokens.getOrNull(i - 1)?.kind == TokenType.DOT ||
                tokens.getOrNull(i + 1)?.kind == TokenType.ASSIGN
            ) return@forEachIndexed
            out.append(body, textPos, token.start).append(arg.raw)
            textPos = token.end
        }
        return out.append(body, textPos, body.length).toString()
    }
}
