/*
 * Tests function files. FunctionFileParser reads functions under a scope, with typed and defaulted
 * parameters, and FunctionTable holds them. UnitExpander then turns a flow calling Scope.name(...)
 * into plain flow text, which runFlow executes. findErrors returns each bad call as a source range
 * with a message, while expand and parseFunctions throw DsFunctionException.
 */
package frontend

import dsl.FlowStatus
import dsl.FunctionFileParser
import dsl.FunctionTable
import dsl.UnitExpander
import engine.RecordingDevice
import engine.failures
import engine.logLines
import engine.runFlow
import ge.devtool.app.e2e.engine.ds.DsFunctionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FunctionFilesTest {
    /**
     * Declares one function, login, under scope Auth. user is required and pin defaults to 1234;
     * the body types user and logs both values.
     */
    private val functions = """
        scope(Auth)
        fun login(user: string, pin: number = 1234) {
            tap(id("email"))
            type(user)
            log("signing in ${'$'}{user} with ${'$'}{pin}")
        }
    """.trimIndent()

    private val table = FunctionTable(FunctionFileParser(functions, "auth.ds").parseFunctions())

    @Test
    fun `a variable passed to a function is typed as its value, and the body's strings show the arguments`() {
        val device = RecordingDevice()
        // The expanded text runs login's body with user bound to the value of mail.
        val flow = UnitExpander(table, "flow").expand("val mail = \"zed@example.com\"\nAuth.login(user = mail)\n")

        val outcome = runFlow(flow, device)

        assertEquals(FlowStatus.PASSED, outcome.status, outcome.failures().toString())
        // The device receives the string value of mail, quoted, rather than the variable's name.
        assertTrue("typeText \"zed@example.com\"" in device.calls, device.calls.toString())
        // The default fills the parameter the call leaves out.
        assertEquals(listOf("signing in zed@example.com with 1234"), outcome.logLines())
    }

    @Test
    fun `a bad call is reported with its place`() {
        val flow = "tap(\"A\")\nAuth.login(usr = \"ann\")\nAuth.login(user = 5)\nAuth.logout()\n"

        val errors = UnitExpander(table, "flow").findErrors(flow, "flow.ds")

        assertEquals(3, errors.size, errors.toString())
        val (range, message) = errors[0]
        // Ranges are inclusive, and the first one covers the scope name at the start of the call.
        assertEquals("Auth", flow.substring(range.first, range.last + 1))
        assertTrue("no parameter usr" in message, message)
        assertTrue("is no string" in errors[1].second, errors[1].second)
        assertTrue("unknown function Auth.logout" in errors[2].second, errors[2].second)
        // A required parameter with no default that the call leaves out is an error. The message
        // gives the line, the unit name, and the parameter's name and type.
        val e = assertThrows<DsFunctionException> { UnitExpander(table, "flow").expand("Auth.login()\n") }
        assertEquals("line 1 of 'flow': login needs user (string)", e.message)
    }

    @Test
    fun `a functions file is checked as it is read`() {
        val e = assertThrows<DsFunctionException> {
            // Column 10 is where "text" starts in "fun a(x: text)". The message lists the accepted
            // types.
            FunctionFileParser("fun a(x: text) {\n}\n", "f.ds").parseFunctions()
        }
        assertEquals("f.ds line 1:10 unknown type 'text'; use boolean, string, number, duration", e.message)
        val nested = assertThrows<DsFunctionException> {
            FunctionFileParser("fun a() {\n    tap(\"x\")\n    fun b() {\n    }\n}\n", "f.ds").parseFunctions()
        }
        assertEquals("f.ds line 3: a function can't declare another function", nested.message)
    }
}
