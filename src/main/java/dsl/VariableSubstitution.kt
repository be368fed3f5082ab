/*
 * Replaces ${name} references in the string fields of E2eCommand values with entries from a
 * variable map, building new copies rather than changing the input. resolveCommand dispatches on
 * the command type and passes each field to resolveElement, resolveSelector, resolveVariables or a
 * type-specific helper, and resolveDeviceCommand covers the device and file commands. Every string
 * that goes through resolveVariables also has the placeholder hold character turned back into '$'.
 * For flows, substituteCommand then round-trips most commands through JSON, so held characters in
 * fields the dispatch does not touch are restored too.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.reflect.KClass

/**
 * Substitution always runs first, so the JSON round-trip in reserializeResolved only sees fields
 * that were already substituted.
 */
fun substituteCommand(command: E2eCommand, variables: Map<String, String>, isFlow: Boolean): E2eCommand {
    val resolved = resolveCommand(command, variables)
    // Outside a flow, or for the four container types in commandTypes, the substituted copy is
    // returned without the JSON round-trip.
    if (!isFlow || resolved::class in commandTypes) return resolved
    // Any other command in a flow is checked for held characters left in fields the dispatch did
    // not rewrite.
    return reserializeResolved(resolved)
}

/**
 * Tells whether any command in the flow still carries a held '$'. This covers the commands,
 * afterPass and afterFail lists and the commands of every flow in limits.
 */
fun hasPlaceholders(flow: FlowSpec, limits: FlowLimits?): Boolean {
    val commands = flow.commands + flow.afterPass + flow.afterFail
    // A null limits or a null flows list adds no commands to the check.
    val macros = (limits?.flows?.flatMap { it.commands }) ?: emptyList()
    // The search runs over each command's toString output, so it depends on that output including
    // the command's field text.
    return (commands + macros).any { it.toString().contains(placeholderHoldCharacter) }
}

/**
 * Each branch copies only the fields that may hold variables, and copy carries everything else
 * over as is. The device and file commands share one branch and go to resolveDeviceCommand, which
 * must list the same types.
 */
