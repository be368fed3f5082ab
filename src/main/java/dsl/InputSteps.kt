package dsl

/**
 * The Input steps: type text, erase and clear fields, copy and paste the clipboard, produce random
 * values, and store values in named variables for later steps.
 */
private val typeDoc = CommandDoc(
    call = "type",
    arg = "the text to type, or randomEmail(domain?), randomNumber(n), randomText(n), randomName()",
    options = listOf(
        optionDoc(
            CommandProperties.into,
            "element",
            "The field to type into; a plain text is its label, placeholder or hint. Without it, the focused field",
        ),
        optionDoc(CommandProperties.clearFirst, "true or false", "Erase the field before typing", "false"),
        rawOptionDoc("hideKeyboard", "true or false", "Dismiss the keyboard after typing", "false"),
    ),
    examples = "type(\"jane@example.com\", into = \"Email\")\n" +
        "tap(\"Password\").type(@password)\n" +
        "type(randomEmail(\"example.com\"))",
)

/**
 * Doc for the setVariable step, which lowers to val. It lists no options because the whole step is
 * an assignment, name = value, not a call with keyword options. Both examples and the description
 * cover the forms the step accepts: textOf and numberOf element reads, date parts, plain values
 * and arithmetic on earlier variables. Later steps read the result as $name or ${name}.
 */
private val valDoc = CommandDoc(
    call = "val",
    arg = "name = value",
    options = emptyList(),
    examples = "val total = numberOf(id(\"total\"))\n" +
        "val name = textOf(id(\"profile.name\"))\n" +
        "val doubled = total * 2\n" +
        "val today = date(\"dd/MM/yyyy\")",
    description = "Set a variable: a read of an element's text (textOf, numberOf as a number), the date (day, month, year, date) or a value; later steps read it as \$name or \${name}",
)

