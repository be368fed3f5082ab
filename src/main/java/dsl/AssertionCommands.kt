/*
 * Defines the assertion entries of the command catalogue as CommandSpec records, each made by
 * SpecFactory.createSpec. The seven checks that need only an element share buildAssertion, which
 * turns their command constructors into parsers. assertTextEquals and assertCount have parsers of
 * their own, which read the expected text or count from the statement's options. assertScreenshot
 * and assertThat pass no parser, assertThat also passes no statement form, and both carry a
 * hand-written CommandDoc. SpecFactory.allSpecs places this list, in its own order, after the
 * lifecycle and gesture registries.
 */
package dsl

import dsl.SpecFactory.toCommandFactory
import dsl.CommandProperties.count as Count
import dsl.CommandProperties.crop as Crop
import dsl.CommandProperties.expected as Expected
import dsl.CommandProperties.ignore as Ignore
import dsl.CommandProperties.name as Name
import dsl.CommandProperties.that as Comparison
import dsl.CommandProperties.timeout as Timeout
import dsl.CommandProperties.tolerance as Tolerance
import ge.devtool.app.e2e.engine.E2eCommand

/** The assertion commands of the catalogue. */
object AssertionCommands {

    /**
     * Reference for assertScreenshot; optionDoc takes each option name from its OptionDef key, so
     * the names here match the parameters declared in the spec below. The defaults shown, 0.1% and
     * 5s, stand for the plain strings 0.1 and 5000 used as parameter defaults, so a change to one
     * needs the same change to the other.
     */
    private val screenshotDoc = CommandDoc(
        name = "assertScreenshot",
        argumentHint = "a name for the picture: letters, digits, '.', '_', '-', unique in the unit",
        options = listOf(
            SpecFactory.optionDoc(Tolerance, "percent", "Share of the pixels that may differ", "0.1%"),
            SpecFactory.optionDoc(Ignore, "element or list of elements", "Parts left out of the comparison, found on every screenshot"),
            SpecFactory.optionDoc(Crop, "element", "Compare only this element"),
            SpecFactory.optionDoc(Timeout, "duration (500ms, 10s)", "How long the screen may take to match", "5s"),
        ),
        example = """assertScreenshot("cart_full")
assertScreenshot("home", tolerance = 0.5%, ignore = [id("clock"), id("avatar")], timeout = 8s)""",
        description = "Check the screen against the picture saved for it on this kind of device. " +
            "The first run saves the picture (in CI it fails instead); later runs fail when " +
            "more pixels differ than the tolerance",
    )

    /**
     * Reference for assertThat; its example takes a value before an action and compares it after,
     * which is why the comparison allows arithmetic on variables. Tolerance has no default here,
     * as in the parameter list below.
     */
    private val assertThatDoc = CommandDoc(
        name = "assertThat",
        argumentHint = "a comparison of values: == != < <= > >= with + - * /",
        options = listOf(
            SpecFactory.optionDoc(Tolerance, "number", "Numbers this close count as equal"),
        ),
        example = """val before = numberOf(regex("Total: .*"))
tap("Pay")
assertThat(numberOf(regex("Total: .*")) == before + 5)""",
    )

