/*
 * Tests the editor-side analysis of flow scripts. DsAnalyzer.analyze turns source text into
 * tokens, commands, comment ranges and diagnostics. It can also take a map of translation
 * scenarios or a FunctionTable built by FunctionFileParser. DsLineFilter picks the setup
 * statements to replay when a run starts at a given line. Diagnostic lines and columns count from
 * 1, and setup statement line indices count from 0.
 */
package tools

import dsl.DsAnalyzer
import dsl.DsLineFilter
import dsl.DsSetupStatement
import dsl.FunctionFileParser
import dsl.FunctionTable
import dsl.InteractionCommand
import dsl.Severity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorTest {

    @Test
    fun `analysis gives tokens, commands and the diagnostics with severity and code`() {
        // The comment range 0..7 is inclusive and spans the eight characters of "// start".
        val clean = DsAnalyzer.analyze("// start\ntap(\"Log in\")")
        assertEquals(emptyList<Any>(), clean.diagnostics)
        assertEquals(listOf("tap"), clean.commands.map { it.commandType })
        assertEquals(listOf(0..7), clean.comments)
        assertTrue(clean.tokens.any { it.text == "Log in" && it.line == 2 })

        val broken = DsAnalyzer.analyze("back\ntap(")
        val error = broken.diagnostics.single()
        assertEquals(Triple(Severity.ERROR, 2, 5), Triple(error.severity, error.line, error.column))
        assertEquals(emptyList<Any>(), broken.commands)

        // Errors at the same column on two lines are both kept, in line order.
        val twoErrors = DsAnalyzer.analyze("back\ntap(\"A\"\nback\ntap(\"B\"\nflyTo(\"Moon\")").diagnostics
        assertEquals(listOf(2 to 8, 4 to 8, 5 to 1), twoErrors.map { it.line to it.column })
        // A parse error doesn't hide the error of a statement whose offsets hold its column.
        val beforeParseError = DsAnalyzer.analyze("flyTo(\"Moon\")\nback\ntap(").diagnostics
        assertEquals(listOf(1, 3), beforeParseError.map { it.line })

        val fragile = DsAnalyzer.analyze("tap(className(\"Button\"))").diagnostics.single()
        assertEquals(Severity.WARNING to "fragile-selector", fragile.severity to fragile.code)
    }

    @Test
    fun `a literal that is a translation value gives a hint on its string`() {
        val source = "back\ntap(\"Log in\")"
        // The scenarios map a literal to the translation keys that hold it, so "Log in" draws a
        // hint whose message names @auth.login.
        val result = DsAnalyzer.analyze(source, scenarios = mapOf("Log in" to listOf("@auth.login")))
        val hint = result.diagnostics.single()
        assertEquals(Severity.HINT to "literal-translation", hint.severity to hint.code)
        // start and end are offsets into the whole source, and the span includes both quotes.
        assertEquals("\"Log in\"", source.substring(hint.start, hint.end))
        assertTrue("@auth.login" in hint.message)
        // A hint doesn't stop the commands from being built, so the tap is still the last command.
        assertTrue(result.commands.last() is InteractionCommand)
    }

    @Test
    fun `calls of the project's functions are checked against the table, and a functions file is read as one`() {
        val functionsFile = "scope(Auth)\nfun login(user: String) {\n    tap(\"Login\")\n}"
        val table = FunctionTable(FunctionFileParser(functionsFile, "auth.ds").parseFunctions())
        // A scoped call with a named argument is found in the table and gives no diagnostic, and
        // only back is listed as a command.
        val known = DsAnalyzer.analyze("back\nAuth.login(user = \"a\")", functions = table)
        assertEquals(emptyList<Any>(), known.diagnostics)
        assertEquals(listOf("back"), known.commands.map { it.commandType })
        // A function that the known scope lacks is an error on its own line, 2.
        val unknown = DsAnalyzer.analyze("back\nAuth.logout()", functions = table).diagnostics.single()
        assertEquals(Severity.ERROR to 2, unknown.severity to unknown.line)
        // With activeFile naming the scope, both the functions file itself and a bare login call
        // give no diagnostics.
        assertEquals(emptyList<Any>(), DsAnalyzer.analyze(functionsFile, functions = table, activeFile = "Auth").diagnostics)
        assertEquals(emptyList<Any>(), DsAnalyzer.analyze("back\nlogin(user = \"a\")", functions = table, activeFile = "Auth").diagnostics)
        val badFile = DsAnalyzer.analyze("scope(Auth)\nfun login(user: String) {\n}\ntap(\"x\")").diagnostics.single()
        assertEquals(Severity.ERROR to 4, badFile.severity to badFile.line)
    }

    @Test
    fun `run from a line replays the earlier setup statements and leaves out taps`() {
        val source = "use(@profile.staging)\ntap(\"A\")\nval today = date(\"dd/MM/yyyy\")\ntap(\"B\")"
        // findLinePatches takes a zero-based line index. For 3, which is tap("B"), it returns the
        // use on 0 and the val on 2 and leaves out tap("A").
        assertEquals(
            listOf(DsSetupStatement(0, "use(@profile.staging)"), DsSetupStatement(2, "val today = date(\"dd/MM/yyyy\")")),
            DsLineFilter.findLinePatches(source, 3),
        )
        // For 2, the val on that line is not replayed, only the use before it.
        assertEquals(listOf(DsSetupStatement(0, "use(@profile.staging)")), DsLineFilter.findLinePatches(source, 2))
    }
}
