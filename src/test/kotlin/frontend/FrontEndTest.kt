/*
 * Tests the front end of the flow language. It checks Lexer token kinds and positions; DsTokenizer
 * statements, comment ranges and parse errors; the CallExpr and Statement tree built for chains,
 * named arguments and else-if chains; and ExpressionEvaluator and ExpressionPrinter on hand-built
 * expression tokens.
 */
package frontend

import dsl.CallExpr
import dsl.DsTokenizer
import dsl.ExpressionEvaluator
import dsl.Lexer
import dsl.Statement
import dsl.Token
import dsl.TokenType
import dsl.TokenValue
import ge.devtool.app.e2e.engine.FlowParseException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FrontEndTest {

    @Test
    fun `durations, percents, params and operators are tokens of their own`() {
        // The line comment produces no token, but the newline after it does.
        val tokens = Lexer("wait(500ms) // pause\nx = -2s + 40% >= @profile.a.b").tokenize()

        assertEquals(
            listOf(
                TokenType.IDENT, TokenType.LPAREN, TokenType.DURATION, TokenType.RPAREN, TokenType.NEWLINE,
                TokenType.IDENT, TokenType.ASSIGN, TokenType.OPERATOR, TokenType.DURATION, TokenType.OPERATOR,
                TokenType.PERCENT, TokenType.OPERATOR, TokenType.PARAM, TokenType.EOF,
            ),
            tokens.map { it.kind },
        )
        val percent = tokens[10]
        assertEquals("40%", percent.text)
        assertEquals(2, percent.line)
        assertEquals(11, percent.column)
        assertEquals(percent.start + 3, percent.end)
        assertEquals("@profile.a.b", tokens[12].text)

        val call = (DsTokenizer("wait(1.5s, at = 40%)").statements().single() as Statement.Command).call as CallExpr.Call
        assertEquals(CallExpr.Duration(1500, 1), call.args.single())
        assertEquals("at" to CallExpr.Percent("40", 1), call.namedArgs.single())
    }

    @Test
    fun `comments give no tokens and keep their ranges`() {
        // The "//" inside the string literal is not a comment. Comment ranges are inclusive at
        // both ends, hence last + 1 in substring.
        val source = "tap(\"a // b\") // note\n// whole line\nback"
        val tokenizer = DsTokenizer(source)

        assertEquals(listOf("// note", "// whole line"), tokenizer.getComments().map { source.substring(it.first, it.last + 1) })
        // Token 2 is the string, coming after tap and the opening parenthesis.
        assertEquals("a // b", tokenizer.getTokens()[2].text)
        assertEquals(2, tokenizer.statements().size)
    }

    @Test
    fun `a missing parenthesis names its line and column`() {
        val e = assertThrows<FlowParseException> { DsTokenizer("back\ntap(id(\"a\")\nback").statements() }
        assertEquals(2, e.line)
        assertEquals(12, e.column)
        assertEquals("line 2:12 expected ')'", e.message)

        val errors = mutableListOf<FlowParseException>()
        val statements = DsTokenizer("tap(\"a\"\nback\nwait(,)\nlog(\"ok\")", errors).statements()
        assertEquals(listOf(1, 3), errors.map { it.line })
        assertEquals(listOf(2, 4), statements.map { it.line })
    }

    @Test
    fun `chains, named arguments, blocks and else if chains`() {
        val source = """
            tap(id("a").below("b").index(0)).type(@password)
            val total = numberOf(id("t")) * 2
            if (platform == ios && visible("Allow")) {
                tap("Allow")
            } else if (visible("OK")) {
                tap("OK")
            } else {
                retry(times = 3) {
                    back
                }
            }
        """.trimIndent()
        // There are three top-level statements. The else-if chain is nested inside the first If
        // rather than being separate statements.
        val (command, assign, branch) = DsTokenizer(source).statements()

        val type = (command as Statement.Command).call as CallExpr.Call
        assertEquals("type", type.name)
        assertEquals("@password", (type.args.single() as CallExpr.Identifier).name)
        // Chained calls nest through receiver: type's receiver is the tap call, whose argument
        // index(0) has below as its receiver, and below's receiver is id.
        val tap = type.receiver as CallExpr.Call
        val index = tap.args.single() as CallExpr.Call
        // generateSequence follows receivers until one is not a Call, which yields the chain from
        // outermost to innermost.
        assertEquals(listOf("index", "below", "id"), generateSequence<CallExpr>(index) { (it as? CallExpr.Call)?.receiver }.map { (it as CallExpr.Call).name }.toList())

        assertEquals("total", (assign as Statement.Assign).name)
        assertTrue(assign.declares)
        assertEquals("*", (assign.value as CallExpr.Operation).operator)

        val first = branch as Statement.If
        assertEquals("&&", (first.condition as CallExpr.Operation).operator)
        assertEquals(3 to 11, first.line to first.endLine)
        val second = first.elseBody!!.single() as Statement.If
        assertEquals(5, second.line)
        val retry = second.elseBody!!.single() as Statement.Command
        // back has no parentheses, so it is stored as a Keyword with its line number, 9.
        assertEquals(CallExpr.Keyword("back", 9), (retry.block!!.single() as Statement.Command).call)
        assertEquals("times" to CallExpr.NumberLiteral("3", 8), (retry.call as CallExpr.Call).namedArgs.single())
    }

    @Test
    fun `expressions evaluate with the flow's variables`() {
        // Each Token here is an expression node with a left operand, an operator and a right
        // operand. Nested wraps an inner expression.
        val sum = Token(TokenValue.Identifier("total"), "+", TokenValue.Literal("5"))
        val check = Token(TokenValue.Literal("15.004"), "==", TokenValue.Nested(sum))
        // With total = 10, the sum 10 + 5 is shown as "15", with no decimal part.
        assertEquals("15", ExpressionEvaluator.evaluate(sum, mapOf("total" to "10")).shown)
        // 15.004 and 15 differ by 0.004, which is within the tolerance of 0.01, so the check
        // holds. Without that argument it does not hold.
        assertTrue(ExpressionEvaluator.evaluate(check, mapOf("total" to "10"), tolerance = 0.01).holds)
        assertFalse(ExpressionEvaluator.evaluate(check, mapOf("total" to "10")).holds)
        assertEquals("15.004 == total + 5", dsl.ExpressionPrinter.print(check))
    }
}
