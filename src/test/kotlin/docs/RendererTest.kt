package docs

import dsl.BackCommand
import dsl.CommandSource
import dsl.ScriptRenderer2
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RendererTest {

    /**
     * JUnit builds a new test instance for each test, so this parser carries no state from one
     * test to the next.
     */
    private val parser = FlowCommandParser()

    /**
     * The main commands come from parse and the two hook lists from parseAndSplit on the same
     * input. Returning them as one Triple lets a test compare two whole parses with a single
     * assertEquals.
     */
    private fun parse(source: String): Triple<List<E2eCommand>, List<E2eCommand>, List<E2eCommand>> {
        val input = E2eFlowInput("flow", "flow", source)
        val (onComplete, onError) = parser.parseAndSplit(input)
        return Triple(parser.parse(input), onComplete, onError)
    }

    /**
     * The comments map goes from a source line number to comment text. It is empty by default, so
     * the output then holds only commands.
     */
    private fun render(source: String, comments: Map<Int, String> = emptyMap()): String {
        val (commands, onComplete, onError) = parse(source)
        return ScriptRenderer2(comments).render(commands, onComplete, onError)
    }

    @Test
    fun `a rendered flow parses back to the same commands`() {
        // The source covers almost every command form with non-default options, escaped quotes and
        // backslashes, nested if/else and blocks, and both hooks. Inside the raw string, ${'$'}
        // yields a literal dollar sign, so the flow itself sees ${...} interpolation text. The
        // "\n" is added because trimIndent drops the last newline, while the rendered text ends
        // with one.
        val source = """
            launchApp("com.example.shop", clearState = true, keepFiles = ["a.xml"], stopApp = false)
            launchApp
            stopApp("com.example.shop")
            clearState
            installApp("app.apk")
            uninstallApp("com.x")
            openLink("https://example.com")
            setPermissions(camera = true, location = false)
            tap(id("email"))
            tap("OK", count = 2, timeout = 5s).index(1)
            tap(point(50%, 20%))
            tap("Log in").below(id("x")).enabled(false)
            tap("say \"hi\"\\there")
            log("a\tb\nc costs \${'$'}{price}")
            doubleTap("Row")
            longPress(id("photo"), duration = 2s)
            swipe(up, duration = 300ms)
            scroll(down, from = id("feed"), distance = 0.3)
            scrollTo("Footer", direction = down, maxScrolls = 10)
            drag(id("card_a"), to = id("drop_zone"))
            pinchIn
            pinchOut(id("map"))
            type("jane@example.com", into = label("Email"), clearFirst = true)
            erase(5)
            pressKey(ENTER)
            back
            hideKeyboard
            copyText("Text")
            paste
            setClipboard("hello")
            type(randomEmail("example.com"))
            type(randomNumber(4))
            type(randomName())
            assertVisible("Welcome")
            assertNotVisible("Error")
            assertEnabled(id("submit"))
            assertDisabled(id("submit"))
            assertChecked("Remember me")
            assertNotChecked("Remember me")
            assertFocused(id("search"))
            assertText(id("price"), equals = "$9.99")
            assertCount("Item", 3)
            waitFor("Text", timeout = 5s)
            waitUntilGone("Loading")
            wait(2s)
            wait("Continue")
            waitForAnimations(timeout = 5s)
            waitForIdle
            waitForValue(@orderStatus, equals = "Shipped")
            if (visible == "Promo" && platform == android) {
                tap("Close")
            } else if (notVisible == "B") {
                log("no promo")
            } else {
                back
            }
            if (visible(id("promo"), timeout = 2s)) {
                tap(id("promo_close"))
            }
            retry(times = 2) {
                assertVisible("Welcome")
            }
            forEach(regex("Item .*")) {
                log("found ${'$'}{item.text}")
            }
            val title = textOf(id("title"))
            assertThat(title == "Welcome")
            val today = date("dd/MM/yyyy")
            screenshot("checkout", crop = id("summary"))
            assertScreenshot("home", tolerance = 0.5%, ignore = [id("clock"), id("avatar")], timeout = 8s)
            setLocation(41.7151, 44.8271)
            setOrientation(landscape)
            setFontScale(1.5)
            setLanguage("es", app = "Shop")
            setSystemProperty("feature.x", "on")
            animations(false)
            wifi(true)
            fingerprint(match = false)
            clearNotifications
            openNotifications
            startRecording("rec")
            stopRecording
            addContact("Ann Lee", email = "ann@example.com")
            deleteContacts("Ann Lee")
            addMedia("assets/image.png")
            pushFile("sample.txt", content = "Sample file")
            shell("settings get system screen_brightness")
            dismissInterruptingDialogs(false)
            use(@profile.staging)
            clock().move(2h).timezone("Europe/Berlin")
            file("log.txt").write("first")
            val content = read("log.txt")
            cameraPose().turn(left = 30)
            appAction("seedUser", args = args(plan = "pro"))
            val qr = qrImageFrom("hi", size = 75%)
            tap("Sign in", optional = true, retryOnFail = 2)
            onComplete {
                log("the flow passed")
            }
            onError {
                log("the flow failed")
            }
        """.trimIndent() + "\n"
        val rendered = render(source)
        // The text must come back character for character, including the \t and \n escapes and the
        // escaped quote and backslash inside strings.
        assertEquals(source, rendered)
        // Equal text alone does not prove equal meaning, so both texts are parsed again and the
        // full triples are compared, line fields included.
        assertEquals(parse(source), parse(rendered))
    }

    @Test
    fun `file methods are rendered in their call form and parse back to the same commands`() {
        // Exercises the file reads in call form: lastLine, contains, firstLine and equals on read
        // results, and exists on file(...). They are used both in an if condition and inside
        // assertThat.
        val source = "val content = read(\"log.txt\")\nif (content.lastLine() == \"done\") {\n    back\n}\n" +
            "assertThat(content.contains(\"ok\") && read(\"a.txt\").firstLine() != \"x\")\n" +
            "assertThat(read(\"a.txt\").equals(\"x\"))\nif (file(\"log.txt\").exists()) {\n    back\n}\n"
        val rendered = render(source)
        // An if that tests a variable declared by an earlier val keeps its call form in the
        // rendered text.
        assertTrue("if (content.lastLine() == \"done\")" in rendered, rendered)
        // A read inside a condition is rendered as a val of its own, which moves the later lines.
        val withoutLines = { flow: String -> parse(flow).toString().replace(Regex("line=\\d+"), "") }
        assertEquals(withoutLines(source), withoutLines(rendered))
    }

    @Test
    fun `comments land before the first command past their line, and the rest at the end`() {
        val source = "tap(\"A\")\n\ntap(\"B\")\nretry {\n\n    tap(\"C\")\n}"
        val comments = mapOf(2 to "before B", 5 to "inside", 3 to "after B", 9 to "last")
        assertEquals(
            "tap(\"A\")\n// before B\ntap(\"B\")\n// after B\nretry {\n    // inside\n    tap(\"C\")\n}\n// last\n",
            render(source, comments),
        )
        val back = BackCommand("c1", CommandSource(line = 3, optional = true))
        assertEquals("// setup\nback(optional = true)\n", ScriptRenderer2(mapOf(1 to "setup")).render(listOf(back)))
    }

    @Test
    fun `defaults are left out, and options go on blocks or in a TODO line`() {
        // Every option in the input equals its default, so each one is dropped from the output:
        // times = 3 on retry, timeout = 60s on appAction and waitForValue, size = 50% on
        // qrImageFrom, count = 1 on tap, and tolerance = 0.1% on assertScreenshot.
        assertEquals(
            "retry {\n    back\n}\nappAction(\"a\")\nval qr = qrImageFrom(\"hi\")\ntap(\"OK\")\n" +
                "waitForValue(@k, equals = \"x\")\nassertScreenshot(\"home\")\n",
            render(
                "retry(times = 3) {\n    back\n}\nappAction(\"a\", timeout = 60s)\nval qr = qrImageFrom(\"hi\", size = 50%)\n" +
                    "tap(\"OK\", count = 1)\nwaitForValue(@k, equals = \"x\", timeout = 60s)\nassertScreenshot(\"home\", tolerance = 0.1%)",
            ),
        )
        // Non-default options on retry and forEach stay in the block header, in the order they
        // were written.
        assertEquals(
            "retry(times = 2, optional = true) {\n    back\n}\nforEach(id(\"row\"), retryOnFail = 1) {\n    back\n}\n",
            render("retry(times = 2, optional = true) {\n    back\n}\nforEach(id(\"row\"), retryOnFail = 1) {\n    back\n}"),
        )
        // Only the first component of the Triple is taken, the main commands. The cast at the list
        // below shows that "val x = 1 + 2" parses to a FindAllCommand.
        val (commands) = parse("if (visible == \"A\") {\n    back\n}\nval x = 1 + 2")
        val optional = CommandSource(optional = true)
        val withOptions = listOf(
            (commands[0] as dsl.IfBlock).copy(source = optional),
            (commands[1] as dsl.FindAllCommand).copy(source = optional),
        )
        assertEquals(
            "if (visible == \"A\") {\n    back\n}\n// TODO(ds): optional / retryOnFail of the if above\n" +
                "val x = 1 + 2\n// TODO(ds): optional / retryOnFail of the setVariable above\n",
            ScriptRenderer2().render(withOptions),
        )
    }

    @Test
    fun `a command it cannot render becomes a TODO line`() {
        val unknown = object : E2eCommand() {
            override val commandId = "c1"
            override val source = CommandSource()
            override val commandType = "mystery"
        }
        assertEquals("back\n// TODO(ds): mystery\n", ScriptRenderer2().render(listOf(BackCommand("c0"), unknown)))
    }
}
