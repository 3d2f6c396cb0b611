/*
 * Persists the last update version that was announced, in data/updates.yml under the data folder,
 * so it outlasts restarts. Each read and write opens the file afresh. Read and write failures are
 * logged and swallowed, never thrown.
 */
package cn.dalrenia.realtime.paper.update

import java.io.File
import java.io.IOException
import org.bukkit.configuration.InvalidConfigurationException
import org.bukkit.configuration.file.YamlConfiguration

class UpdateStateStore(
    private val dataFolder: File,
    private val log: (String) -> Unit = {},
) {
    fun notifiedVersion(): String? {
        val file = stateFile()
        // A missing file means nothing was saved yet, so null comes back without logging.
        if (!file.isFile) {
            return null
        }
        val yaml = YamlConfiguration()
        return try {
            yaml.load(file)
            // A blank stored value counts as no value.
            yaml.getString("last-notified-version")?.takeIf(String::isNotBlank)
        } catch (exception: IOException) {
            log("could not read $STATE_FILE: ${exception.message}")
            null
        } catch (exception: InvalidConfigurationException) {
            log("could not parse $STATE_FILE: ${exception.message}")
            null
        }
    }

    fun saveNotifiedVersion(version: String) {
        val file = stateFile()
        // A fresh document is built each time, so the save replaces the whole file, including any
        // keys other than these two.
        val yaml =
            YamlConfiguration().apply {
                set("schema-version", SCHEMA_VERSION)
                set("last-notified-version", version)
            }
        try {
            // Creates the data subfolder before saving if it is missing.
            file.parentFile?.mkdirs()
            yaml.save(file)
        } catch (exception: IOException) {
            log("could not write $STATE_FILE: ${exception.message}")
        }
    }

    private fun stateFile(): File = File(dataFolder, STATE_FILE)

    private companion object {
        const val STATE_FILE: String = "data/updates.yml"
        const val SCHEMA_VERSION: Int = 1
    }
}
