/*
 * Declares the four Navigation steps: back, hideKeyboard, pressKey and screenshot. Each is built
 * by createSpec and given a DsCall or DsLowered call form.
 */
package dsl

import dsl.SpecFactory.createSpec
import dsl.SpecFactory.optionDoc

/**
 * pressKey passes the raw value with its quotes stripped, so pressKey(ENTER) and pressKey("ENTER")
 * give the same key text. takeScreenshot combines a name parameter with ParamCatalog.CROP_PARAMS
 * and delegates to StepBuilders::buildAssign. Its doc shows the crop option taking an element.
 */
val navigationCommands: List<CommandSpec> = listOf(
    createSpec(
        "back", "Navigation", "Press the device back button", "back",
        function = { value -> BackCommand(value.name, value.kind) },
        call = DsCall("back"),
    ),
    createSpec(
        "hideKeyboard", "Navigation", "Dismiss the software keyboard", "hideKeyboard",
        function = { value -> HideKeyboardCommand(value.name, value.kind) },
        call = DsCall("hideKeyboard"),
    ),
    createSpec(
        "pressKey", "Navigation", "Press a hardware key", "pressKey(ENTER)",
        scalarHint = "Key name",
        function = { value -> PressKeyCommand(value.name, value.kind, value.rawValue.stripQuotes()) },
        call = DsCall("pressKey", SelectorRole.VALUE, subjectName = "key"),
    ),
    createSpec(
        "takeScreenshot", "Navigation", "Save a screenshot of the screen, or of one element",
        "screenshot(\"screenshot_name\")",
        scalarHint = "Screenshot name",
        params = listOf(CommandProperties.name.toSpec("Screenshot name")) + ParamCatalog.CROP_PARAMS,
        function = StepBuilders::buildAssign,
        call = DsLowered("screenshot", subjectNames = listOf(CommandProperties.name.key)),
        doc = CommandDoc(
            name = "screenshot",
            argumentHint = "a name for the file",
            options = listOf(optionDoc(CommandProperties.crop, "element", "Crop to this element")),
            example = "screenshot(\"checkout\", crop = id(\"summary\"))\nscreenshot(\"checkout\")",
        ),
        aliases = mapOf("takeScreenshot" to "screenshot"),
    ),
)
