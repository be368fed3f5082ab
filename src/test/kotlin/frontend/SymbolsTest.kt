/*
 * Tests the symbol tools over a function file and a flow that calls it. SymbolLocator finds the
 * function at a text offset and lists the places that call it. RenamePlanner returns a rename
 * either as whole-file edits or as a refusal with a reason.
 */
package frontend

import dsl.DsResult
import dsl.FunctionFileParser
import dsl.FunctionTable
import dsl.Match
import dsl.RenamePlanner
import dsl.SymbolLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SymbolsTest {
    private val auth = "scope(Auth)\nfun login(user: string) {\n    tap(\"Login\")\n}\n"
    private val flow = "launchApp(\"shop\")\nAuth.login(user = \"a\")\n"
    private val sources = mapOf("auth.ds" to auth, "flow.ds" to flow)
    private val table = FunctionTable(FunctionFileParser(auth, "auth.ds").parseFunctions())
    private val login = table.functions.single()

    @Test
    fun `go to a function, find its calls and plan a rename`() {
        // An offset inside "login" resolves to the function both at the call in the flow and at
        // the declaration in the function file. Offset 2 falls in launchApp, which is no function
        // in the table, so the result is null.
        assertEquals(login, SymbolLocator.findTargetAt(flow, flow.indexOf("login") + 2, table))
        assertEquals(login, SymbolLocator.findTargetAt(auth, auth.indexOf("login"), table))
        assertEquals(null, SymbolLocator.findTargetAt(flow, 2, table))

        // Each Match holds the file name, the call's line counted from 1, and that line's text.
        assertEquals(listOf(Match("flow.ds", 2, "Auth.login(user = \"a\")")), SymbolLocator.findMatches(login, sources, table))

        // The edits give each file's complete new text, with the declaration and the call both
        // renamed.
        val plan = RenamePlanner.planRename(login, "signIn", sources, table)
        assertEquals(
            DsResult.Edits(
                mapOf(
                    "auth.ds" to auth.replace("fun login", "fun signIn"),
                    "flow.ds" to flow.replace("Auth.login", "Auth.signIn"),
                ),
                1,
            ),
            plan,
        )
        // A new name starting with a digit is refused, and no edits are returned.
        assertEquals(
            DsResult.Refused("'1x' isn't a name: use letters, digits and _, not starting with a digit"),
            RenamePlanner.planRename(login, "1x", sources, table),
        )
    }
}
