/*
 * Defines the contract for reading the current moment in a set zone and locale, as an instant, a
 * zoned date-time, a snapshot or a pattern-formatted string.
 */
package cn.dalrenia.realtime.core.time

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

interface RealTimeService {
    val zoneId: ZoneId
    val locale: Locale

    fun instant(): Instant

    fun now(): ZonedDateTime

    fun snapshot(): RealTimeSnapshot

    fun format(pattern: String): String

    fun format(snapshot: RealTimeSnapshot, pattern: String): String
}
