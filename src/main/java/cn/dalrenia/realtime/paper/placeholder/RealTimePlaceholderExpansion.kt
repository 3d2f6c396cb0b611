/*
 * Answers PlaceholderAPI requests for the current real-world time and plugin state. Each request
 * reads a fresh runtime state and one time snapshot. The lower-cased parameter is matched against
 * a fixed set of keys, and the value is formatted from that snapshot, the BCD encoding, the device
 * list or the update status. Unknown keys yield null. persist() returning true keeps the expansion
 * registered when PlaceholderAPI reloads.
 */
package cn.dalrenia.realtime.paper.placeholder

import cn.dalrenia.realtime.core.device.BcdTimeEncoder
import cn.dalrenia.realtime.core.time.RealTimeSnapshot
import cn.dalrenia.realtime.paper.command.RuntimeState
import cn.dalrenia.realtime.paper.update.UpdateStatus

import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

import me.clip.placeholderapi.expansion.PlaceholderExpansion

import org.bukkit.OfflinePlayer

/**
 * Exposes the current real-world time and device state as PlaceholderAPI placeholders.
 */
public class RealTimePlaceholderExpansion(
    private val pluginVersion: String,
    private val stateProvider: () -> RuntimeState,
    private val updateStatus: () -> UpdateStatus,
) : PlaceholderExpansion() {
    override fun getIdentifier(): String = IDENTIFIER

    override fun getAuthor(): String = "ExampleDev"

    override fun getVersion(): String = pluginVersion

    override fun persist(): Boolean = true

    /**
     * Every field answered by one request comes from the same snapshot, so the parts of a time
     * cannot disagree with each other. The BCD encoding is computed before the key is matched,
     * including for keys that never use it. Lower-casing with Locale.ROOT makes "TIME_24H" match
     * "time_24h" under any server locale. Returning null tells PlaceholderAPI that the placeholder
     * is not recognised.
     */
    override fun onRequest(player: OfflinePlayer?, params: String): String? {
        val state = stateProvider()
        val snapshot = state.timeService.snapshot()
        val dateTime = snapshot.zonedDateTime
        val localTime = snapshot.localTime
        val bcd = BcdTimeEncoder.encode(localTime)
        return when (params.lowercase(Locale.ROOT)) {
            "datetime", "time" -> state.timeService.format(
                snapshot,
                state.configuration.commandFormat,
            )

            "date" -> snapshot.formatted("uuuu-MM-dd", state.timeService.locale)
            "time_24h" -> snapshot.formatted("HH:mm:ss", state.timeService.locale)
            "time_12h" -> snapshot.formatted("hh:mm:ss a", state.timeService.locale)
            "iso" -> dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            "timezone" -> snapshot.zoneId.id
            "offset" -> snapshot.offset.id
            "timestamp" -> snapshot.epochSecond.toString()
            "timestamp_millis" -> snapshot.instant.toEpochMilli().toString()
            "year" -> snapshot.formatted("uuuu", state.timeService.locale)
            "month" -> snapshot.formatted("MM", state.timeService.locale)
            "day" -> snapshot.formatted("dd", state.timeService.locale)
            "weekday" -> dateTime.dayOfWeek.getDisplayName(
                TextStyle.FULL,
                state.timeService.locale,
            )

            "weekday_short" -> dateTime.dayOfWeek.getDisplayName(
                TextStyle.SHORT,
                state.timeService.locale,
            )

            "hour" -> snapshot.formatted("HH", state.timeService.locale)
            "minute" -> snapshot.formatted("mm", state.timeService.locale)
            "second" -> snapshot.formatted("ss", state.timeService.locale)
            "bcd" -> bcd.digits.joinToString("")
            "bcd_bits" -> bcd.bits.joinToString("") { bit -> if (bit) "1" else "0" }
            "device_count" -> state.devices.count { device -> device.enabled }.toString()
            "redstone_enabled" -> state.redstoneConfiguration.enabled.toString()
            "update_available" -> (updateStatus() is UpdateStatus.Available).toString()
            else -> null
        }
    }

    /**
     * Builds a new formatter from the pattern and the time service's locale on each call, then
     * formats the snapshot's zonedDateTime. For example, "hh:mm:ss a" gives a 12-hour clock whose
     * AM/PM marker depends on the locale.
     */
    private fun RealTimeSnapshot.formatted(pattern: String, locale: Locale): String =
        DateTimeFormatter.ofPattern(pattern, locale).format(zonedDateTime)

    private companion object {
        // PlaceholderAPI uses this identifier as the prefix, so the keys above are written as
        // %realtime_<key>%.
        const val IDENTIFIER = "realtime"
    }
}
