/*
 * Builds an immutable update configuration from the plugin's updates YAML file, rejecting the
 * whole load on the first bad value instead of silently falling back. load reads and parses the
 * file, checks its schema version, then resolves each setting through the private typed readers,
 * which return the fallback only when a key is absent and throw when a key holds the wrong type.
 * Value ranges and the allowed-host list are validated before the result object is created.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.UpdateChannel
import cn.dalrenia.realtime.paper.config.ConfigurationException
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Locale
import org.bukkit.configuration.InvalidConfigurationException
import org.bukkit.configuration.file.YamlConfiguration

class UpdateConfigurationLoader {
    /**
     * Steps run in a fixed order: file presence, YAML parse, version check, then each setting. Any
     * failure surfaces as a ConfigurationException, so callers never get a half-filled
     * configuration.
     */
    fun load(dataFolder: File): UpdateConfiguration {
        val configFile = File(dataFolder, CONFIG_FILE)
        if (!configFile.isFile) throw ConfigurationException("$CONFIG_FILE is missing")
        val yaml = YamlConfiguration()
        try {
            yaml.load(configFile)
        } catch (exception: IOException) {
            throw ConfigurationException("Unable to read $CONFIG_FILE", exception)
        } catch (exception: InvalidConfigurationException) {
            throw ConfigurationException("Unable to parse $CONFIG_FILE: ${exception.message}", exception)
        }
        // A missing config-version is treated as 1. A value such as 1.0 is read as a non-Int and
        // is rejected even though it looks equal.
        val version = yaml.get("config-version") ?: 1
        if (version !is Int || version != SUPPORTED_CONFIG_VERSION) {
            throw ConfigurationException("$CONFIG_FILE: config-version must be $SUPPORTED_CONFIG_VERSION")
        }

        val defaults = UpdateConfiguration()
        val enabled = yaml.optionalBoolean("enabled", defaults.enabled)
        // A missing mode keeps the default. A non-string value fails inside optionalString, and an
        // unknown string fails here with the list of accepted values.
        val mode = yaml.optionalString("mode")?.let {
            UpdateMode.fromConfig(it) ?: throw ConfigurationException(
                "$CONFIG_FILE: mode must be one of ${UpdateMode.entries.joinToString { mode -> mode.configValue }}",
            )
        } ?: defaults.mode
        val channel = yaml.optionalString("channel")?.let {
            UpdateChannel.fromConfig(it) ?: throw ConfigurationException(
                "$CONFIG_FILE: channel must be one of ${UpdateChannel.entries.joinToString { channel -> channel.configValue }}",
            )
        } ?: defaults.channel
        val source = yaml.optionalString("source")?.let {
            UpdateSourcePreference.fromConfig(it) ?: throw ConfigurationException(
                "$CONFIG_FILE: source must be one of ${UpdateSourcePreference.entries.joinToString { source -> source.configValue }}",
            )
        } ?: defaults.source
        val intervalHours = yaml.optionalLong(
            "check-interval-hours",
            defaults.checkInterval.toHours(),
        )
        // The range is inclusive at both ends, so the boundary values themselves pass.
        if (intervalHours !in UpdateConfiguration.MIN_INTERVAL_HOURS..UpdateConfiguration.MAX_INTERVAL_HOURS) throw ConfigurationException(
            "$CONFIG_FILE: check-interval-hours must be between 1 and 168",
        )
        // The default of 16 MB becomes 16 * 1024 * 1024 = 16,777,216 bytes in maxDownloadBytes.
        val maxMb = yaml.optionalLong("safety.max-download-mb", UpdateConfiguration.DEFAULT_MAX_DOWNLOAD_MB)
        if (maxMb !in 1L..UpdateConfiguration.MAX_DOWNLOAD_MB) throw ConfigurationException(
            "$CONFIG_FILE: safety.max-download-mb must be between 1 and 128",
        )
        // The defaults apply only when the key is absent. A present but empty or malformed list
        // throws inside parseAllowedHosts.
        val allowedHosts = parseAllowedHosts(yaml) ?: defaults.allowedHosts
        // A blank or whitespace-only override is treated the same as no override, which leaves it
        // null.
        val apiBaseOverride = yaml.optionalString("safety.api-base-override")
            ?.takeIf(String::isNotBlank)
        return UpdateConfiguration(
            enabled = enabled,
            mode = mode,
            channel = channel,
            checkInterval = Duration.ofHours(intervalHours),
            source = source,
            notifyConsole = yaml.optionalBoolean("notify.console", defaults.notifyConsole),
            notifyPlayers = yaml.optionalBoolean("notify.players", defaults.notifyPlayers),
            skipDevBuilds = yaml.optionalBoolean("safety.skip-dev-builds", defaults.skipDevBuilds),
            maxDownloadBytes = maxMb * 1024L * 1024L,
            allowInsecureHttp = yaml.optionalBoolean(
                "safety.allow-insecure-http",
                defaults.allowInsecureHttp,
            ),
            apiBaseOverride = apiBaseOverride,
            allowedHosts = allowedHosts,
        )
    }

    /**
     * Each entry is normalised by trimming and lowercasing with Locale.ROOT, so "
     * Downloads.Example.ORG " becomes "downloads.example.org". Non-string entries and entries that
     * are blank after trimming throw instead of being skipped.
     */
    private fun parseAllowedHosts(yaml: YamlConfiguration): List<String>? {
        val raw = yaml.get("safety.allowed-hosts") ?: return null
        if (raw !is List<*>) throw ConfigurationException("$CONFIG_FILE: safety.allowed-hosts must be a list")
        val values = raw.map { entry ->
            val host = (entry as? String)?.trim()?.lowercase(Locale.ROOT)
            if (host.isNullOrEmpty()) {
                throw ConfigurationException("$CONFIG_FILE: safety.allowed-hosts entries must be host names")
            }
            host
        }
        if (values.isEmpty()) {
            throw ConfigurationException("$CONFIG_FILE: safety.allowed-hosts must not be empty")
        }
        return values
    }

    /**
     * Scalars are not coerced, so a value written as mode: 5 is rejected rather than read as "5".
     */
    private fun YamlConfiguration.optionalString(path: String): String? {
        val value = get(path) ?: return null
        return value as? String ?: throw ConfigurationException("$CONFIG_FILE: $path must be a string")
    }

    private fun YamlConfiguration.optionalBoolean(path: String, fallback: Boolean): Boolean {
        val value = get(path) ?: return fallback
        return value as? Boolean ?: throw ConfigurationException("$CONFIG_FILE: $path must be true or false")
    }

    /**
     * Both Int and Long are accepted because YAML parsing yields either one depending on
     * magnitude. Decimals such as 2.5 are rejected.
     */
    private fun YamlConfiguration.optionalLong(path: String, fallback: Long): Long {
        val value = get(path) ?: return fallback
        return when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw ConfigurationException("$CONFIG_FILE: $path must be an integer")
        }
    }

    private companion object {
        /**
         * This path is resolved relative to the dataFolder passed to load.
         */
        const val CONFIG_FILE: String = "modules/updates.yml"
        const val SUPPORTED_CONFIG_VERSION: Int = 1
    }
}
