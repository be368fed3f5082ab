/*
 * Turns parsed ValueSpec invocations into concrete commands. Each builder reads its properties
 * through spec.lookup and passes spec.name and spec.kind on as the command's id and source.
 * Invalid property combinations are rejected with require, which throws IllegalArgumentException
 * carrying the message shown.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/*
 * Builds tap, type, setSystemProperty and drag commands from script [ValueSpec] invocations.
 */

/** Keys that are never passed on as system properties. */
private val reservedKeys = hashSetOf(
    CommandProperties.optional.key,
    CommandProperties.retryOnFail.key,
)

/** Element-selectable keys; `type` targets a field when any is present. */
private val keyDefinitions = listOf(
    CommandProperties.id,
    CommandProperties.testTag,
    CommandProperties.className,
    CommandProperties.containsText,
    CommandProperties.textRegex,
    CommandProperties.label,
    CommandProperties.index,
)

/** Builds a tap command; the repeat count is at least 1. */
fun toTapCommand(spec: ValueSpec): E2eCommand {
    val lookup = spec.lookup
    // The target comes from the raw value together with the lookup's keys.
    val target = DeviceParser.parseTarget(spec.rawValue, lookup)
    // Zero or negative repeat becomes 1, and a missing repeat is also 1.
    val repeat = lookup.read(CommandProperties.count)?.coerceAtLeast(1) ?: 1
    // A missing timeout stays null. quick counts only when it reads true, so a missing value gives
    // false.
    return InteractionCommand(
        spec.name,
        spec.kind,
        target,
        repeat,
        lookup.read(CommandProperties.timeout),
        lookup.read(CommandProperties.quick) == true,
        DeviceParser.parseRange(lookup),
    )
}

/**
 * The selector is null when none of keyDefinitions is present. For example, type("hi") types into
 * whatever has focus, while type("hi", id = "name") targets that element.
 */
fun toTypeCommand(spec: ValueSpec): TypeCommand {
    val lookup = spec.lookup
    // An explicit text property wins over the raw value.
    val text = lookup.read(CommandProperties.text) ?: spec.rawValue.stripQuotes()
    // Keys present → target a field; a bare call types blindly.
    val hasKeys = keyDefinitions.any { lookup.has(it) }
    val target = if (hasKeys) {
        // With an empty raw value, the selector comes from the keys alone.
        val selector = DeviceParser.parseDevice("", lookup, false)
        // A selector with nothing but text= is narrowed to an EditText.
        val noValueSelector = selector.text != null && selector.id == null &&
            selector.testTag == null && selector.label == null &&
            selector.containsText == null &&
            selector.textRegex == null
        // The check ignores className and index. A text-only selector that also has an index still
        // gets EditText, and any className it already had is replaced.
        if (noValueSelector) selector.copy(className = "EditText") else selector
    } else null
    // clearFirst and hideKeyboardAfter are false unless they read true.
    return TypeCommand(
        commandId = spec.name,
        source = spec.kind,
        text = text,
        clearFirst = lookup.read(CommandProperties.clearFirst) == true,
        hideKeyboardAfter = lookup.read(CommandProperties.hideKeyboardAfter) == true,
        selector = target,
    )
}

/**
 * Puts every surviving key/value pair into one SetSystemPropertyCommand.
 */
fun toSetPropertyCommand(spec: ValueSpec): SetSystemPropertyCommand {
    // Reserved and blank keys are dropped and values are unquoted, e.g. `optional = true, a = "1"`
    // gives {a=1}.
    val pairs = spec.lookup.textValues()
        .filterKeys { it !in reservedKeys }
        .filterKeys { it.isNotBlank() }
        .mapValues { it.value.stripQuotes() }
    // This throws IllegalArgumentException when no pair survives the filters.
    require(pairs.isNotEmpty()) { "setSystemProperty command requires at least one key/value pair" }
    return SetSystemPropertyCommand(commandId = spec.name, source = spec.kind, properties = pairs)
}

/**
 * When fromCoordinate is absent, the drag starts from ElementTarget(Selector()), an empty
 * selector.
 */
fun toDragCommand(spec: ValueSpec): DragCommand {
    val lookup = spec.lookup
    // Exactly one of to / direction.
    val to = lookup.read(CommandProperties.toCoordinate)
    // Only the presence of to matters here; its value is passed on unchanged.
    val hasTo = to != null
    // A blank direction counts as absent.
    val hasDirection = lookup.readText(CommandProperties.direction)?.nonBlankOrNull() != null
    // If to is missing and direction is absent or blank, the first require fails; if both are
    // given, the second one fails.
    require(hasTo || hasDirection) {
        "drag needs to = … (a drop target) or direction = … (to the far edge)"
    }
    require(!(hasTo && hasDirection)) {
        "drag takes to = … or direction = …, not both"
    }

    // direction is read as a Direction, not parsed as a Selector.
    return DragCommand(
        commandId = spec.name,
        source = spec.kind,
        from = lookup.read(CommandProperties.fromCoordinate) ?: ElementTarget(Selector()),
        to = to,
        direction = lookup.read(CommandProperties.direction),
        duration = lookup.read(CommandProperties.duration),
        longPress = lookup.read(CommandProperties.longPress) == true,
    )
}
