/*
 * Tests three flow tools. FlowEligibility decides whether a flow can run as a screen-triggered
 * flow and builds that flow. FlowConfigBuilder merges a flow input with the settings and
 * properties of its parsed descriptor. ScreenshotCalls finds the screenshot names a flow takes,
 * following its calls into a FunctionTable.
 */
package tools

import dsl.FlowConfigBuilder
import dsl.FlowDescriptor
import dsl.FlowEligibility
import dsl.FlowParseResult
import dsl.FunctionFileParser
import dsl.FunctionTable
import dsl.Platform
import dsl.ScreenshotCalls
import dsl.Selector
import ge.devtool.app.e2e.engine.E2eFlowInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FlowToolsTest {

    @Test
    fun `a flow wrapped in a leading if visible is screen-triggered`() {
        val eligible = FlowEligibility.parseFlow("f1", "Promo", "if (visible(\"Welcome\")) {\n    tap(\"Start\")\n}\nback")
        // The cast fails the test with a ClassCastException when the flow is not eligible;
        // otherwise it smart-casts eligible for the lines below.
        eligible as FlowEligibility.Eligible
        assertEquals(Selector(text = "Welcome"), eligible.trigger)
        // The back after the if block is the one command counted as ignored.
        assertEquals(1, eligible.ignoredCommands)
        assertEquals("text \"Welcome\"", eligible.describeTrigger())
        val flow = eligible.toFlow()
        // The built flow keeps the flow id and only the body of the if, which is a single tap.
        assertEquals("f1" to listOf("tap"), flow.flowId to flow.commands.map { it.commandType })

        val plain = FlowEligibility.parseFlow("f2", "Plain", "tap(\"Start\")")
        // Ineligible is compared by value: its id, name and reason must all match.
        assertEquals(FlowEligibility.Ineligible("f2", "Plain", "doesn't start with if (visible(…))"), plain)
        val withElse = FlowEligibility.parseFlow("f3", "Else", "if (visible(\"A\")) {\n    back\n} else {\n    back\n}")
        assertEquals("its if has an else", (withElse as FlowEligibility.Ineligible).reason)
        // A platform check in the trigger must name a known platform, and the reason quotes the
        // unknown one.
        val unknownPlatform = FlowEligibility.parseFlow("f4", "Os", "if (visible(\"A\") && platform == @os) {\n    back\n}")
        assertEquals("unknown platform '@os'", (unknownPlatform as FlowEligibility.Ineligible).reason)
    }

    @Test
    fun `the config carries the descriptor's settings and the input's paths`() {
        val descriptor = FlowDescriptor(
            FlowDescriptor.Settings(timeoutMs = 30_000, retries = 2, recordVideo = true, locale = "de"),
            mapOf("appId" to "app", "androidAppId" to "com.app", "iOSAppId" to " "),
        )
        val config = FlowConfigBuilder().createConfig(
            E2eFlowInput("f1", "Login", "back", sourcePath = "flows/login.ds", unitPath = "units"),
            FlowParseResult(descriptor),
        )
        assertEquals(listOf("f1", "Login", "flows/login.ds", "units"), listOf(config.flowId, config.flowName, config.source, config.unitPath))
        // timeoutMs must come out as the Long 30_000L, because an Int here would not equal it
        // inside the list.
        assertEquals(listOf<Any?>(30_000L, 2, true, "de"), listOf(config.timeoutMs, config.retries, config.recordVideo, config.locale))
        assertEquals(listOf(Platform.ANDROID), config.platforms)
    }

    @Test
    fun `screenshot names come from the flow and the functions it calls`() {
        val table = FunctionTable(
            FunctionFileParser("scope(Shots)\nfun home() {\n    assertScreenshot(\"home\")\n}", "shots.ds").parseFunctions(),
        )
        // "login" is called directly, while "home" is reached through Shots.home(), whose body the
        // table holds.
        assertEquals(setOf("login", "home"), ScreenshotCalls.collectScreenshotNames("assertScreenshot(\"login\")\nShots.home()", table))
        assertTrue(ScreenshotCalls.hasScreenshotCall("back\nShots.home()", table))
        // A call that appears only inside a line comment doesn't count.
        assertFalse(ScreenshotCalls.hasScreenshotCall("back // assertScreenshot(\"x\")", table))
        // The comments before and after the call are skipped when the name is read.
        assertEquals("home", ScreenshotCalls.screenshotName("// the start\nassertScreenshot(\"home\") // done"))
        // A name built at run time can't be listed.
        assertNull(ScreenshotCalls.collectScreenshotNames("assertScreenshot(\"shot-\${n}\")", FunctionTable.empty))
    }
}
