package frontend

import dsl.CallExpr
import dsl.DsTokenizer
import dsl.FunctionFileParser
import dsl.FunctionTable
import dsl.Statement
import dsl.UnitExpander
import ge.devtool.app.e2e.engine.ds.DsFunctionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FunctionFilesTest {
    private val functions = """
        scope(Auth)
        fun login(user: string, pin: number = 1234) {
            tap("Login")
            type(user, into = "Email")
            type(pin, into = "PIN")
        }
    """.trimIndent()

    private val table = FunctionTable(FunctionFileParser(functions, "auth.ds").parseFunctions())

    @Test
    fun `a call is expanded into the function's steps, which then parse`() {
        val expanded = UnitExpander(table, "flow").expand("launchApp(\"shop\")\nAuth.login(user = \"ann\")\nback\n")

        val calls = DsTokenizer(expanded).statements().map { ((it as Statement.Command).call as? CallExpr.Call)?.name ?: "back" }
        assertEquals(listOf("launchApp", "tap", "type", "type", "back"), calls)
        assertTrue("type(\"ann\", into = \"Email\")" in expanded, expanded)
        // The default fills the parameter the call leaves out.
        assertTrue("type(1234, into = \"PIN\")" in expanded, expanded)
        assertTrue(expanded.contains("//\u2063call 2 2 login"), expanded)
    }

    @Test
    fun `a bad call is reported with its place`() {
        val flow = "tap(\"A\")\nAuth.login(usr = \"ann\")\nAuth.login(user = 5)\nAuth.logout()\n"

        val errors = UnitExpander(table, "flow").findErrors(flow, "flow.ds")

        assertEquals(3, errors.size, errors.toString())
        val (range, message) = errors[0]
        assertEquals("Auth", flow.substring(range.first, range.last + 1))
        assertTrue("no parameter usr" in message, message)
        assertTrue("is no string" in errors[1].second, errors[1].second)
        assertTrue("unknown function Auth.logout" in errors[2].second, errors[2].second)
        val e = assertThrows<DsFunctionException> { UnitExpander(table, "flow").expand("Auth.login()\n") }
        assertEquals("line 1 of 'flow': login needs user (string)", e.message)
    }

    @Test
    fun `a functions file is checked as it is read`() {
        val e = assertThrows<DsFunctionException> {
            FunctionFileParser("fun a(x: text) {\n}\n", "f.ds").parseFunctions()
        }
        assertEquals("f.ds line 1:10 unknown type 'text'; use boolean, string, number, duration", e.message)
        val nested = assertThrows<DsFunctionException> {
            FunctionFileParser("fun a() {\n    tap(\"x\")\n    fun b() {\n    }\n}\n", "f.ds").parseFunctions()
        }
        assertEquals("f.ds line 3: a function can't declare another function", nested.message)
    }
}
