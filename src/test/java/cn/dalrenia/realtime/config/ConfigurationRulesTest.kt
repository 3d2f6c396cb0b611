/*
 * Exercises the loaders that read the plug-in's YAML files from a temporary data folder: the root
 * loader for config.yml, messages.yml and modules/command.yml, the updates loader and the redstone
 * loader, plus one server start. Each test writes files into the JUnit temp directory, calls a
 * loader and checks either the parsed values or the exact exception message, which names the file
 * and the key. The bundled helper copies the shipped resources first, so each case only has to
 * change the one value it is about.
 */
package cn.dalrenia.realtime.config

import cn.dalrenia.realtime.TestServer
import cn.dalrenia.realtime.core.update.UpdateChannel
import cn.dalrenia.realtime.paper.config.ConfigurationException
import cn.dalrenia.realtime.paper.config.RealTimeConfigurationLoader
import cn.dalrenia.realtime.paper.device.AllowedArea
import cn.dalrenia.realtime.paper.device.DeviceRepositoryException
import cn.dalrenia.realtime.paper.device.RedstoneConfigurationLoader
import cn.dalrenia.realtime.paper.update.UpdateConfigurationLoader
import cn.dalrenia.realtime.paper.update.UpdateMode
import java.io.File
import java.time.Duration
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ConfigurationRulesTest {
    /**
     * JUnit supplies a fresh directory for each test, and the loaders treat it as the plug-in's
     * data folder.
     */
    @TempDir lateinit var dir: File

    /**
     * Creates parent folders so module paths work, strips the common indentation and ends the text
     * with a newline, which the backup check below compares against.
     */
    private fun write(path: String, text: String) = File(dir, path).apply {
        parentFile.mkdirs()
        writeText(text.trimIndent() + "\n")
    }

    /** The bundled config.yml, messages.yml and modules/command.yml. */
    private fun bundled() = listOf("config.yml", "messages.yml", "modules/command.yml").forEach { path ->
        File(dir, path).apply { parentFile.mkdirs() }.writeBytes(javaClass.classLoader.getResource(path)!!.readBytes())
    }

    /**
     * Returns the thrown exception's message and fails the test when no T is thrown.
     */
    private inline fun <reified T : Throwable> failure(block: () -> Unit): String? = assertThrows<T>(block).message

    /**
     * A new loader is created on each call, so every load reads the files again.
     */
    private fun loadRoot() = RealTimeConfigurationLoader().load(dir)

    @Test
    fun `a config without config-version is backed up once, completed and keeps its values`() {
        bundled()
        // This config.yml has no config-version, which marks it for migration, while the other
        // bundled files stay complete.
        write("config.yml", "time:\n  timezone: Europe/Berlin")
        // A backup with the v0 name that already exists must survive migration unchanged.
        write("backups/config.yml.v0.bak", "earlier backup")
        val configuration = loadRoot()
        assertEquals(ZoneId.of("Europe/Berlin"), configuration.zoneId)
        // Keys missing from the file take the bundled defaults, and the default locale reads as
        // the tag zh-CN.
        assertEquals("zh-CN", configuration.locale.toLanguageTag())
        assertEquals("earlier backup\n", File(dir, "backups/config.yml.v0.bak").readText())
        val migrated = File(dir, "config.yml").readText()
        // The rewritten file carries the version marker and keeps the timezone the user set.
        assertTrue("config-version: 1" in migrated && "timezone: Europe/Berlin" in migrated, migrated)
        // With the old backup removed, the next migration writes the text from before migration
        // into that name.
        File(dir, "backups/config.yml.v0.bak").delete()
        write("config.yml", "general:\n  enabled: false")
        assertEquals(false, loadRoot().generalEnabled)
        assertEquals("general:\n  enabled: false\n", File(dir, "backups/config.yml.v0.bak").readText())
    }

    @Test
    fun `invalid root, command and message values stop the load`() {
        bundled()
        val root = File(dir, "config.yml").readText()
        // Quoting the version makes it a string, which is refused even though it reads 1.
        write("config.yml", root.replace("config-version: 1", "config-version: '1'"))
        assertEquals("config.yml: config-version must be 1", failure<ConfigurationException> { loadRoot() })
        write("config.yml", root.replace("Asia/Shanghai", "Mars/Base"))
        assertEquals("config.yml: invalid time.timezone 'Mars/Base'", failure<ConfigurationException> { loadRoot() })
        // und is the undetermined-language code, so this locale has no language.
        write("config.yml", root.replace("zh_CN", "und-CN"))
        assertEquals("config.yml: time.locale must include a language", failure<ConfigurationException> { loadRoot() })
        // The quoted 'no' is a string, not a boolean.
        write("config.yml", root.replace("debug: false", "debug: 'no'"))
        assertEquals("config.yml: 'logging.debug' must be true or false", failure<ConfigurationException> { loadRoot() })
        write("config.yml", root)
        write("modules/command.yml", "format: \"{bad}\"")
        assertEquals("modules/command.yml: invalid format pattern '{bad}'", failure<ConfigurationException> { loadRoot() })
        // bundled restores the module file before the message checks.
        bundled()
        // Renaming the disabled key makes a required message go missing.
        write("messages.yml", File(dir, "messages.yml").readText().replace("  disabled:", "  off:"))
        assertEquals("messages.yml: 'command.disabled' must be a non-empty string", failure<ConfigurationException> { loadRoot() })
        // A lone brace is not valid YAML, so the failure comes from parsing rather than from
        // validation.
        write("messages.yml", "{")
        assertTrue(failure<ConfigurationException> { loadRoot() }!!.startsWith("Unable to parse messages.yml"))
    }

    @Test
    fun `optional messages fall back, and templates of an older shape are reset and listed`() {
        bundled()
        // The appended lines are indented as children of the file's last top-level section, which
        // the expected keys show to be command.
        File(dir, "messages.yml").appendText(
            """
            |  usage: "Usage: /rtime"
            |  place:
            |    must-disable: "先关机：/rtime off <名字>"
            |  error: "&cFailed: {reason}"
            """.trimMargin() + "\n",
        )
        val configuration = loadRoot()
        // The reset keys come back sorted, and each now holds the bundled text.
        assertEquals(listOf("command.place.must-disable", "command.usage"), configuration.migratedMessages)
        assertEquals("{prefix}&f用法：&e{usage}", configuration.messages["command.usage"])
        // The custom error template is kept as written.
        assertEquals("&cFailed: {reason}", configuration.messages["command.error"])
        assertEquals("{prefix}&c你没有权限执行这个命令。", configuration.messages["command.no-permission"])
        // A string holding only a blank counts as empty.
        File(dir, "messages.yml").appendText("  retry: \" \"\n")
        assertEquals("messages.yml: 'command.retry' must be a non-empty string", failure<ConfigurationException> { loadRoot() })
    }

    /**
     * Writes modules/updates.yml and loads it in one step, because also returns the directory
     * after the write.
     */
    private fun loadUpdates(text: String) = UpdateConfigurationLoader().load(dir.also { write("modules/updates.yml", text) })

    @Test
    fun `updates yml takes its defaults and rejects values out of range`() {
        // Only enabled is given, so every other field comes from the defaults.
        val defaults = loadUpdates("enabled: true")
        assertEquals(UpdateMode.NOTIFY, defaults.mode)
        assertEquals(Duration.ofHours(6), defaults.checkInterval)
        // The default download cap is 16 MiB, held in bytes.
        assertEquals(16L * 1024 * 1024, defaults.maxDownloadBytes)
        // A blank override is treated as absent.
        assertNull(loadUpdates("safety:\n  api-base-override: '  '").apiBaseOverride)
        // Mode and channel are read without regard to case, host names are lowercased into the
        // set, and 128 MB is accepted as the upper bound.
        val chosen = loadUpdates("mode: DOWNLOAD\nchannel: any\nsafety:\n  allowed-hosts: [Example.COM]\n  max-download-mb: 128")
        assertEquals(listOf(UpdateMode.DOWNLOAD, UpdateChannel.ANY), listOf(chosen.mode, chosen.channel))
        assertEquals(setOf("example.com"), chosen.allowedHostSet)
        // Each case loads a file that holds only that text, and the third argument to assertEquals
        // labels the case when it fails.
        for ((text, message) in listOf(
            "config-version: 2" to "modules/updates.yml: config-version must be 1",
            "mode: auto" to "modules/updates.yml: mode must be one of notify, download",
            "source: curseforge" to "modules/updates.yml: source must be one of auto, hangar, github, modrinth",
            "check-interval-hours: 169" to "modules/updates.yml: check-interval-hours must be between 1 and 168",
            "check-interval-hours: 1.5" to "modules/updates.yml: check-interval-hours must be an integer",
            "safety:\n  max-download-mb: 0" to "modules/updates.yml: safety.max-download-mb must be between 1 and 128",
            "safety:\n  allowed-hosts: []" to "modules/updates.yml: safety.allowed-hosts must not be empty",
            "safety:\n  allowed-hosts: github.com" to "modules/updates.yml: safety.allowed-hosts must be a list",
            "notify:\n  console: yes please" to "modules/updates.yml: notify.console must be true or false",
        )) {
            assertEquals(message, failure<ConfigurationException> { loadUpdates(text) }, text)
        }
        File(dir, "modules/updates.yml").delete()
        // A missing updates file is an error rather than a set of defaults.
        assertEquals("modules/updates.yml is missing", failure<ConfigurationException> { UpdateConfigurationLoader().load(dir) })
    }

    private fun loadRedstone(text: String) = RedstoneConfigurationLoader().load(dir.also { write("modules/redstone.yml", text) })

    @Test
    fun `redstone yml needs enabled and valid limits, and names the bad area`() {
        // max-devices 0 is accepted, and so is an area that is only one block wide in z.
        val configuration = loadRedstone(
            "enabled: true\nlimits:\n  max-devices: 0\n  allowed-areas:\n    - {world: world, min-x: -5, max-x: 5, min-z: 0, max-z: 0}",
        )
        assertEquals(0, configuration.limits.maxDevices)
        assertEquals(listOf(AllowedArea("world", -5, 5, 0, 0)), configuration.limits.allowedAreas)
        // Area bounds are inclusive: x 5 lies on max-x and passes, while z 1 lies past max-z 0.
        assertTrue(configuration.limits.allows("world", 5, 0) && !configuration.limits.allows("world", 5, 1))
        // A file without enabled is refused.
        for ((text, message) in listOf(
            "limits: {}" to "modules/redstone.yml: enabled must be true or false",
            "enabled: true\nlimits:\n  edit-cooldown-seconds: -1" to "modules/redstone.yml: limits.edit-cooldown-seconds must not be negative",
            "enabled: true\nlimits:\n  max-devices: '5'" to "modules/redstone.yml: limits.max-devices must be an integer",
            "enabled: true\nlimits:\n  allowed-areas: world" to "modules/redstone.yml: limits.allowed-areas must be a list",
            "enabled: true\nlimits:\n  allowed-areas:\n    - {world: w, min-x: 0, max-x: 0, min-z: 0, max-z: 0}\n    - {world: w, min-x: 0}" to
                "modules/redstone.yml: limits.allowed-areas[1] is invalid: modules/redstone.yml: limits.allowed-areas[1].max-x must be an integer",
            "enabled: true\nlimits:\n  allowed-areas:\n    - {world: w, min-x: 9, max-x: 0, min-z: 0, max-z: 0}" to
                "modules/redstone.yml: limits.allowed-areas[0] is invalid: allowed area min-x must not exceed max-x",
        )) {
            // Redstone failures raise DeviceRepositoryException, and an error inside an area entry
            // is wrapped with that entry's list index.
            assertEquals(message, failure<DeviceRepositoryException> { loadRedstone(text) }, text)
        }
    }

    @Test
    fun `a broken file disables the plug-in with the reason`() {
        // The broken file is written after ready and before start, so it is read during startup.
        val server = TestServer.ready(dir)
        server.write("modules/redstone.yml", "enabled: [")
        server.start().use {
            // The load failure is logged at SEVERE and leaves rtime unregistered, so the server
            // answers as it does for any unknown command.
            assertTrue(server.output().any { it.startsWith("[SEVERE] [RealTime] RealTime configuration error: Unable to parse modules/redstone.yml") })
            assertEquals(listOf("Unknown command. Type \"help\" for help."), server.run("rtime"))
        }
    }
}
