/*
 * Checks the DS catalog against what the parser and completion actually hold: every command
 * statement must be documented with an example that parses, and the completion lists must contain
 * the keywords, commands and inner names.
 */
package docs

import dsl.CompletionNames
import dsl.DsRandomValue
import dsl.SpecFactory
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.ds.DsCatalog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogTest {

    @Test
    fun `commands document every statement the parser accepts, with an example that parses`() {
        // Keyed by name, so a duplicated name would keep only its last entry.
        val docs = DsCatalog.commands.associateBy { it.name }
        // date(…), textOf(…) and qrImageFrom(…) are values, documented with the built-in functions.
        val values = DsCatalog.builtinCommands.map { it.name }.toSet()
        // Names of every spec target except random-value targets and built-in value functions.
        val statements = SpecFactory.allCommands
            .mapNotNull { spec -> spec.target?.takeIf { it !is DsRandomValue }?.name }
            .filter { it !in values }
        // Compared with an empty list so that a failure prints the undocumented names.
        assertEquals(emptyList<String>(), statements.filter { it !in docs })
        for (doc in docs.values) {
            assertTrue(doc.category.isNotBlank() && doc.description.isNotBlank(), doc.name)
            // Throws, and so fails the test, when a documented example doesn't parse.
            FlowCommandParser().parse(E2eFlowInput("doc", doc.name, doc.example))
        }
        // Order counts: the options must be listed in exactly this order.
        assertEquals(listOf("count", "timeout", "quick", "offsetX", "offsetY"), docs.getValue("tap").options.map { it.name })
        assertEquals("element or point(x, y)", docs.getValue("tap").subject)
        assertEquals("true or false", docs.getValue("wifi").subject)
        assertEquals(listOf("optional", "retryOnFail"), DsCatalog.commonOptions.map { it.name })

        val selectors = DsCatalog.selectorFunctions
        assertEquals("text(\"Login\")" to "Element with exactly this text (a plain string means the same)", selectors.first())
        assertTrue(".index(0)" to "0-based, when several match" in selectors)
    }

    @Test
    fun `completion words hold the keywords, every command and the names used inside them`() {
        val names = CompletionNames.getCommandNames()
        assertTrue(names.containsAll(listOf("val", "if", "else", "fun", "scope", "true", "false", "item", "onComplete", "onError")))
        assertTrue(names.containsAll(DsCatalog.commands.map { it.name }))
        // index names a selector modifier, so it is a completion word but not a command name.
        assertFalse("index" in names)

        val words = CompletionNames.getCompletionWords()
        assertTrue(words.containsAll(names))
        assertTrue(words.containsAll(listOf("index", "below", "textOf", "date", "lastLine", "exists", "randomEmail")))
    }
}
