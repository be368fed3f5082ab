/*
 * Builds scroll, swipe and device-entry commands from a ValueSpec by reading CommandProperties
 * values through its lookup, with the spec's name and kind becoming commandId and source. The
 * scroll and swipe builders fall back to SwipeUtils.parseDirection when the direction key is
 * absent. The entry builder has no such fallback, so its direction stays null, and it parses a
 * selector from the raw value instead.
 */
package dsl

fun buildTouchDevice(spec: ValueSpec): ScrollCommand {
    val l = spec.lookup
    val name = spec.name
    val script = spec.kind
    val from = l.read(CommandProperties.from)
    val direction = l.read(CommandProperties.direction) ?: SwipeUtils.parseDirection(spec)
    return ScrollCommand(
        commandId = name,
        source = script,
        from = from,
        direction = direction,
        speed = l.read(CommandProperties.speed),
        distance = l.read(CommandProperties.distance)
    )
}

// A missing direction key falls back to the direction parsed from the spec.
fun buildPointerDevice(spec: ValueSpec): SwipeCommand {
    val l = spec.lookup
    val name = spec.name
    val script = spec.kind
    val direction = l.read(CommandProperties.direction) ?: SwipeUtils.parseDirection(spec)
    return SwipeCommand(
        commandId = name,
        source = script,
        direction = direction,
        from = l.read(CommandProperties.from),
        duration = l.read(CommandProperties.duration)
    )
}

fun buildDeviceEntry(spec: ValueSpec): DeviceEntry {
    val l = spec.lookup
    // The raw value goes to DeviceParser.parseDevice with fromZeroParam left at its default of
    // true, so the quote-stripped body can stand in for a missing text key.
    return DeviceEntry(
        commandId = spec.name,
        source = spec.kind,
        selector = DeviceParser.parseDevice(spec.rawValue, l),
        from = l.read(CommandProperties.from),
        direction = l.read(CommandProperties.direction),
        maxScrolls = l.read(CommandProperties.maxScrolls),
        timeoutMs = l.read(CommandProperties.timeout),
        speed = l.read(CommandProperties.speed),
        duration = l.read(CommandProperties.duration)
    )
}
