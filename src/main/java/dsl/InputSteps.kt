/*
 * Declares the Input category of script steps, from typing and clipboard work to random values and
 * named variables. Each createSpec entry pairs a step identifier with its category, summary,
 * example, parameter specs, a function that turns a parsed ValueSpec into an engine command, and a
 * call form for the script syntax, plus optional docs and aliases. Most builders take a value from
 * the ValueSpec in a fixed order and fall back to a literal default when nothing is given. The two
 * CommandDoc values and parseDateValue are private helpers that only this list uses.
 */
package dsl

import dsl.SpecFactory.createSpec
import dsl.SpecFactory.optionDoc
import dsl.SpecFactory.toCommandFactory
import ge.devtool.app.e2e.engine.E2eCommand

/**
 * The Input steps: type text, erase and clear fields, copy and paste the clipboard, produce random
 * values, and store values in named variables for later steps.
 */
private val typeDoc = CommandDoc(
    name = "type",
    argumentHint = "the text to type, or randomEmail(domain?), randomNumber(n), randomText(n), randomName()",
    options = listOf(
        optionDoc(
            CommandProperties.into,
            "element",
            "The field to type into; a plain text is its label, placeholder or hint. Without it, the focused field",
        ),
        optionDoc(CommandProperties.clearFirst, "true or false", "Erase the field before typing", "false"),
        SpecFactory.option("hideKeyboard", "true or false", "Dismiss the keyboard after typing", "false"),
    ),
    example = "type(\"jane@example.com\", into = \"Email\")\n" +
        "tap(\"Password\").type(@password)\n" +
        "type(randomEmail(\"example.com\"))",
)

/**
 * Documents the val form. Its options list is empty because the name and value both come from the
 * assignment. The four example lines show the kinds of right-hand side the description names: a
 * numeric read, a text read, arithmetic on an earlier variable, and a date.
 */
private val valDoc = CommandDoc(
    name = "val",
    argumentHint = "name = value",
    options = emptyList(),
    example = "val total = numberOf(id(\"total\"))\n" +
        "val name = textOf(id(\"profile.name\"))\n" +
        "val doubled = total * 2\n" +
        "val today = date(\"dd/MM/yyyy\")",
    description = "Set a variable: a read of an element's text (textOf, numberOf as a number), the date (day, month, year, date) or a value; later steps read it as \$name or \${name}",
)

/**
 * For inputText, engineKeys maps the script option hideKeyboard, the name typeDoc shows, to the
 * key of hideKeyboardAfter. The numeric builders try value.asInt, then the lookup, then a literal
 * default. For example, erase(5) gives 5 and a bare erase gives 1, while randomNumber and
 * randomText fall back to 6 and 10, matching their param defaults. setClipboard strips quotes from
 * whichever source wins, the lookup or the raw value. inputRandomEmail ignores a blank raw value
 * and then uses test.example.com. The random-value aliases point to the type(random…()) spelling.
 * setVariable is given no function, only otherKeys text and the lowered val call.
 */
