/*
 * Parses DS flow text with FlowCommandParser and checks the command classes, fields and 1-based
 * source lines it produces. Function calls are inlined by UnitExpander before parsing, and bad
 * input must raise a FlowParseException that carries the offending line. Reads inside expressions
 * must become ExtractText or file steps placed before the step that uses them. onComplete and
 * onError hooks stay out of parse's list and come back from parseAndSplit. Flows built by a
 * provider are validated through parseWith. Strict mode is covered, and the last test runs a flow
 * through runFlow.
 */
package lowering

import dsl.RetryCommand
import dsl.AssertThatCommand
import dsl.ClockCommand
import dsl.Condition
import dsl.ConditionNode
import dsl.DsTokenizer
import dsl.E2eCameraPoseCommand
import dsl.ExtractTextCommand
import dsl.FindAllCommand
import dsl.FlowDescriptorProvider
import dsl.FlowLowering
import dsl.FlowStatus
import dsl.FunctionFileParser
import dsl.FunctionTable
import dsl.IfBlock
import dsl.InteractionCommand
import dsl.LaunchAppCommand
import dsl.QrImageCommand
import dsl.TokenValue
import dsl.TypeCommand
import dsl.UnitExpander
import engine.failures
import engine.logLines
import engine.runFlow
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.FlowParseException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FlowCommandParserTest {
    /**
     * Returns only the main command list; hook bodies never appear in it.
     */
    private fun parse(source: String) = FlowCommandParser().parse(E2eFlowInput("flow", "flow", source))

    /**
     * Returns the exception so that callers can check its line and message.
     */
    private fun failure(source: String) = assertThrows<FlowParseException> { parse(source) }

    @Test
    fun `a flow parses into the commands its statements name, with its hooks`() {
        val flow = """
            launchApp("com.shop.app").clearState().permissions(camera = true)
            tap(id("a").below("b").index(0))
            tap("Password").type("secret")
            longPress(id("photo"), duration = 2s)
            val total = numberOf(id("total"))
            val today = date("dd/MM/yyyy")
            val doubled = total * 2
            if (platform == ios && visible("Allow")) {
                tap("Allow")
            } else if (visible("OK")) {
                tap("OK")
            } else {
                log("No dialog")
            }
            if (visible(id("promo"), timeout = 2s)) {
                tap(id("promo_close"))
            }
            retry(times = 3) {
                tap("Refresh")
            }
            forEach(regex("^Order #.*")) {
                back
            }
            file("log.txt").append("text")
            val qr = qrImageFrom("https://example.com", size = 40%)
            cameraPose().turn(left = 30).move(forward = 1)
            clock().move(2h).timezone("Europe/Berlin")
            onComplete {
                log("done")
            }
            onError {
                assertScreenshot("failure")
            }
        """.trimIndent()
        val input = E2eFlowInput("flow", "flow", flow)

        val commands = FlowCommandParser().parse(input)

        // Chained calls split into several commands, so tap("Password").type("secret") gives
        // InteractionCommand then TypeCommand. Each val picks a class by its right side: numberOf
        // gives ExtractTextCommand, date gives DateCommand, and a plain expression gives
        // FindAllCommand. The whole if/else-if/else chain is a single IfBlock, and an if with a
        // timeout becomes a ConditionNode. The hooks at the end add nothing to this list.
        assertEquals(
            listOf(
                "LaunchAppCommand", "InteractionCommand", "InteractionCommand", "TypeCommand", "LongPressCommand",
                "ExtractTextCommand", "DateCommand", "FindAllCommand", "IfBlock", "ConditionNode", "RetryCommand",
                "ForEachCommand", "ChangeFileCommand", "QrImageCommand", "E2eCameraPoseCommand", "ClockCommand",
            ),
            commands.map { it::class.simpleName },
        )
        val launch = commands[0] as LaunchAppCommand
        assertEquals("com.shop.app", launch.appId)
        assertTrue(launch.clearState)
        val selector = (commands[1] as InteractionCommand).target.let { it as dsl.ElementTarget }.selector
        assertEquals(listOf("a", 0, "b"), listOf(selector.id, selector.index, selector.below?.text))
        assertEquals("secret", (commands[3] as TypeCommand).text)
        assertEquals(listOf(3, 3), listOf(commands[2].source.line, commands[3].source.line))
        assertEquals(true, (commands[5] as ExtractTextCommand).isNumber)
        // The expression is kept unevaluated as a token, which prints back as the source text.
        val doubled = (commands[7] as FindAllCommand).values.getValue("doubled") as TokenValue.Nested
        assertEquals("total * 2", dsl.ExpressionPrinter.print(doubled.token))
        val ifBlock = commands[8] as IfBlock
        // The && becomes a Conjunction, and the platform comparison is held as a VisibleCheck with
        // "platform" as its first part.
        assertEquals(
            Condition.Conjunction(Condition.VisibleCheck("platform", "ios"), Condition.VisibleCheck("visible", "Allow")),
            ifBlock.condition,
        )
        // The else-if becomes a nested IfBlock, the only command of the outer else.
        assertEquals("IfBlock", ifBlock.elseCommands.single()::class.simpleName)
        // "2s" is 2 × 1000 = 2000 ms.
        assertEquals(2000L, (commands[9] as ConditionNode).timeoutMs)
        assertEquals(3, (commands[10] as RetryCommand).times)
        assertEquals(40, (commands[13] as QrImageCommand).sizePercent)
        val pose = commands[14] as E2eCameraPoseCommand
        assertEquals(listOf("30", "1"), listOf(pose.turn["left"].toString(), pose.move["forward"].toString()))
        // "2h" is 2 × 3600 × 1000 = 7,200,000 ms.
        assertEquals(7_200_000L, (commands[15] as ClockCommand).moveMs)

        // The first component is the onComplete body and the second the onError body.
        val (onComplete, onError) = FlowCommandParser().parseAndSplit(input)
        assertEquals(listOf("LogCommand"), onComplete.map { it::class.simpleName })
        assertEquals(listOf("AssertScreenshotCommand"), onError.map { it::class.simpleName })
    }

    @Test
    fun `a flow calling a function from a function file parses into the function's steps`() {
        // Declares login inside scope Auth, so a flow calls it as Auth.login.
        val functions = "scope(Auth)\nfun login(user: string) {\n    tap(\"Login\")\n    type(user, into = \"Email\")\n}\n"
        val table = FunctionTable(FunctionFileParser(functions, "auth.ds").parseFunctions())
        val expanded = UnitExpander(table, "flow").expand("launchApp(\"shop\")\nAuth.login(user = \"ann\")\nback\n")

        val commands = parse(expanded)

        assertEquals(
            listOf("LaunchAppCommand", "InteractionCommand", "TypeCommand", "BackCommand"),
            commands.map { it::class.simpleName },
        )
        // The argument user = "ann" is put into the type step of the function body.
        assertEquals("ann", (commands[2] as TypeCommand).text)
        // The function's steps stand on the line of the call, and later lines keep their own.
        assertEquals(listOf(1, 2, 2, 3), commands.map { it.source.line })
    }

    @Test
    fun `a bad line gives a FlowParseException naming the line`() {
        assertEquals(2, failure("back\ntap(\"Login\"\nback").line)
        assertEquals(2, failure("back\nflyTo(\"Moon\")").line)
        val unknownOption = failure("back\n\ntap(\"Login\", speed = 3)")
        assertEquals(3, unknownOption.line)
        assertTrue("speed" in unknownOption.message!!, unknownOption.message)
        // A value the command's parser refuses names the line too.
        assertEquals(2, failure("back\nswipe(sideways)").line)
    }

    @Test
    fun `a val that reads elements gets its own step id after its reads`() {
        // The two reads get cmd-1 and cmd-2 and the val gets cmd-3, because its expression uses
        // their results.
        val commands = parse("val total = numberOf(id(\"a\")) + textOf(id(\"b\"))")

        assertEquals(listOf("cmd-1", "cmd-2", "cmd-3"), commands.map { it.commandId })
        assertEquals(listOf("dsRead1", "dsRead2"), commands.take(2).map { (it as ExtractTextCommand).name })
        val value = (commands[2] as FindAllCommand).values.getValue("total") as TokenValue.Nested
        // Each read in the expression is replaced by the name of its read step.
        assertEquals("dsRead1 + dsRead2", dsl.ExpressionPrinter.print(value.token))
    }

    @Test
    fun `conditions and assertions read their values first`() {
        // The numberOf inside assertThat and the exists() inside the if each become a step of
        // their own before the command that uses them.
        val commands = parse(
            "assertThat(numberOf(id(\"total\")) == 5, tolerance = 0.01)\n" +
                "if (file(\"log.txt\").exists()) {\n    back\n}",
        )

        assertEquals(
            listOf("ExtractTextCommand", "AssertThatCommand", "FileExistsCommand", "IfBlock"),
            commands.map { it::class.simpleName },
        )
        assertEquals(0.01, (commands[1] as AssertThatCommand).tolerance)
        val check = (commands[3] as IfBlock).condition as Condition.ExpressionCheck
        // The suffix 2 follows the one read already made earlier in the same flow.
        assertEquals("fileRead2 == true", dsl.ExpressionPrinter.print(check.token))
    }

    @Test
    fun `misplaced statements are refused`() {
        // onComplete goes at the top level only.
        assertEquals(2, failure("retry {\n    onComplete {\n        back\n    }\n}").line)
        // An if with a timeout takes no else.
        assertEquals(1, failure("if (visible(\"OK\", timeout = 2s)) {\n    back\n} else {\n    back\n}").line)
        // .type follows a tap.
        assertEquals(1, failure("longPress(\"Field\").type(\"x\")").line)
        // cameraPose settings go all chained or all as options, in their order.
        assertEquals(1, failure("cameraPose(jump = true).move(forward = 1)").line)
        // The same settings in the order turn then move are accepted in the first test.
        assertEquals(1, failure("cameraPose().move(forward = 1).turn(left = 30)").line)
    }

    @Test
    fun `two screenshot checks of a flow may not share a name, hooks included`() {
        val e = failure("assertScreenshot(\"home\")\nonError {\n    assertScreenshot(\"Home\")\n}")

        assertEquals(3, e.line)
    }

    @Test
    fun `a provider's flow is validated list by list`() {
        // Lowered without lower's own check of the whole flow, so only the validation applies.
        fun provider(source: String) = FlowDescriptorProvider { FlowLowering(false).lowerFlow(DsTokenizer(source).statements()) }

        // The main list and onError each hold "home" once, so validating them separately finds no
        // duplicate.
        val flow = FlowCommandParser().parseWith(provider("assertScreenshot(\"home\")\nonError {\n    assertScreenshot(\"home\")\n}"))

        assertEquals(1, flow.onError.size)
        // Two uses within one list are still refused.
        assertThrows<FlowParseException> { FlowCommandParser().parseWith(provider("assertScreenshot(\"home\")\nassertScreenshot(\"home\")")) }
    }

    @Test
    fun `params in an expression are refused in strict mode only`() {
        val input = E2eFlowInput("flow", "flow", "val total = @count + 1")

        assertEquals("FindAllCommand", FlowCommandParser().parse(input).single()::class.simpleName)
        // Without strict mode the @count param passes, and the FindAllCommand above is built.
        val e = assertThrows<FlowParseException> { FlowCommandParser(strictMode = true).parse(input) }
        assertTrue("filled in when the flow runs" in e.message!!, e.message)
    }

    @Test
    fun `true and false in an expression are literals, not variables`() {
        val outcome = runFlow("val done = true\nif (done == true && done != false) {\n    log(\"done\")\n}\n")

        assertEquals(FlowStatus.PASSED, outcome.status, outcome.failures().toString())
        // Lines starting with "if (" are dropped, so only the output of log is compared.
        assertEquals(listOf("done"), outcome.logLines().filterNot { it.startsWith("if (") })
    }
}
