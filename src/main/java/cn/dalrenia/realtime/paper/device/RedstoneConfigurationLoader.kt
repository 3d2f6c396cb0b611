/*
 * Reads modules/redstone.yml under the given data folder into a RedstoneConfiguration, turning a
 * missing file, a read or parse error, or a wrongly typed value into a DeviceRepositoryException
 * whose message names the file and the path at fault. load parses the YAML, requires the enabled
 * flag, then hands the same YamlConfiguration to parseLimits. parseLimits reads optional integer
 * limits with defaults and an optional list of areas, each built by parseArea through the map
 * helpers.
 */
package cn.dalrenia.realtime.paper.device

import java.io.File
import java.io.IOException
import org.bukkit.configuration.InvalidConfigurationException
import org.bukkit.configuration.file.YamlConfiguration

/** Loads Redstone-specific policy from modules/redstone.yml. */
internal class RedstoneConfigurationLoader {
    fun load(dataFolder: File): RedstoneConfiguration {
        val file = File(dataFolder, CONFIG_FILE)
        // isFile is also false when the path is a directory, so that case fails here too, and no
        // default file is written.
        if (!file.isFile) {
            throw DeviceRepositoryException("$CONFIG_FILE is missing")
        }
        val yaml = YamlConfiguration()
        try {
            yaml.load(file)
        } catch (exception: IOException) {
            throw DeviceRepositoryException("Unable to read $CONFIG_FILE", exception)
        } catch (exception: InvalidConfigurationException) {
            throw DeviceRepositoryException(
                "Unable to parse $CONFIG_FILE: ${exception.message}",
                exception
            )
        }
        // enabled has no default: a missing key gives null and fails the same way as a non-boolean
        // value such as a quoted string.
        return RedstoneConfiguration(
            enabled = yaml["enabled"] as? Boolean
                ?: throw DeviceRepositoryException("$CONFIG_FILE: enabled must be true or false"),
            limits = parseLimits(yaml)
        )
    }

    private fun parseLimits(yaml: YamlConfiguration): RedstoneLimits {
        val maxDevices = optionalInt(yaml, "limits.max-devices", RedstoneLimits.DEFAULT_MAX_DEVICES)
        val cooldown = optionalInt(
            yaml,
            "limits.edit-cooldown-seconds",
            RedstoneLimits.DEFAULT_EDIT_COOLDOWN_SECONDS
        )
        // Only negatives are rejected, so zero passes both checks; for example max-devices: -1
        // throws, while 0 is accepted.
        if (maxDevices < 0) throw DeviceRepositoryException("$CONFIG_FILE: limits.max-devices must not be negative")
        if (cooldown < 0) throw DeviceRepositoryException("$CONFIG_FILE: limits.edit-cooldown-seconds must not be negative")
        val rawAreas = yaml["limits.allowed-areas"]
        // A missing key gives an empty list, which RedstoneLimits.allows treats as no area
        // restriction; each entry's index goes into the error context, as in
        // limits.allowed-areas[2].
        val areas = when (rawAreas) {
            null -> emptyList()
            is List<*> -> rawAreas.mapIndexed { index, value ->
                parseArea(value, "limits.allowed-areas[$index]")
            }
            else -> throw DeviceRepositoryException("$CONFIG_FILE: limits.allowed-areas must be a list")
        }
        return RedstoneLimits(areas, maxDevices, cooldown)
    }

    private fun parseArea(value: Any?, context: String): AllowedArea {
        val values = value as? Map<*, *>
            ?: throw DeviceRepositoryException("$CONFIG_FILE: $context must be a map")
        // Catching Throwable rewraps any failure from the helpers or the AllowedArea constructor
        // with this area's context.
        return try {
            AllowedArea(
                world = values.requiredString("world", context),
                minX = values.requiredInt("min-x", context),
                maxX = values.requiredInt("max-x", context),
                minZ = values.requiredInt("min-z", context),
                maxZ = values.requiredInt("max-z", context)
            )
        } catch (error: Throwable) {
            throw DeviceRepositoryException(
                "$CONFIG_FILE: $context is invalid: ${error.message}",
                error
            )
        }
    }

    private fun optionalInt(yaml: YamlConfiguration, path: String, fallback: Int): Int {
        val value = yaml[path] ?: return fallback
        // Only a value the YAML loader produced as an Int passes; a decimal such as 2.5 or a
        // quoted "5" throws.
        return value as? Int
            ?: throw DeviceRepositoryException("$CONFIG_FILE: $path must be an integer")
    }

    /**
     * A blank value such as "  " is rejected just like a missing or non-string one.
     */
    private fun Map<*, *>.requiredString(key: String, context: String): String =
        (this[key] as? String)
            ?.takeIf { it.isNotBlank() }
            ?: throw DeviceRepositoryException(
                "$CONFIG_FILE: $context.$key must be a non-empty string"
            )

    private fun Map<*, *>.requiredInt(key: String, context: String): Int =
        this[key] as? Int
            ?: throw DeviceRepositoryException("$CONFIG_FILE: $context.$key must be an integer")

    private companion object {
        // Resolved relative to the dataFolder passed to load.
        const val CONFIG_FILE = "modules/redstone.yml"
    }
}