val inputCommands: List<CommandSpec> = listOf(
    createSpec(
        "inputText", "Input", "Type text, into the focused field or into the field a selector picks",
        "type(\"Your text\")",
        scalarHint = "Text to type into the focused field",
        params = listOf(
            CommandProperties.text.toSpec("Text to type", required = true),
            CommandProperties.clearFirst.toSpec("Erase the field before typing", default = "false"),
            CommandProperties.hideKeyboardAfter.toSpec("Dismiss the keyboard after typing", default = "false"),
        ) + ParamCatalog.SELECTOR_PARAMS,
        function = ::toTypeCommand,
        call = DsLowered(
            "type",
            engineKeys = mapOf("hideKeyboard" to CommandProperties.hideKeyboardAfter.key),
            subjectNames = listOf(CommandProperties.text.key),
        ),
        doc = typeDoc,
        aliases = mapOf("inputText" to "type"),
    ),
    createSpec(
        "eraseText", "Input", "Erase characters from the focused field", "erase(5)",
        scalarHint = "Number of characters",
        params = listOf(CommandProperties.characters.toSpec("Number of characters to erase", default = "1")),
        function = { value ->
            EraseCommand(
                value.name,
                value.kind,
                value.asInt(CommandProperties.characters) ?: value.lookup.read(CommandProperties.characters) ?: 1,
            )
        },
        call = DsCall("erase", SelectorRole.VALUE, CommandProperties.characters),
        aliases = mapOf("eraseText" to "erase"),
    ),
    createSpec(
        "clearTextField", "Input", "Focus a text field and clear it", "clearText(id(\"email_input\"))",
        scalarHint = "Element text",
        params = ParamCatalog.elementParams,
        function = (::ClearTextCommand).toCommandFactory(),
        call = DsCall("clearText", SelectorRole.SELECTOR),
        aliases = mapOf("clearTextField" to "clearText"),
    ),
    createSpec(
        "copyTextFrom", "Input", "Copy an element's text to the clipboard", "copyText(\"Text\")",
        scalarHint = "Element text",
        params = ParamCatalog.elementParams,
        function = (::CopyTextCommand).toCommandFactory(),
        call = DsCall("copyText", SelectorRole.SELECTOR),
        aliases = mapOf("copyTextFrom" to "copyText"),
    ),
    createSpec(
        "pasteText", "Input", "Paste the clipboard into the focused field", "paste",
        function = { value -> PasteCommand(value.name, value.kind) },
        call = DsCall("paste"),
        aliases = mapOf("pasteText" to "paste"),
    ),
    createSpec(
        "setClipboard", "Input", "Set the device clipboard", "setClipboard(\"Pasted text\")",
        scalarHint = "The text",
        params = listOf(CommandProperties.text.toSpec("Clipboard text", required = true)),
        function = { value ->
            SetClipboardCommand(
                value.name,
                value.kind,
                (value.lookup.read(CommandProperties.text) ?: value.rawValue).stripQuotes(),
            )
        },
        call = DsCall("setClipboard", SelectorRole.VALUE, CommandProperties.text),
    ),
    createSpec(
        "inputRandomEmail", "Input", "Type a random email address", "type(randomEmail(\"test.example.com\"))",
        scalarHint = "Email domain",
        params = listOf(CommandProperties.domain.toSpec("Email domain", default = "test.example.com")),
        function = { value ->
            RandomEmailCommand(
                value.name,
                value.kind,
                value.lookup.read(CommandProperties.domain)
                    ?: value.rawValue.nonBlankOrNull()?.stripQuotes()
                    ?: "test.example.com",
            )
        },
        call = DsRandomValue(CommandSpec2("randomEmail", "domain", "A random email address")),
        aliases = mapOf("inputRandomEmail" to "type(randomEmail())"),
    ),
    createSpec(
        "inputRandomName", "Input", "Type a random person name", "type(randomName())",
        function = { value -> RandomNameCommand(value.name, value.kind) },
        call = DsRandomValue(CommandSpec2("randomName", "", "A random person's name")),
        aliases = mapOf("inputRandomName" to "type(randomName())"),
    ),
    createSpec(
        "inputRandomNumber", "Input", "Type a random number", "type(randomNumber(6))",
        scalarHint = "Number of digits",
        params = listOf(CommandProperties.length.toSpec("Number of digits", default = "6")),
        function = { value ->
            RandomNumberCommand(
                value.name,
                value.kind,
                value.asInt(CommandProperties.length) ?: value.lookup.read(CommandProperties.length) ?: 6,
            )
        },
        call = DsRandomValue(CommandSpec2("randomNumber", "length", "A random number")),
        aliases = mapOf("inputRandomNumber" to "type(randomNumber())"),
    ),
    createSpec(
        "inputRandomText", "Input", "Type random text", "type(randomText(12))",
        scalarHint = "Number of characters",
        params = listOf(CommandProperties.length.toSpec("Number of characters", default = "10")),
        function = { value ->
            RandomTextCommand(
                value.name,
                value.kind,
                value.asInt(CommandProperties.length) ?: value.lookup.read(CommandProperties.length) ?: 10,
            )
        },
        call = DsRandomValue(CommandSpec2("randomText", "length", "Random text")),
        aliases = mapOf("inputRandomText" to "type(randomText())"),
    ),
    createSpec(
        "dateValue", "Input", "Store the date now in a variable", "val today = date(\"dd/MM/yyyy\")",
        params = listOf(
            CommandProperties.format.toSpec(
                "yyyy, yy, MM, M, dd, d, HH, H, mm, m, ss, s",
                default = "yyyy-MM-dd",
                example = "dd/MM/yyyy",
            ),
            CommandProperties.into.toSpec("Variable that receives the text", required = true),
        ),
        function = ::parseDateValue,
        call = DsLowered("date"),
    ),
    createSpec(
        "qrImage", "Input",
        "Make a QR code image of a text and store its path in a variable, for cameraPose().imageSource(…)",
        "val qr = qrImageFrom(\"https://example.com\", size = 40%)",
        params = listOf(
            CommandProperties.text.toSpec(
                "What the code holds, up to 2331 bytes; filled in when the step runs",
                required = true,
            ),
            CommandProperties.size.toSpec(
                "How much of the camera frame's width the code fills, 1% to 100%",
                default = "50%",
                example = "40%",
            ),
            CommandProperties.into.toSpec("Variable that receives the image's path", required = true),
        ),
        function = ::parseQrImage,
        call = DsLowered("qrImageFrom"),
    ),
    createSpec(
        "extractText", "Input", "Store an element's text in a variable for later steps",
        "val OTP_CODE = textOf(id(\"otp\"))",
        params = ParamCatalog.elementParams + listOf(
            CommandProperties.into.toSpec("Variable name; later steps read it as \${NAME}", required = true),
            CommandProperties.`as`.toSpec(
                "number keeps only the first number in the text, as plain digits: \"\$1,234.50\" becomes 1234.5",
                default = "text",
                enum = listOf("text", "number"),
            ),
        ),
        function = StepBuilders::buildExtractText,
        call = DsLowered("textOf"),
        aliases = mapOf("extractText" to "val x = textOf(…)"),
    ),
    createSpec(
        "setVariable", "Input", "Set variables to values or arithmetic on other variables, for later steps",
        "val EXPECTED_LEFT = BALANCE_BEFORE - 100",
        otherKeys =
            "Every key is a variable name; its value is a number, \"text\", a variable, or + - * / of them",
        call = DsLowered("val"),
        doc = valDoc,
        aliases = mapOf("setVariable" to "val x = …"),
    ),
)

/** The format defaults to yyyy-MM-dd; into names the variable that receives the date. */
private fun parseDateValue(spec: ValueSpec): E2eCommand = DateCommand(
    spec.name,
    spec.kind,
    spec.lookup.read(CommandProperties.format)?.stripQuotes()?.nonBlankOrNull() ?: "yyyy-MM-dd",
    spec.lookup.read(CommandProperties.into)?.nonBlankOrNull()
        ?: throw IllegalArgumentException("date needs a variable to store the date in"),
)
