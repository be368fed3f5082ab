package dsl

/**
 * Navigation steps. pressKey passes its argument through as a raw value under the key "key", and
 * its parser runs that raw value through stripQuotes. For screenshot, the first positional
 * argument fills the name property. The crop option narrows the capture to one element.
 */
val navigationCommands: List<CommandSpec> = listOf(
    spec(
        "back", "Navigation", "Press the device back button", "back",
        parser = { value -> BackCommand(value.name, value.kind) },
        lowering = DsCall("back"),
    ),
    spec(
        "hideKeyboard", "Navigation", "Dismiss the software keyboard", "hideKeyboard",
        parser = { value -> HideKeyboardCommand(value.name, value.kind) },
        lowering = DsCall("hideKeyboard"),
    ),
    spec(
        "pressKey", "Navigation", "Press a hardware key", "pressKey(ENTER)",
        valueLabel = "Key name",
        parser = { value -> PressKeyCommand(value.name, value.kind, stripQuotes(value.rawValue)) },
        lowering = DsCall("pressKey", DsArgKind.VALUE, rawValue = true, rawKey = "key"),
    ),
    spec(
        "takeScreenshot", "Navigation", "Save a screenshot of the screen, or of one element",
        "screenshot(\"screenshot_name\")",
        valueLabel = "Screenshot name",
        params = listOf(CommandProperties.name.param("Screenshot name")) + cropSelectorParams(),
        parser = ::parseTakeScreenshot,
        lowering = DsLowered("screenshot", positionalKeys = listOf(CommandProperties.name.key)),
        doc = CommandDoc(
            call = "screenshot",
            arg = "a name for the file",
            options = listOf(optionDoc(CommandProperties.crop, "element", "Crop to this element")),
            examples = "screenshot(\"checkout\", crop = id(\"summary\"))\nscreenshot(\"checkout\")",
        ),
        aliases = mapOf("takeScreenshot" to "screenshot"),
    ),
)