fun resolveCommand(command: E2eCommand, variables: Map<String, String>): E2eCommand = when (command) {
    is TypeCommand -> command.copy(
        text = resolveVariables(command.text, variables),
        selector = command.selector?.let { resolveElement(it, variables) }
    )
    is InteractionCommand -> command.copy(target = resolveSelector(command.target, variables))
    is LongPressCommand -> command.copy(target = resolveSelector(command.target, variables))
    is DoubleTapCommand -> command.copy(target = resolveSelector(command.target, variables))
    is PinchInCommand -> command.copy(target = command.target?.let { resolveSelector(it, variables) })
    is PinchOutCommand -> command.copy(target = command.target?.let { resolveSelector(it, variables) })
    is DragCommand -> command.copy(
        from = resolveSelector(command.from, variables),
        to = command.to?.let { resolveSelector(it, variables) }
    )
    is ScrollCommand -> command.copy(from = command.from?.let { resolveElement(it, variables) })
    is SwipeCommand -> command.copy(from = command.from?.let { resolveElement(it, variables) })
    is DeviceEntry -> command.copy(
        selector = resolveElement(command.selector, variables),
        from = command.from?.let { resolveElement(it, variables) }
    )
    is AssertVisibleCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertNotVisibleCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertEnabledCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertDisabledCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertCheckedCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertNotCheckedCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertFocusedCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertCountCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is AssertTextCommand -> command.copy(
        selector = resolveElement(command.selector, variables),
        expected = resolveVariables(command.expected, variables)
    )
    is AssertThatCommand -> command.copy(expression = ExpressionPrinter.print(command.expression, variables))
    is AssertScreenshotCommand -> resolveStep(command, variables)
    is WaitForCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is WaitUntilGoneCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is WaitCommand -> command.copy(condition = command.condition?.let { resolveOffset(it, variables) })
    is WaitForValueCommand -> command.copy(
        equalsValue = command.equalsValue?.let { resolveVariables(it, variables) },
        contains = command.contains?.let { resolveVariables(it, variables) }
    )
    is ExtractTextCommand -> command.copy(
        selector = resolveElement(command.selector, variables),
        name = resolveVariables(command.name, variables)
    )
    is CopyTextCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is ClearTextCommand -> command.copy(selector = resolveElement(command.selector, variables))
    is SetClipboardCommand -> command.copy(text = resolveVariables(command.text, variables))
    is FindAllCommand -> command.copy(values = command.values.mapValues { (_, expr) -> ExpressionPrinter.print(expr, variables) })
    is TakeScreenshotCommand -> command.copy(
        name = command.name?.let { resolveVariables(it, variables) },
        crop = command.crop?.let { resolveElement(it, variables) }
    )
    is LaunchAppCommand -> resolveTapOptions(command, variables)
    is AppActionCommand -> command.copy(args = command.args.mapValues { (_, value) -> resolveVariables(value, variables) })
    is ActionSpec -> command.copy(args = command.args.mapValues { (_, value) -> resolveVariables(value, variables) })
    is PermissionsCommand -> command.copy(
        appId = command.appId?.let { resolveVariables(it, variables) }
    )
    is InstallAppCommand -> command.copy(path = resolveVariables(command.path, variables))
    is OpenLinkCommand -> command.copy(url = resolveVariables(command.url, variables))
    is ShellCommand -> command.copy(command = resolveVariables(command.command, variables))
    is LogCommand -> command.copy(message = resolveVariables(command.message, variables))
    is AddContactCommand, is DeleteContactsCommand, is AddMediaCommand, is PushFileCommand,
    is DateCommand, is ClockCommand, is E2eCameraPoseCommand, is QrImageCommand, is ReadFileCommand,
    is FileExistsCommand, is ChangeFileCommand -> resolveDeviceCommand(command, variables)
    is ForEachCommand -> command.copy(
        selector = resolveElement(command.selector, variables)
    )
    is ConditionNode -> command.copy(
        visible = command.visible?.let { resolveElement(it, variables) },
        notVisible = command.notVisible?.let { resolveElement(it, variables) }
    )
    is IfBlock -> command.copy(condition = resolveAction(command.condition, variables))
    // Commands without substitutable fields are returned unchanged.
    else -> command
}

/**
 * Accepts exactly the eleven types that resolveCommand routes here. Any other type throws an
 * IllegalStateException through error, so adding a type to one list but not the other fails only
 * at run time.
 */
private fun resolveDeviceCommand(command: E2eCommand, variables: Map<String, String>): E2eCommand = when (command) {
    is AddContactCommand -> command.copy(contact = command.contact.copy(
        name = resolveVariables(command.contact.name, variables),
        phone = command.contact.phone?.let { resolveVariables(it, variables) },
        email = command.contact.email?.let { resolveVariables(it, variables) }
    ))
    is DeleteContactsCommand -> command.copy(name = resolveVariables(command.name, variables))
    is AddMediaCommand -> command.copy(path = resolveVariables(command.path, variables))
    is PushFileCommand -> resolveSendCommand(command, variables)
    is DateCommand -> command.copy(
        format = resolveVariables(command.format, variables),
        into = resolveVariables(command.into, variables)
    )
    is ClockCommand -> command.copy(
        set = command.set?.let { resolveVariables(it, variables) },
        timezone = command.timezone?.let { resolveVariables(it, variables) }
    )
    is E2eCameraPoseCommand -> command.copy(
        move = resolveMapValues(command.move, variables),
        turn = resolveMapValues(command.turn, variables),
        tilt = resolveMapValues(command.tilt, variables),
        set = resolveMapValues(command.set, variables),
        imageSource = command.imageSource?.let { resolveVariables(it, variables) }
    )
    is QrImageCommand -> command.copy(text = resolveVariables(command.text, variables))
    is ReadFileCommand -> command.copy(
        request = command.request.resolve(variables),
        into = resolveVariables(command.into, variables)
    )
    is FileExistsCommand -> command.copy(
        request = command.request.resolve(variables),
        into = resolveVariables(command.into, variables)
    )
    is ChangeFileCommand -> command.copy(
        request = command.request.resolve(variables),
        text = command.text?.let { resolveVariables(it, variables) }
    )
    else -> error("${command::class.simpleName} is not a device or file command")
}

