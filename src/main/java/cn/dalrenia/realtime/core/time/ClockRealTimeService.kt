/*
 * Implements RealTimeService on top of an injected Clock, turning its instant into zoned
 * date-times and formatted strings using the configured zoneId and locale.
 */
package cn.dalrenia.realtime.core.time

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class ClockRealTimeService(
    private val clock: Clock,
    override val zoneId: ZoneId,
    override val locale: Locale,
) : RealTimeService {
    override fun instant(): Instant = clock.instant()

    override fun now(): ZonedDateTime = instant().atZone(zoneId)

    /**
     * Reads the clock once so both fields describe the same moment, which the snapshot's init
     * check requires.
     */
    override fun snapshot(): RealTimeSnapshot = clock.instant().let { instant ->
        RealTimeSnapshot(instant, instant.atZone(zoneId))
    }

    override fun format(pattern: String): String = format(snapshot(), pattern)

    /**
     * Builds a new formatter from the pattern and locale on each call.
     */
    override fun format(snapshot: RealTimeSnapshot, pattern: String): String =
        DateTimeFormatter.ofPattern(pattern, locale).format(snapshot.zonedDateTime)
}
