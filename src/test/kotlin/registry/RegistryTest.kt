package registry

import dsl.ChangeFileCommand
import dsl.CommandParserRegistry
import dsl.CommandSource
import dsl.ElementTarget
import dsl.FileAction
import dsl.FileFolder
import dsl.InteractionCommand
import dsl.LaunchAppCommand
import dsl.ParsedValue
import dsl.Permission
import dsl.RegistryTables
import dsl.Selector
import dsl.SetLocationCommand
import dsl.ValueSpec
import ge.devtool.app.e2e.engine.E2eCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RegistryTest {

    /** Parses [command] through the registry, as the lowering hands it on: the step id as name, the command as label. */
    private fun parse(command: String, raw: String = "", values: Map<String, ParsedValue> = emptyMap()): E2eCommand =
        CommandParserRegistry.parseCommand(ValueSpec("cmd-7", CommandSource(line = 3), command, raw, values, raw, values.keys))

    /**
     * Wraps each string as a TextValue, the form a plain named option takes here.
     */
    private fun text(vararg pairs: Pair<String, String>): Map<String, ParsedValue> =
        pairs.associate { (key, value) -> key to ParsedValue.TextValue(value) }

    @Test
    fun `the parser is found by the command's name and the step id becomes the command id`() {
        // The quoted raw argument becomes a selector matching both text and bodyText. The option
        // strings "2" and "5" become the count and the x offset.
        val tap = parse("tapOn", "\"Login\"", text("count" to "2", "offsetX" to "5")) as InteractionCommand
        assertEquals("cmd-7", tap.commandId)
        assertEquals(3, tap.source.line)
        assertEquals(ElementTarget(Selector(text = "Login", bodyText = "Login")), tap.target)
        assertEquals(2, tap.count)
        assertEquals(5, tap.offset?.x)
        // Here "cmd-7" is given as the command name, and no parser is registered under it.
        val unknown = assertThrows<IllegalStateException> { parse("cmd-7") }
        assertTrue(unknown.message!!.contains("'cmd-7'"), unknown.message)
    }

    @Test
    fun `an option the command doesn't declare is rejected by its name, and so are two exclusive ones`() {
        // scale is declared for setFontScale, so only speed is reported.
        val bad = assertThrows<IllegalArgumentException> { parse("setFontScale", values = text("scale" to "1.5", "speed" to "fast")) }
        assertTrue(bad.message!!.contains("'speed'"), bad.message)
        // The common options are taken by every command.
        parse("setFontScale", values = text("scale" to "1.5", "optional" to "true", "retryOnFail" to "2"))
        // move and set can't be used together, and the message names both.
        val both = assertThrows<IllegalArgumentException> { parse("clock", values = text("move" to "60000", "set" to "2026-12-24 09:00")) }
        assertTrue(both.message!!.contains("move") && both.message!!.contains("set"), both.message)
        // Commands that take any key (setSystemProperty's property names) are not checked.
        parse("setSystemProperty", values = text("feature.x" to "on"))
    }

    @Test
    fun `DS names, old names and switches lead to the registry's commands`() {
        // The DS name tap leads to the handler named tapOn.
        assertEquals("tapOn", RegistryTables.handlers.getValue("tap").name)
        // A lowered assertion that takes an element is a plain call for the lowering.
        assertEquals("count", RegistryTables.handlers.getValue("assertCount").defaultValue)
        // The DS option equals fills the parameter expected.
        assertEquals("expected", RegistryTables.handlers.getValue("assertText").params["equals"])
        assertEquals("stopApp", RegistryTables.aliasLookup["killApp"])
        // The animations switch maps to the pair of commands enableAnimations and
        // disableAnimations.
        assertEquals("enableAnimations" to "disableAnimations", RegistryTables.argAliases["animations"])
        assertEquals(listOf("setPermissions", "permissions"), RegistryTables.listAliases["setPermissions"])
    }

    @Test
    fun `launchApp reads its options into the command`() {
        // Scalar options arrive as text, key/value options as ArgsValue and list options as
        // ItemsValue. keepFiles is still a bracketed string here, holding one bare item and one
        // quoted item.
        val launch = parse(
            "launchApp", "",
            text("appId" to "com.shop.app", "clearState" to "true", "stopApp" to "false", "keepFiles" to "[shared_prefs/keys.xml, \"db\"]") + mapOf(
                "permissions" to ParsedValue.ArgsValue(mapOf("camera" to "true", "location" to "false")),
                "arguments" to ParsedValue.ArgsValue(mapOf("mode" to "demo")),
                "environment" to ParsedValue.ArgsValue(mapOf("API_URL" to "http://localhost")),
                "flags" to ParsedValue.ItemsValue(listOf("UI-Testing")),
            ),
        ) as LaunchAppCommand
        assertEquals("com.shop.app", launch.appId)
        assertTrue(launch.clearState)
        assertEquals(false, launch.stopApp)
        assertEquals(listOf("shared_prefs/keys.xml", "db"), launch.keepFiles)
        // The values "true" and "false" become GRANT and DENY.
        assertEquals(mapOf("camera" to Permission.GRANT, "location" to Permission.DENY), launch.permissions)
        assertEquals(mapOf("mode" to "demo"), launch.arguments)
        assertEquals(mapOf("API_URL" to "http://localhost"), launch.environment)
        assertEquals(listOf("UI-Testing"), launch.flags)
        // A bare positional argument is taken as the appId.
        assertEquals("com.other", (parse("launchApp", "\"com.other\"") as LaunchAppCommand).appId)
        val env = assertThrows<IllegalArgumentException> {
            // The environment name "1BAD" is refused, and the message names it.
            parse("launchApp", values = mapOf("environment" to ParsedValue.ArgsValue(mapOf("1BAD" to "x"))))
        }
        assertTrue(env.message!!.contains("1BAD"), env.message)
    }

    @Test
    fun `file operations take a path or a regex inside the app's folder, with text only where it belongs`() {
        // The option strings become enum values: "cache" becomes FileFolder.CACHE and "append"
        // becomes FileAction.APPEND.
        val append = parse("changeFile", values = text("path" to "logs/log.txt", "change" to "append", "text" to "line", "folder" to "cache")) as ChangeFileCommand
        assertEquals("logs/log.txt", append.request.path)
        assertEquals(FileFolder.CACHE, append.request.folder)
        assertEquals(FileAction.APPEND, append.operation)
        assertEquals("line", append.text)
        fun fails(vararg pairs: Pair<String, String>, expected: String) {
            val e = assertThrows<IllegalArgumentException> { parse("changeFile", values = text(*pairs)) }
            assertTrue(e.message!!.contains(expected), e.message)
        }
        // A path that climbs out with ".." is refused, whatever the change.
        fails("path" to "../secret.txt", "change" to "delete", expected = "isn't a path inside")
        fails("path" to "log.txt", "change" to "append", expected = "needs the text")
        fails("path" to "log.txt", "change" to "delete", "text" to "x", expected = "takes no text")
        // With createIfNotExists, a regex is refused in place of a path.
        fails("regex" to "log-.*", "change" to "createIfNotExists", expected = "a regex can't name a new file")
        fails("path" to "log.txt", "change" to "rename", expected = "unknown file change 'rename'")
    }

    @Test
    fun `setLocation takes named coordinates or a bare pair, in range`() {
        val named = parse("setLocation", values = text("latitude" to "41.7151", "longitude" to "44.8271")) as SetLocationCommand
        assertEquals(41.7151 to 44.8271, named.latitude to named.longitude)
        // A bare "lat, lon" string is split at the comma into the two coordinates.
        val bare = parse("setLocation", "\"40.7128, -74.006\"") as SetLocationCommand
        assertEquals(40.7128 to -74.006, bare.latitude to bare.longitude)
        // 91 lies outside -90 to 90, so the latitude is refused.
        val far = assertThrows<IllegalArgumentException> { parse("setLocation", values = text("latitude" to "91", "longitude" to "0")) }
        assertTrue(far.message!!.contains("latitude must be a number from -90 to 90"), far.message)
    }
}