/**
 * Only the present and absent selectors of the wait condition are substituted; a null one stays
 * null.
 */
private fun resolveOffset(wait: WaitCondition, variables: Map<String, String>): WaitCondition =
    wait.copy(
        present = wait.present?.let { resolveElement(it, variables) },
        absent = wait.absent?.let { resolveElement(it, variables) }
    )

/**
 * Substitutes the environment values, the argument values and every flag, but keeps map keys as
 * written, so a variable inside a key name is not expanded.
 */
private fun resolveTapOptions(options: LaunchAppCommand, variables: Map<String, String>): LaunchAppCommand {
    return options.copy(
        environment = options.environment.mapValues { (_, value) -> resolveVariables(value, variables) },
        flags = options.flags.map { resolveVariables(it, variables) },
        arguments = options.arguments.mapValues { (_, value) -> resolveVariables(value, variables) }
    )
}

/**
 * Each of the three optional strings is substituted only when it is present.
 */
private fun resolveSendCommand(command: PushFileCommand, variables: Map<String, String>): PushFileCommand {
    return command.copy(
        name = command.name?.let { resolveVariables(it, variables) },
        content = command.content?.let { resolveVariables(it, variables) },
        path = command.path?.let { resolveVariables(it, variables) }
    )
}

/**
 * The when has no else branch, so it must name every Point subtype. ElementTarget gets its
 * selector resolved, while NamedTarget has its x and y substituted as text; for example, x
 * "${col}" with col=120 becomes "120".
 */
fun resolveSelector(point: Point, variables: Map<String, String>): Point {
    return when (point) {
        is ElementTarget -> point.copy(selector = resolveElement(point.selector, variables))
        is NamedTarget -> point.copy(
            x = resolveVariables(point.x, variables),
            y = resolveVariables(point.y, variables)
        )
    }
}

/**
 * Nested selectors (childOf, below, above, leftOf, rightOf, containsChild, siblingOf) are resolved
 * recursively, and null fields stay null.
 */
fun resolveElement(selector: Selector, variables: Map<String, String>): Selector {
    // Only the listed string fields and nested selectors are rewritten, and copy keeps every other
    // selector field unchanged. The recursion goes as deep as the selectors are nested.
    return selector.copy(
        text = selector.text?.let { resolveVariables(it, variables) },
        containsText = selector.containsText?.let { resolveVariables(it, variables) },
        textRegex = selector.textRegex?.let { resolveVariables(it, variables) },
        id = selector.id?.let { resolveVariables(it, variables) },
        testTag = selector.testTag?.let { resolveVariables(it, variables) },
        className = selector.className?.let { resolveVariables(it, variables) },
        bodyText = selector.bodyText?.let { resolveVariables(it, variables) },
        label = selector.label?.let { resolveVariables(it, variables) },
        excludeSubtreesUnder = selector.excludeSubtreesUnder?.map { resolveVariables(it, variables) },
        childOf = selector.childOf?.let { resolveElement(it, variables) },
        below = selector.below?.let { resolveElement(it, variables) },
        above = selector.above?.let { resolveElement(it, variables) },
        leftOf = selector.leftOf?.let { resolveElement(it, variables) },
        rightOf = selector.rightOf?.let { resolveElement(it, variables) },
        containsChild = selector.containsChild?.let { resolveElement(it, variables) },
        siblingOf = selector.siblingOf?.let { resolveElement(it, variables) }
    )
}

/**
 * Example: "Hi ${user}, ${missing}" with user=Ann gives "Hi Ann, ${missing}". Matches are replaced
 * in a single pass, so a value that itself contains ${...} is not expanded again.
 */
fun resolveVariables(s: String, vars: Map<String, String>): String {
    // The early return still restores held characters, so a string is unescaped even when it has
    // no '$' or the map is empty.
    if (!s.contains('$') || vars.isEmpty()) return unescapeDollar(s)
    // Unknown variables are left as written.
    return unescapeDollar(variablePattern.replace(s) { result ->
        vars[result.groupValues[1]] ?: result.value
    })
}

/**
 * Held characters are restored only after substitution, so text written with the hold character is
 * never matched as a variable reference and comes out as a literal '$'.
 */
