package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Builds a [ClockCommand] from [spec], checking its values early. */
public fun parseClock(spec: ValueSpec): ClockCommand {
    val moveMs = spec.lookup.read(CommandProperties.moveTime)
    val set = (spec.lookup.read(CommandProperties.set)?.let { TextUtils.stripQuotes(it) })?.nonBlankOrNull()
    val timezone = (spec.lookup.read(CommandProperties.timezone)?.let { TextUtils.stripQuotes(it) })?.nonBlankOrNull()
    val restore = spec.lookup.read(CommandProperties.restore) ?: false
    val changed = moveMs != null || set != null || timezone != null
    // This check runs first, so an empty spec reports the usage hint rather than a combination
    // error.
    require(restore || changed) {
        "clock needs a change: clock().move(30m), clock().set(\"2026-12-24 09:00\"), " +
            "clock().timezone(\"Europe/Berlin\") or clock().restore()"
    }
    require(!restore || !changed) { "clock().restore() stands alone: it puts back the real time and time zone" }
    require(moveMs == null || set == null) { "clock takes move or set, not both" }
    // Wall time and zone are parsed now so a bad value fails while reading; directives are skipped.
    if (set != null && !TextUtils.isDirective(set)) ClockParser.parseClockTime(set)
    if (timezone != null && !TextUtils.isDirective(timezone)) ClockParser.parseTimeZone(timezone)
    // spec.name becomes the commandId and spec.kind becomes the source.
    return ClockCommand(spec.name, spec.kind, moveMs, set, timezone, restore)
}

/** The `clock()` handler: changes the device clock through [ExecutionContext.deviceClock]. */
object ClockCommandExecutor {
/**
 * Argument errors from parsing end the run as an [E2eExecutionException]; other exceptions
 * propagate.
 */
public fun execute(
    command: ClockCommand,
    context: ExecutionContext,
): DispatchResult {
    // Restore does no parsing; the message only depends on whether the clock is shifted at this
    // point.
    if (command.restore) {
        val wasMoved = context.deviceClock.isShifted()
        if (wasMoved) context.deviceClock.restore()
        return ResultFactory.buildResultList(
            context,
            command,
            if (wasMoved) {
                "clock back to real time: " + formatClock(context.deviceClock.snapshot())
            } else {
                "clock was not moved"
            },
        )
    }
    // Values skipped as directives while reading are first parsed here, so their errors surface at
    // run time.
    val change =
        try {
            ClockChange(
                timeZone = command.timezone?.let { ClockParser.parseTimeZone(it) },
                target = command.set?.let { ClockParser.parseClockTime(it) },
                moveMs = command.moveMs,
            )
        } catch (e: IllegalArgumentException) {
            // A null message becomes an empty string.
            throw E2eExecutionException(e.message ?: "")
        }
    // Snapshots on both sides of the change give the before → after text.
    val before = context.deviceClock.snapshot()
    context.deviceClock.applyChange(change)
    val after = context.deviceClock.snapshot()
    return ResultFactory.buildResultList(
        context,
        command,
        "clock ${formatClock(before)} → ${formatClock(after)} (put back when the run ends)",
    )
}

private fun formatClock(snapshot: ClockSnapshot?): String {
    if (snapshot == null) return "?"
    // Shown in the snapshot's own zone; a zone that is not an offset falls back to the raw instant.
    val offset =
        try {
            // Only offset forms such as "+02:00" or "Z" parse. A region id like "Europe/Berlin"
            // throws and falls back to the ISO instant, e.g. "1970-01-01T00:00:00Z".
            ZoneOffset.of(snapshot.timeZone.trim())
        } catch (e: DateTimeException) {
            return Instant.ofEpochSecond(snapshot.epochSecond).toString()
        }
    // Minutes only; seconds are dropped. For example, epochSecond 0 with "+02:00" gives
    // "1970-01-01 02:00 +02:00".
    val local = Instant.ofEpochSecond(snapshot.epochSecond).atOffset(offset).format(formatter)
    return local + " " + snapshot.timeZone
}
}