    /**
     * assertVisible's alias maps the old name to a replacement snippet, while assertTextEquals
     * maps its name to the DS command name assertText. In assertTextEquals, engineKeys maps the DS
     * key equals onto Expected's key, so the equals value in the snippet is the one parseAssertion
     * reads back. The ${'$'} in that snippet writes a literal dollar sign inside the raw string.
     * For assertScreenshot, positionalKeys binds the first unnamed argument to the picture name.
     * Because assertThat passes neither function nor call, its CommandSpec has a null factory and
     * a null target.
     */
    val commands: List<CommandSpec> = listOf(
        buildAssertion(
            "assertVisible",
            "Check that an element is on screen",
            """assertVisible("Text")""",
            ::AssertVisibleCommand,
            mapOf("assertContainsText" to """assertVisible(contains("…"))"""),
        ),
        buildAssertion(
            "assertNotVisible",
            "Check that an element is not on screen",
            """assertNotVisible("Text")""",
            ::AssertNotVisibleCommand,
        ),
        buildAssertion(
            "assertChecked",
            "Check that a checkbox or switch is checked",
            """assertChecked(id("rememberMe"))""",
            ::AssertCheckedCommand,
        ),
        buildAssertion(
            "assertNotChecked",
            "Check that a checkbox or switch is not checked",
            """assertNotChecked(id("rememberMe"))""",
            ::AssertNotCheckedCommand,
        ),
        buildAssertion(
            "assertEnabled",
            "Check that an element is enabled",
            """assertEnabled(id("submit_btn"))""",
            ::AssertEnabledCommand,
        ),
        buildAssertion(
            "assertDisabled",
            "Check that an element is disabled",
            """assertDisabled(id("submit_btn"))""",
            ::AssertDisabledCommand,
        ),
        buildAssertion(
            "assertFocused",
            "Check that a field or control has input focus",
            """assertFocused(id("search_field"))""",
            ::AssertFocusedCommand,
        ),
        SpecFactory.createSpec(
            name = "assertTextEquals",
            category = "Assertions",
            description = "Check that an element's text equals a value",
            snippet = """assertText(id("price_label"), equals = "${'$'}9.99")""",
            params = ParamCatalog.elementParams +
                Expected.toSpec("Expected text", required = true),
            function = ::parseAssertion,
            call = DsLowered("assertText", SelectorRole.SELECTOR, engineKeys = mapOf("equals" to Expected.key)),
            aliases = mapOf("assertTextEquals" to "assertText"),
        ),
        SpecFactory.createSpec(
            name = "assertCount",
            category = "Assertions",
            description = "Check how many elements match a selector",
            snippet = """assertCount("Item", 3)""",
            params = ParamCatalog.elementParams +
                Count.toSpec("Expected number of matches", required = true),
            function = ::parseAssertCount,
            call = DsLowered("assertCount", SelectorRole.SELECTOR, engineKeys = RegistryTables.indexOptions(Count), trailingArg = Count),
        ),
        SpecFactory.createSpec(
            name = "assertScreenshot",
            category = "Assertions",
            description = "Check the screen against the picture saved for it; the first run saves the picture",
            snippet = """assertScreenshot("screen_name")""",
            scalarHint = "Picture name: letters, digits, '.', '_', '-'",
            params = listOf(
                Name.toSpec("Picture name, unique in the unit", required = true),
                Tolerance.toSpec("Percent of the pixels that may differ", default = "0.1"),
                Ignore.toSpec("Elements left out: a list of selectors"),
                Crop.toSpec("Compare only this element"),
                Timeout.toSpec("How long the screen may take to match", default = "5000"),
            ),
            call = DsScalarCall("assertScreenshot", positionalKeys = listOf(Name.key)),
            doc = screenshotDoc,
        ),
        SpecFactory.createSpec(
            name = "assertThat",
            category = "Assertions",
            description = "Check a comparison of variables and values, e.g. a balance after a transfer",
            snippet = "assertThat(BALANCE_AFTER == BALANCE_BEFORE - 100)",
            scalarHint = "Comparison: ==, !=, <, <=, >, >= between values with + - * /",
            params = listOf(
                Comparison.toSpec(
                    "The comparison, e.g. TOTAL == PRICE * 2",
                    required = true,
                    example = "TOTAL == PRICE * 2",
                ),
                Tolerance.toSpec("Numbers this close count as equal for == and !="),
            ),
            doc = assertThatDoc,
        ),
    )

    /**
     * Shared builder for assertions that take only a selector. Through toCommandFactory, the
     * constructor reference gets the statement's name, its CommandSource and the selector that
     * DeviceParser.parseDevice builds from the raw value and lookup. The DS form reuses the
     * command's own name with the selector role, so renaming a command also renames its statement.
     * Every such command gets the element parameters and the scalar hint "Element text"; aliases
     * stay empty unless one is given.
     */
    private fun buildAssertion(
        name: String,
        description: String,
        snippet: String,
        function: (String, CommandSource, Selector) -> E2eCommand,
        aliases: Map<String, String> = emptyMap(),
    ): CommandSpec = SpecFactory.createSpec(
        name = name,
        category = "Assertions",
        description = description,
        snippet = snippet,
        scalarHint = "Element text",
        params = ParamCatalog.elementParams,
        function = function.toCommandFactory(),
        call = DsLowered(name, SelectorRole.SELECTOR),
        aliases = aliases,
    )

    /** Builds assertText from the selector and the expected text, taken from its option or else from the unquoted value. */
    private fun parseAssertion(spec: ValueSpec): E2eCommand =
        AssertTextCommand(
            spec.name,
            spec.kind,
            DeviceParser.parseDevice(spec.rawValue, spec.lookup),
            spec.lookup.read(Expected) ?: spec.rawValue.stripQuotes(),
        )

    /** Builds assertCount from the selector and the number of matches it expects. */
    private fun parseAssertCount(spec: ValueSpec): E2eCommand =
        AssertCountCommand(
            spec.name,
            spec.kind,
            DeviceParser.parseDevice(spec.rawValue, spec.lookup),
            spec.lookup.read(Count) ?: throw IllegalArgumentException("assertCount needs the number of matches"),
        )
}