fun unescapeDollar(s: String): String =
    if (!s.contains(placeholderHoldCharacter)) s else s.replace(placeholderHoldCharacter, '$')

// Round-trips the command through JSON so that every string field gets its held '$' restored.
private fun reserializeResolved(command: E2eCommand): E2eCommand {
    // Skips the encode and decode when the command's toString shows no hold character.
    if (!command.toString().contains(placeholderHoldCharacter)) return command
    // With encodeDefaults off, fields equal to their defaults are left out of the tree and come
    // back as defaults when it is decoded.
    val tree = json.encodeToJsonElement(E2eCommand.serializer(), command)
    return json.decodeFromJsonElement(E2eCommand.serializer(), unescapeJson(tree))
}

/**
 * Object keys and string primitives are unescaped. Numbers, booleans and JsonNull are primitives
 * whose isString is false, so they pass through untouched.
 */
private fun unescapeJson(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> JsonObject(element.mapKeys { (key, _) -> unescapeDollar(key) }.mapValues { (_, value) -> unescapeJson(value) })
    is JsonArray -> JsonArray(element.map { unescapeJson(it) })
    is JsonPrimitive -> if (element.isString) JsonPrimitive(unescapeDollar(element.content)) else element
}

/**
 * For an item with index 2 and text "Milk", the map holds item.index and ITEM_INDEX as "2" and
 * item, item.text and ITEM_TEXT as "Milk". The id and testTag keys are added only when those
 * fields are non-null, so a reference to a missing one stays as written.
 */
fun buildItemVariables(item: ScreenNode): Map<String, String> {
    return buildMap {
        put("item.index", item.index.toString())
        // The index is stored under both a dotted key and an upper-case key, so either spelling
        // resolves.
        put("ITEM_INDEX", item.index.toString())
        item.text?.let {
            put("item", it)
            put("item.text", it)
            put("ITEM_TEXT", it)
        }
        item.id?.let { put("item.id", it) }
        item.testTag?.let { put("item.testTag", it) }
    }
}

/**
 * Walks a condition tree, resolving both sides of Conjunction and Disjunction recursively. A
 * VisibleCheck is substituted only when its kind is visible or notVisible, and any other kind is
 * returned unchanged.
 */
private fun resolveAction(action: Condition, variables: Map<String, String>): Condition = when (action) {
    is Condition.ExpressionCheck -> action.copy(token = ExpressionPrinter.print(action.token, variables))
    is Condition.Conjunction -> action.copy(
        left = resolveAction(action.left, variables),
        right = resolveAction(action.right, variables)
    )
    is Condition.Disjunction -> action.copy(
        left = resolveAction(action.left, variables),
        right = resolveAction(action.right, variables)
    )
    is Condition.VisibleCheck -> when (action.kind) {
        "visible", "notVisible" -> action.copy(value = resolveVariables(action.value, variables))
        else -> action
    }
}

/**
 * Substitutes the screenshot name and every selector in ignore and crop.
 */
private fun resolveStep(step: AssertScreenshotCommand, variables: Map<String, String>) =
    step.copy(
        name = resolveVariables(step.name, variables),
        ignore = step.ignore.map { resolveElement(it, variables) },
        crop = step.crop?.let { resolveElement(it, variables) }
    )

/**
 * Keys stay as written; only the values are substituted.
 */
private fun resolveMapValues(map: Map<String, String>, variables: Map<String, String>): Map<String, String> {
    return map.mapValues { (_, value) -> resolveVariables(value, variables) }
}

/**
 * A name starts with a letter or underscore and may go on with letters, digits, underscores and
 * dots. So ${item.text} matches, while ${1x} and a bare $name do not.
 */
private val variablePattern = Regex("""\$\{([A-Za-z_][A-Za-z0-9_.]*)}""")

// Commands that are never re-serialized after substitution.
private val commandTypes: Set<KClass<out E2eCommand>> = setOf(
    RetryCommand::class,
    ForEachCommand::class,
    ConditionNode::class,
    IfBlock::class
)

/**
 * The same instance encodes and decodes in reserializeResolved, so both directions use one
 * serializers module.
 */
private val json = Json {
    encodeDefaults = false
    serializersModule = commandSerializers
}