val inputCommands: List<CommandSpec> = listOf(
    spec(
        "inputText", "Input", "Type text, into the focused field or into the field a selector picks",
        "type(\"Your text\")",
        valueLabel = "Text to type into the focused field",
        params = listOf(
            CommandProperties.text.param("Text to type", required = true),
            CommandProperties.clearFirst.param("Erase the field before typing", default = "false"),
            CommandProperties.hideKeyboardAfter.param("Dismiss the keyboard after typing", default = "false"),
        ) + intoSelectorParams(),
        parser = ::parseInputText,
        lowering = DsLowered(
            "type",
            optionKeys = mapOf("hideKeyboard" to CommandProperties.hideKeyboardAfter.key),
            positionalKeys = listOf(CommandProperties.text.key),
        ),
        doc = typeDoc,
        aliases = mapOf("inputText" to "type"),
    ),
    spec(
        "eraseText", "Input", "Erase characters from the focused field", "erase(5)",
        valueLabel = "Number of characters",
        params = listOf(CommandProperties.characters.param("Number of characters to erase", default = "1")),
        parser = { value ->
            EraseCommand(
                value.name,
                value.kind,
                value.get(CommandProperties.characters) ?: value.options.lookup(CommandProperties.characters) ?: 1,
            )
        },
        lowering = DsCall("erase", DsArgKind.VALUE, CommandProperties.characters),
        aliases = mapOf("eraseText" to "erase"),
    ),
    spec(
        "clearTextField", "Input", "Focus a text field and clear it", "clearText(id(\"email_input\"))",
        valueLabel = "Element text",
        params = elementSelectorParams(),
        parser = selectorCommand(::ClearTextCommand),
        lowering = DsCall("clearText", DsArgKind.SELECTOR),
        aliases = mapOf("clearTextField" to "clearText"),
    ),
    spec(
        "copyTextFrom", "Input", "Copy an element's text to the clipboard", "copyText(\"Text\")",
        valueLabel = "Element text",
        params = elementSelectorParams(),
        parser = selectorCommand(::CopyTextCommand),
        lowering = DsCall("copyText", DsArgKind.SELECTOR),
        aliases = mapOf("copyTextFrom" to "copyText"),
    ),
    spec(
        "pasteText", "Input", "Paste the clipboard into the focused field", "paste",
        parser = { value -> PasteCommand(value.name, value.kind) },
        lowering = DsCall("paste"),
        aliases = mapOf("pasteText" to "paste"),
    ),
    spec(
        "setClipboard", "Input", "Set the device clipboard", "setClipboard(\"Pasted text\")",
        valueLabel = "The text",
        params = listOf(CommandProperties.text.param("Clipboard text", required = true)),
        parser = { value ->
            SetClipboardCommand(
                value.name,
                value.kind,
                stripQuotes(value.options.lookup(CommandProperties.text) ?: value.rawValue),
            )
        },
        lowering = DsCall("setClipboard", DsArgKind.VALUE, CommandProperties.text),
    ),
    spec(
        "inputRandomEmail", "Input", "Type a random email address", "type(randomEmail(\"test.example.com\"))",
        valueLabel = "Email domain",
        params = listOf(CommandProperties.domain.param("Email domain", default = "test.example.com")),
        parser = { value ->
            RandomEmailCommand(
                value.name,
                value.kind,
                value.options.lookup(CommandProperties.domain)
                    ?: blankToNull(value.rawValue)?.let(::stripQuotes)
                    ?: "test.example.com",
            )
        },
        lowering = DsRandomValue(RandomValueProducer("randomEmail", "domain", "A random email address")),
        aliases = mapOf("inputRandomEmail" to "type(randomEmail())"),
    ),
    spec(
        "inputRandomName", "Input", "Type a random person name", "type(randomName())",
        parser = { value -> RandomNameCommand(value.name, value.kind) },
        lowering = DsRandomValue(RandomValueProducer("randomName", "", "A random person's name")),
        aliases = mapOf("inputRandomName" to "type(randomName())"),
    ),
    spec(
        "inputRandomNumber", "Input", "Type a random number", "type(randomNumber(6))",
        valueLabel = "Number of digits",
        params = listOf(CommandProperties.length.param("Number of digits", default = "6")),
        parser = { value ->
            RandomNumberCommand(
                value.name,
                value.kind,
                value.get(CommandProperties.length) ?: value.options.lookup(CommandProperties.length) ?: 6,
            )
        },
        lowering = DsRandomValue(RandomValueProducer("randomNumber", "length", "A random number")),
        aliases = mapOf("inputRandomNumber" to "type(randomNumber())"),
    ),
    spec(
        "inputRandomText", "Input", "Type random text", "type(randomText(12))",
        valueLabel = "Number of characters",
        params = listOf(CommandProperties.length.param("Number of characters", default = "10")),
        parser = { value ->
            RandomTextCommand(
                value.name,
                value.kind,
                value.get(CommandProperties.length) ?: value.options.lookup(CommandProperties.length) ?: 10,
            )
        },
        lowering = DsRandomValue(RandomValueProducer("randomText", "length", "Random text")),
        aliases = mapOf("inputRandomText" to "type(randomText())"),
    ),
    spec(
        "dateValue", "Input", "Store the date now in a variable", "val today = date(\"dd/MM/yyyy\")",
        params = listOf(
            CommandProperties.format.param(
                "yyyy, yy, MM, M, dd, d, HH, H, mm, m, ss, s",
                default = "yyyy-MM-dd",
                placeholder = "dd/MM/yyyy",
            ),
            CommandProperties.into.param("Variable that receives the text", required = true),
        ),
        parser = ::parseDateValue,
        lowering = DsLowered("date"),
    ),
    spec(
        "qrImage", "Input",
        "Make a QR code image of a text and store its path in a variable, for cameraPose().imageSource(…)",
        "val qr = qrImageFrom(\"https://example.com\", size = 40%)",
        params = listOf(
            CommandProperties.text.param(
                "What the code holds, up to 2331 bytes; filled in when the step runs",
                required = true,
            ),
            CommandProperties.size.param(
                "How much of the camera frame's width the code fills, 1% to 100%",
                default = "50%",
                placeholder = "40%",
            ),
            CommandProperties.into.param("Variable that receives the image's path", required = true),
        ),
        parser = ::parseQrImage,
        lowering = DsLowered("qrImageFrom"),
    ),
    spec(
        "extractText", "Input", "Store an element's text in a variable for later steps",
        "val OTP_CODE = textOf(id(\"otp\"))",
        params = elementSelectorParams() + listOf(
            CommandProperties.into.param("Variable name; later steps read it as \${NAME}", required = true),
            CommandProperties.`as`.param(
                "number keeps only the first number in the text, as plain digits: \"\$1,234.50\" becomes 1234.5",
                default = "text",
                choices = listOf("text", "number"),
            ),
        ),
        parser = ::parseExtractText,
        lowering = DsLowered("textOf"),
        aliases = mapOf("extractText" to "val x = textOf(…)"),
    ),
    spec(
        "setVariable", "Input", "Set variables to values or arithmetic on other variables, for later steps",
        "val EXPECTED_LEFT = BALANCE_BEFORE - 100",
        valueDescription =
            "Every key is a variable name; its value is a number, \"text\", a variable, or + - * / of them",
        lowering = DsLowered("val"),
        doc = valDoc,
        aliases = mapOf("setVariable" to "val x = …"),
    ),
)
