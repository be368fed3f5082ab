/*
 * Defines the device-level commands as a fixed list of CommandSpecs, each built by deviceAction,
 * which files it under the "Device Actions" category and gives it a parser that runs buildRequest
 * over that command's own parameter list. Most commands come in on/off pairs that share one
 * DsSwitch key with opposite booleans, so darkMode and lightMode both lower to darkMode(...), and
 * the aliases map extra spellings to the canonical call text. resetPermissions and fingerprint use
 * DsCall with indexed options instead: resetPermissions requires appId and takes it as the VALUE
 * selector, while fingerprint's fingerId and match are optional, with defaults "1" and "true".
 */
package dsl

import dsl.RegistryTables.indexOptions
import dsl.SpecFactory.createSpec
import ge.devtool.app.e2e.engine.E2eCommand

/** The device commands: theme, Wi-Fi, airplane mode, permissions, fingerprint and animations. */
private val actions: List<CommandSpec> = listOf(
    deviceAction("darkMode", "Switch the device to dark theme", "darkMode(true)", DsSwitch("darkMode", true),
        aliases = mapOf("setDarkMode" to "darkMode(true)")),
    deviceAction("lightMode", "Switch the device to light theme", "darkMode(false)", DsSwitch("darkMode", false),
        aliases = mapOf("lightMode" to "darkMode(false)", "setLightMode" to "darkMode(false)")),
    deviceAction("wifiOn", "Turn Wi-Fi on (Android)", "wifi(true)", DsSwitch("wifi", true),
        aliases = mapOf("wifiOn" to "wifi(true)")),
    deviceAction("wifiOff", "Turn Wi-Fi off (Android)", "wifi(false)", DsSwitch("wifi", false),
        aliases = mapOf("wifiOff" to "wifi(false)")),
    deviceAction("airplaneOn", "Turn airplane mode on (Android)", "airplaneMode(true)", DsSwitch("airplaneMode", true),
        aliases = mapOf("airplaneOn" to "airplaneMode(true)", "toggleAirplaneMode" to "airplaneMode(true | false)")),
    deviceAction("airplaneOff", "Turn airplane mode off (Android)", "airplaneMode(false)", DsSwitch("airplaneMode", false),
        aliases = mapOf("airplaneOff" to "airplaneMode(false)")),
    deviceAction("resetPermissions",
        "Revoke all runtime permissions of an app (Android)",
        "resetPermissions(\"com.example.app\")",
        DsCall("resetPermissions", SelectorRole.VALUE, options = indexOptions(CommandProperties.appId)),
        params = listOf(CommandProperties.appId.toSpec("App id", required = true)),
        argumentHint = "App id",
    ),
    deviceAction("fingerprint",
        "Simulate a fingerprint / Face ID / Touch ID on an emulator or simulator",
        "fingerprint\nfingerprint(match = false)",
        DsCall("fingerprint", options = indexOptions(CommandProperties.match, CommandProperties.fingerId)),
        params = listOf(
            CommandProperties.fingerId.toSpec("Enrolled finger id (Android emulator)", default = "1"),
            CommandProperties.match.toSpec("false simulates a finger or face that isn't enrolled", default = "true"),
        ),
    ),

    deviceAction("disableAnimations", "Set all animation scales to 0 (Android)", "animations(false)", DsSwitch("animations", false),
        aliases = mapOf("disableAnimations" to "animations(false)")),
    deviceAction("enableAnimations", "Restore animation scales to 1 (Android)", "animations(true)", DsSwitch("animations", true),
        aliases = mapOf("enableAnimations" to "animations(true)")),
)

// A device command whose call is parsed from its own parameters.
private fun deviceAction(
    name: String,
    description: String,
    example: String,
    node: FlowNode,
    params: List<ParamDescriptor> = emptyList(),
    argumentHint: String? = null,
    aliases: Map<String, String> = emptyMap(),
): CommandSpec = createSpec(
    name, "Device Actions", description, example, argumentHint, params,
    function = { context -> buildRequest(context, params) as E2eCommand },
    call = node, aliases = aliases,
)

/**
 * Returns the list that is built once when this file's top-level properties are initialized, so
 * every caller gets the same instance. Each spec's parser casts the result of buildRequest to
 * E2eCommand, so a parse that yields any other type throws ClassCastException when that command is
 * built.
 */
fun deviceActions(): List<CommandSpec> = actions
