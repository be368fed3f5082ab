/*
 * Turns the time argument of a `clock` command into a ClockTarget and checks a time-zone name. The
 * time parser tries several formats in a fixed order and keeps the first that parses. The zone
 * check compares the name against the JDK's known zone IDs.
 */
package dsl

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Reads a `clock` command’s time argument (a wall time or an offset-bearing instant) and validates a time-zone
 * name.
 */
internal object ClockParser {
    private val formatters =
        listOf(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        )

    /**
     * An offset-bearing ISO instant becomes an absolute epoch-millis At target; every other
     * accepted form becomes a Wall local time.
     */
    internal fun parseClockTime(input: String): ClockTarget {
        val trimmed = input.trim()
        try {
            return ClockTarget.At(OffsetDateTime.parse(trimmed).toInstant().toEpochMilli())
        } catch (_: DateTimeParseException) {
        }
        // Formatters are tried in list order, so "2026-12-24 09:00" fails the seconds pattern and
        // matches the second one.
        for (fmt in formatters) {
            try {
                return ClockTarget.Wall(LocalDateTime.parse(trimmed, fmt))
            } catch (_: DateTimeParseException) {
            }
        }
        // A bare date means midnight at the start of that day.
        try {
            return ClockTarget.Wall(LocalDate.parse(trimmed).atStartOfDay())
        } catch (_: DateTimeParseException) {
        }
        throw IllegalArgumentException(
            "clock set takes \"yyyy-MM-dd HH:mm\", \"yyyy-MM-dd HH:mm:ss\", " +
                "\"yyyy-MM-dd\" or an ISO time with an offset (\"2026-12-24T09:00:00+01:00\") (got: $input)",
        )
    }

    internal fun parseTimeZone(input: String): String {
        val zone = input.trim()
        // The match is exact and case-sensitive, so a fixed offset such as "+01:00" is rejected.
        require(zone in ZoneId.getAvailableZoneIds()) {
            "clock timezone must be a time zone name such as Europe/Berlin or UTC (got: $input)"
        }
        return zone
    }
}
