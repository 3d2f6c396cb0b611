/*
 * Stores the plugin's redstone devices and pending cleanup jobs as one YAML document and reads
 * them back as a DeviceStoreSnapshot. loadStore reads the file and checks its schema-version. It
 * then parses devices and cleanup jobs through the private helpers, validates the result, and
 * rewrites any older-schema file in the current format through save. save validates first, writes
 * a temporary file, copies the previous file to a backup and then moves the new file into place.
 * The olderSchema flag and the skipped-legacy list are instance state set by loadStore and read by
 * the parse helpers, so parsing depends on loadStore having reset them first.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.DemoBlock
import cn.dalrenia.realtime.core.device.DeviceOutput
import cn.dalrenia.realtime.core.device.OutputResolution
import cn.dalrenia.realtime.core.device.RedstoneDevice
import org.bukkit.configuration.InvalidConfigurationException
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class YamlDeviceRepository(dataFolder: File) {
    /**
     * Both paths resolve against dataFolder, so the store is data/devices.yml and its backup is
     * backups/devices.yml.bak under that folder.
     */
    private val file = File(dataFolder, DEVICE_FILE)
    private val backupFile = File(dataFolder, BACKUP_FILE)
    /**
     * Collects one label per entry dropped as legacy during the current load, such as
     * "data/devices.yml: devices[2] (Lamp)"; it is cleared before each parse.
     */
    private val skippedLegacy = mutableListOf<String>()
    /**
     * Set by loadStore before any entry is parsed; when true, entries with no encoding key are
     * treated as legacy and skipped.
     */
    private var olderSchema = false
    /**
     * Read-only copy of the labels from the latest parse, kept apart from the mutable list so
     * callers can report what was dropped.
     */
    var skippedLegacyEntries: List<String> = emptyList()
        private set

    fun loadStore(): DeviceStoreSnapshot {
        // A missing file is not an error: an empty store is saved right away and returned, so the
        // next load finds a valid file with the current schema-version.
        if (!file.isFile) {
            return DeviceStoreSnapshot(emptyList()).also(::save)
        }
        val yaml = YamlConfiguration()
        try {
            yaml.load(file)
        } catch (exception: IOException) {
            throw DeviceRepositoryException("Unable to read $DEVICE_FILE", exception)
        } catch (exception: InvalidConfigurationException) {
            throw DeviceRepositoryException("Unable to parse $DEVICE_FILE: ${exception.message}", exception)
        }
        // Only an Int is accepted, so a missing key, a quoted "7" or a decimal such as 7.0 fails
        // here.
        val schemaVersion = yaml.get("schema-version") as? Int
            ?: throw DeviceRepositoryException("$DEVICE_FILE: schema-version must be an integer")
        // With versions 1..7 accepted, a file that says 0 or 8 is rejected before any entry is
        // read.
        if (schemaVersion !in LEGACY_SCHEMA_VERSION..SUPPORTED_SCHEMA_VERSION) {
            throw DeviceRepositoryException(
                "$DEVICE_FILE: unsupported schema-version $schemaVersion " +
                    "(supported: $LEGACY_SCHEMA_VERSION..$SUPPORTED_SCHEMA_VERSION)",
            )
        }
        skippedLegacy.clear()
        // This must run before parseDevices because isLegacyBcdEntry reads it; for example, schema
        // 4 sets it to true and schema 7 leaves it false.
        olderSchema = schemaVersion < SUPPORTED_SCHEMA_VERSION
        val devices = parseDevices(yaml)
        // Version 1 files are read without a cleanup-jobs section, so an absent key is fine there;
        // every later version requires the key to be a list.
        val cleanupJobs = if (schemaVersion == LEGACY_SCHEMA_VERSION) emptyList() else parseCleanupJobs(yaml)
        skippedLegacyEntries = skippedLegacy.toList()

        val snapshot = DeviceStoreSnapshot(devices, cleanupJobs)
        // Validation runs on the whole parsed result, so duplicate IDs or clashing positions stop
        // the load even when each entry parsed correctly on its own.
        validateStore(snapshot, DEVICE_FILE)
        // Rewriting an older file stamps it with the current version and leaves out the skipped
        // legacy entries; the previous contents remain in the backup that save makes.
        if (schemaVersion < SUPPORTED_SCHEMA_VERSION) {
            save(snapshot)
        }
        return snapshot
    }

    fun save(snapshot: DeviceStoreSnapshot) {
        // This check runs before anything is written, so a snapshot that fails validation never
        // replaces the file on disk.
        validateStore(snapshot, "Device store")
        file.parentFile?.mkdirs()
        val yaml = YamlConfiguration()
        yaml["schema-version"] = SUPPORTED_SCHEMA_VERSION
        // linkedMapOf keeps the key order fixed, so every save lists the fields in the same order.
        // "unplaced" is written only when true, and parseDevice reads a missing key as false, so
        // both forms load the same way.
        yaml["devices"] = snapshot.devices.map { device ->
            linkedMapOf<String, Any>(
                "id" to device.id.toString(),
                "name" to device.name,
                "world" to device.worldName,
                "enabled" to device.enabled,
                "resolution" to device.resolution.configValue,
                "demo" to device.demoBlocks.map { demo ->
                    linkedMapOf("x" to demo.x, "y" to demo.y, "z" to demo.z, "data" to demo.data)
                },
                "outputs" to device.outputs.map { output ->
                    linkedMapOf<String, Any>(
                        "bit-index" to output.bitIndex,
                        "x" to output.x,
                        "y" to output.y,
                        "z" to output.z,
                    ).also { entry ->
                        if (output.unplaced) entry["unplaced"] = true
                    }
                },
            )
        }
        // world-uuid is written as null when the job has no world ID, and parseCleanupJob reads
        // that back as null. Cleanup outputs carry no unplaced key and are always read back as
        // placed.
        yaml["cleanup-jobs"] = snapshot.cleanupJobs.map { job ->
            linkedMapOf<String, Any?>(
                "id" to job.id.toString(),
                "device-id" to job.deviceId.toString(),
                "device-name" to job.deviceName,
                "world" to job.worldName,
                "world-uuid" to job.worldId?.toString(),
                "resolution" to job.resolution.configValue,
                "display" to job.display.map { demo ->
                    linkedMapOf(
                        "x" to demo.block.x,
                        "y" to demo.block.y,
                        "z" to demo.block.z,
                        "data" to demo.block.data,
                        "status" to demo.status.name,
                        "detail" to demo.detail,
                    )
                },
                "outputs" to job.outputs.map { cleanup ->
                    linkedMapOf(
                        "bit-index" to cleanup.output.bitIndex,
                        "x" to cleanup.output.x,
                        "y" to cleanup.output.y,
                        "z" to cleanup.output.z,
                        "status" to cleanup.status.name,
                        "detail" to cleanup.detail,
                    )
                },
            )
        }

        // The temporary file sits in the same directory as the target, so the move below stays
        // within one directory.
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")
        try {
            yaml.save(temporaryFile)
            // The backup is copied only after the new content is fully written to the temporary
            // file. If yaml.save throws, both the live file and the old backup stay untouched.
            if (file.isFile) {
                backupFile.parentFile?.mkdirs()
                file.copyTo(backupFile, overwrite = true)
            }
            try {
                Files.move(
                    temporaryFile.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (exception: AtomicMoveNotSupportedException) {
                // This is the fallback when the file system rejects ATOMIC_MOVE. The file is still
                // replaced, but without the atomic guarantee.
                Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (exception: IOException) {
            throw DeviceRepositoryException("Unable to save $DEVICE_FILE", exception)
        } finally {
            // This also runs on success, when the temporary file has already been moved away and
            // nothing is deleted; after a failure it removes the partial file.
            temporaryFile.delete()
        }
    }

    private fun parseDevices(yaml: YamlConfiguration): List<RedstoneDevice> {
        val rawDevices = yaml.get("devices") as? List<*>
            ?: throw DeviceRepositoryException("$DEVICE_FILE: devices must be a list")
        // mapIndexedNotNull drops the nulls that parseDevice returns for legacy entries, but index
        // stays the position in the file. For example, if devices[0] is legacy, the next entry
        // still reports its errors as devices[1].
        return rawDevices.mapIndexedNotNull { index, rawDevice ->
            val values = rawDevice as? Map<*, *>
                ?: throw DeviceRepositoryException("$DEVICE_FILE: devices[$index] must be a map")
            parseDevice(values, index)
        }
    }

    private fun parseCleanupJobs(yaml: YamlConfiguration): List<DeviceCleanupJob> {
        val rawJobs = yaml.get("cleanup-jobs") as? List<*>
            ?: throw DeviceRepositoryException("$DEVICE_FILE: cleanup-jobs must be a list")
        // Skipped legacy jobs are dropped the same way, and index still matches the file.
        return rawJobs.mapIndexedNotNull { index, rawJob ->
            val values = rawJob as? Map<*, *>
                ?: throw DeviceRepositoryException("$DEVICE_FILE: cleanup-jobs[$index] must be a map")
            parseCleanupJob(values, index)
        }
    }

    private fun validateStore(snapshot: DeviceStoreSnapshot, context: String) {
        // Each uniqueness check compares a list with its set. Three devices where two share an ID
        // give a set of size 2 against a list of 3, which fails.
        if (snapshot.devices.map(RedstoneDevice::id).toSet().size != snapshot.devices.size) {
            throw DeviceRepositoryException("$context: device IDs must be unique")
        }
        if (snapshot.cleanupJobs.map(DeviceCleanupJob::id).toSet().size != snapshot.cleanupJobs.size) {
            throw DeviceRepositoryException("$context: cleanup job IDs must be unique")
        }

        // Positions include the world name, so the same coordinates in two worlds do not clash. A
        // clash inside one device also fails, such as a demo block on an output's spot. Unplaced
        // outputs are left out entirely.
        val activePositions = snapshot.devices.flatMap { device ->
            device.outputs.filterNot(DeviceOutput::unplaced).map { output ->
                Position(device.worldName, output.x, output.y, output.z)
            } + device.demoBlocks.map { demo ->
                Position(device.worldName, demo.x, demo.y, demo.z)
            }
        }
        if (activePositions.toSet().size != activePositions.size) {
            throw DeviceRepositoryException("$context: output block positions must be unique across devices")
        }
        // Every output and display block of every job counts here, since cleanup outputs have no
        // unplaced state.
        val cleanupPositions = snapshot.cleanupJobs.flatMap { job ->
            job.outputs.map { output -> Position(job.worldName, output.output.x, output.output.y, output.output.z) } +
                job.display.map { demo -> Position(job.worldName, demo.block.x, demo.block.y, demo.block.z) }
        }
        val cleanupPositionSet = cleanupPositions.toSet()
        if (cleanupPositionSet.size != cleanupPositions.size) {
            throw DeviceRepositoryException("$context: cleanup output positions must be unique across jobs")
        }
        // For example, a device output at (world, 10, 64, -3) and a pending job's display block at
        // the same spot in the same world fail here.
        if (activePositions.any { it in cleanupPositionSet }) {
            throw DeviceRepositoryException("$context: active devices must not overlap pending cleanup positions")
        }
    }

    private fun parseDevice(values: Map<*, *>, index: Int): RedstoneDevice? {
        val context = "$DEVICE_FILE: devices[$index]"
        // The legacy check comes first, so a legacy entry is skipped even if it lacks id, world or
        // outputs; its name, or "unnamed", goes into the skip list.
        if (values.isLegacyBcdEntry()) {
            val name = values["name"] ?: "unnamed"
            skippedLegacy += "$context ($name)"
            return null
        }
        val id = parseUuid(values.requiredString("id", context), "$context.id")
        val name = values.requiredString("name", context)
        val worldName = values.requiredString("world", context)
        val enabled = values["enabled"] as? Boolean
            ?: throw DeviceRepositoryException("$context.enabled must be true or false")
        val rawOutputs = values["outputs"] as? List<*>
            ?: throw DeviceRepositoryException("$context.outputs must be a list")
        // A missing resolution falls back to SECOND (see parseResolution).
        val resolution = values.parseResolution(context)
        val outputs = rawOutputs.mapIndexed { outputIndex, rawOutput ->
            val output = rawOutput as? Map<*, *>
                ?: throw DeviceRepositoryException("$context.outputs[$outputIndex] must be a map")
            val outputContext = "$context.outputs[$outputIndex]"
            DeviceOutput(
                bitIndex = output.requiredInt("bit-index", outputContext),
                x = output.requiredInt("x", outputContext),
                y = output.requiredInt("y", outputContext),
                z = output.requiredInt("z", outputContext),
                unplaced = output["unplaced"] as? Boolean ?: false,
            )
        }
        val demoBlocks = parseDemoBlocks(values, context)
        // Checks inside the constructor that throw IllegalArgumentException are rewrapped so the
        // message carries the entry's path.
        return try {
            RedstoneDevice(id, name, worldName, enabled, outputs, resolution, demoBlocks)
        } catch (exception: IllegalArgumentException) {
            throw DeviceRepositoryException("$context is invalid: ${exception.message}", exception)
        }
    }

    private fun parseCleanupJob(values: Map<*, *>, index: Int): DeviceCleanupJob? {
        val context = "$DEVICE_FILE: cleanup-jobs[$index]"
        // Mirrors parseDevice: legacy jobs are skipped before any other field is read, and
        // device-name is used as their label.
        if (values.isLegacyBcdEntry()) {
            val deviceName = values["device-name"] ?: "unnamed"
            skippedLegacy += "$context ($deviceName)"
            return null
        }
        // world-uuid is optional: an absent key or null gives null, a string must parse as a UUID,
        // and any other type fails.
        val worldId = when (val rawWorldId = values["world-uuid"]) {
            null -> null
            is String -> parseUuid(rawWorldId, "$context.world-uuid")
            else -> throw DeviceRepositoryException("$context.world-uuid must be a UUID or null")
        }
        val rawOutputs = values["outputs"] as? List<*>
            ?: throw DeviceRepositoryException("$context.outputs must be a list")
        val resolution = values.parseResolution(context)
        val outputs = rawOutputs.mapIndexed { outputIndex, rawOutput ->
            val output = rawOutput as? Map<*, *>
                ?: throw DeviceRepositoryException("$context.outputs[$outputIndex] must be a map")
            val outputContext = "$context.outputs[$outputIndex]"
            val deviceOutput = DeviceOutput(
                bitIndex = output.requiredInt("bit-index", outputContext),
                x = output.requiredInt("x", outputContext),
                y = output.requiredInt("y", outputContext),
                z = output.requiredInt("z", outputContext),
                unplaced = false,
            )
            // The status must exactly match a DeviceCleanupStatus constant name, as save writes it
            // with status.name, so a lowercase spelling fails.
            val statusName = output.requiredString("status", outputContext)
            val status = try {
                DeviceCleanupStatus.valueOf(statusName)
            } catch (exception: IllegalArgumentException) {
                throw DeviceRepositoryException("$outputContext.status is unsupported: $statusName", exception)
            }
            // detail is optional; only a string or null is accepted.
            val detail = when (val rawDetail = output["detail"]) {
                null -> null
                is String -> rawDetail
                else -> throw DeviceRepositoryException("$outputContext.detail must be a string or null")
            }
            try {
                DeviceCleanupOutput(deviceOutput, status, detail)
            } catch (exception: IllegalArgumentException) {
                throw DeviceRepositoryException("$outputContext is invalid: ${exception.message}", exception)
            }
        }
        val display = parseDemoCleanup(values, context)
        return try {
            DeviceCleanupJob(
                id = parseUuid(values.requiredString("id", context), "$context.id"),
                deviceId = parseUuid(values.requiredString("device-id", context), "$context.device-id"),
                deviceName = values.requiredString("device-name", context),
                worldName = values.requiredString("world", context),
                worldId = worldId,
                outputs = outputs,
                resolution = resolution,
                display = display,
            )
        } catch (exception: IllegalArgumentException) {
            throw DeviceRepositoryException("$context is invalid: ${exception.message}", exception)
        }
    }

    private fun parseDemoBlocks(values: Map<*, *>, context: String): List<DemoBlock> =
        when (val raw = values["demo"]) {
            // The demo key is optional, and a missing key means no demo blocks; a value that is
            // present but not a list fails.
            null -> emptyList()
            is List<*> -> raw.mapIndexed { index, item ->
                val demo = item as? Map<*, *> ?: throw DeviceRepositoryException("$context.demo[$index] must be a map")
                val nested = "$context.demo[$index]"
                try {
                    DemoBlock(
                        demo.requiredInt("x", nested),
                        demo.requiredInt("y", nested),
                        demo.requiredInt("z", nested),
                        demo.requiredString("data", nested),
                    )
                } catch (exception: IllegalArgumentException) {
                    throw DeviceRepositoryException("$nested is invalid: ${exception.message}", exception)
                }
            }
            else -> throw DeviceRepositoryException("$context.demo must be a list")
        }

    /**
     * Same shape as parseDemoBlocks but under the display key. Each block also needs a status and
     * may have a detail, and both are read before the block, so a status error is reported first.
     */
    private fun parseDemoCleanup(values: Map<*, *>, context: String): List<DeviceCleanupDemo> =
        when (val raw = values["display"]) {
            null -> emptyList()
            is List<*> -> raw.mapIndexed { index, item ->
                val demo = item as? Map<*, *> ?: throw DeviceRepositoryException("$context.display[$index] must be a map")
                val nested = "$context.display[$index]"
                val statusName = demo.requiredString("status", nested)
                val status = try {
                    DeviceCleanupStatus.valueOf(statusName)
                } catch (exception: IllegalArgumentException) {
                    throw DeviceRepositoryException("$nested.status is unsupported: $statusName", exception)
                }
                val detail = when (val value = demo["detail"]) {
                    null -> null
                    is String -> value
                    else -> throw DeviceRepositoryException("$nested.detail must be a string or null")
                }
                try {
                    DeviceCleanupDemo(
                        DemoBlock(
                            demo.requiredInt("x", nested),
                            demo.requiredInt("y", nested),
                            demo.requiredInt("z", nested),
                            demo.requiredString("data", nested),
                        ),
                        status,
                        detail,
                    )
                } catch (exception: IllegalArgumentException) {
                    throw DeviceRepositoryException("$nested is invalid: ${exception.message}", exception)
                }
            }
            else -> throw DeviceRepositoryException("$context.display must be a list")
        }

    /**
     * For an unknown string, the message lists the allowed values, built from
     * OutputResolution.entries.
     */
    private fun Map<*, *>.parseResolution(context: String): OutputResolution =
        when (val value = this["resolution"]) {
            null -> OutputResolution.SECOND
            is String -> OutputResolution.fromConfig(value)
                ?: throw DeviceRepositoryException(
                    "$context.resolution is unsupported: $value (supported: " +
                        OutputResolution.entries.joinToString { it.configValue } + ")",
                )
            else -> throw DeviceRepositoryException("$context.resolution must be a string")
        }

    // Entries without an encoding count as legacy only in stores older than the supported schema.
    private fun Map<*, *>.isLegacyBcdEntry(): Boolean =
        when (val encoding = this["encoding"]) {
            // An encoding of "bcd" or "binary", in any letter case, marks the entry as legacy at
            // every schema version, and any other string keeps it. A non-string value fails with a
            // message that names no entry path.
            null -> olderSchema
            is String -> encoding.lowercase().let { value -> value == "bcd" || value == "binary" }
            else -> throw DeviceRepositoryException("encoding must be a string")
        }

    /**
     * A blank value such as "  " fails the same way as a missing or non-string value.
     */
    private fun Map<*, *>.requiredString(key: String, context: String): String =
        (this[key] as? String)?.takeIf(String::isNotBlank)
            ?: throw DeviceRepositoryException("$context.$key must be a non-empty string")

    /**
     * This is a plain cast with no conversion, so a value the YAML reader returns as another
     * number type, such as a decimal, fails here.
     */
    private fun Map<*, *>.requiredInt(key: String, context: String): Int =
        this[key] as? Int ?: throw DeviceRepositoryException("$context.$key must be an integer")

    /**
     * Rewraps the library's parse error so the message names the field path, such as
     * "data/devices.yml: devices[0].id".
     */
    private fun parseUuid(value: String, context: String): UUID =
        try {
            UUID.fromString(value)
        } catch (exception: IllegalArgumentException) {
            throw DeviceRepositoryException("$context must be a UUID", exception)
        }

    /**
     * A data class, so entries with an equal world name and coordinates compare equal in the sets
     * validateStore builds.
     */
    private data class Position(val worldName: String, val x: Int, val y: Int, val z: Int)

    private companion object {
        const val DEVICE_FILE = "data/devices.yml"
        const val BACKUP_FILE = "backups/devices.yml.bak"
        /**
         * Any file from LEGACY_SCHEMA_VERSION up to below SUPPORTED_SCHEMA_VERSION loads and is
         * then rewritten with SUPPORTED_SCHEMA_VERSION.
         */
        const val LEGACY_SCHEMA_VERSION = 1
        const val SUPPORTED_SCHEMA_VERSION = 7
    }
}
