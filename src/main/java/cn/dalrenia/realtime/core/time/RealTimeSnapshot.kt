/*
 * Pairs an instant with its zoned date-time and derives the zone, date, time and offset from the
 * zoned value.
 */
package cn.dalrenia.realtime.core.time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

data class RealTimeSnapshot(
    val instant: Instant,
    val zonedDateTime: ZonedDateTime,
) {
    init {
        // Only the moment must match, not the zone: 10:00Z paired with 12:00+02:00 passes, but
        // 10:00Z paired with 11:00+02:00 throws IllegalArgumentException.
        require(zonedDateTime.toInstant() == instant) { "zonedDateTime must represent the supplied instant" }
    }

    val zoneId: ZoneId get() = zonedDateTime.zone
    val localDate: LocalDate get() = zonedDateTime.toLocalDate()
    val localTime: LocalTime get() = zonedDateTime.toLocalTime()
    val offset: ZoneOffset get() = zonedDateTime.offset
    val epochSecond: Long get() = instant.epochSecond
}
