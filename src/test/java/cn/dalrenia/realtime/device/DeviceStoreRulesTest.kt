/*
 * Tests YamlDeviceRepository against data/devices.yml in a temp folder: round trips of devices and
 * cleanup jobs, the schema-version gate, migration of older schemas, and the checks that run on
 * save and on load. The device helper places one output per digit of the resolution, two blocks
 * apart along x at the given z, so the z argument decides whether two devices collide.
 * RedstoneDevice lacks value equality, so devices are compared through kept(), while jobs and
 * snapshots are compared directly.
 */
package cn.dalrenia.realtime.device

import cn.dalrenia.realtime.core.device.DemoBlock
import cn.dalrenia.realtime.core.device.DeviceOutput
import cn.dalrenia.realtime.core.device.OutputResolution
import cn.dalrenia.realtime.core.device.RedstoneDevice
import cn.dalrenia.realtime.paper.device.DeviceCleanupDemo
import cn.dalrenia.realtime.paper.device.DeviceCleanupJob
import cn.dalrenia.realtime.paper.device.DeviceCleanupOutput
import cn.dalrenia.realtime.paper.device.DeviceCleanupStatus
import cn.dalrenia.realtime.paper.device.DeviceRepositoryException
import cn.dalrenia.realtime.paper.device.DeviceStoreSnapshot
import cn.dalrenia.realtime.paper.device.YamlDeviceRepository
import java.io.File
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DeviceStoreRulesTest {
    @TempDir lateinit var dir: File

    private val store get() = File(dir, "data/devices.yml")

    /**
     * Slot i sits at x = 2i, y 64, so six outputs span x 0 to 10.
     */
    private fun outputs(count: Int, z: Int, unplaced: Boolean = false) = (0 until count).map { DeviceOutput(it, it * 2, 64, z, unplaced) }

    private fun device(name: String, z: Int, resolution: OutputResolution = OutputResolution.SECOND, unplaced: Boolean = false, demo: List<DemoBlock> = emptyList()) =
        RedstoneDevice(UUID.randomUUID(), name, "world", !unplaced, outputs(resolution.digitCount, z, unplaced), resolution, demo)

    /** Compares what the store keeps; devices have no value equality. */
    private fun RedstoneDevice.kept() = listOf(id, name, worldName, enabled, outputs, resolution, demoBlocks)

    @Test
    fun `a store round-trips devices and cleanup jobs`() {
        val running = device("a", 0, demo = listOf(DemoBlock(0, 64, 1, "minecraft:comparator[facing=north]")))
        val manual = device("b", 10, OutputResolution.MINUTE, unplaced = true)
        // The job is built from c, then output 1 is marked as needing attention with a reason and
        // one display block is marked cleared, so statuses other than the defaults must survive
        // the round trip.
        val job = DeviceCleanupJob.fromDevice(device("c", 20), UUID.randomUUID()).let { job ->
            job.copy(
                outputs = job.outputs.mapIndexed { i, out -> if (i == 1) DeviceCleanupOutput(out.output, DeviceCleanupStatus.NEEDS_ATTENTION, "foreign book") else out },
                display = listOf(DeviceCleanupDemo(DemoBlock(0, 64, 21, "minecraft:stone"), DeviceCleanupStatus.CLEARED)),
            )
        }
        YamlDeviceRepository(dir).save(DeviceStoreSnapshot(listOf(running, manual), listOf(job)))
        // A second repository instance reads the file, not what the first instance kept in memory.
        val loaded = YamlDeviceRepository(dir).loadStore()
        assertEquals(listOf(running.kept(), manual.kept()), loaded.devices.map { it.kept() })
        assertEquals(listOf(job), loaded.cleanupJobs)
    }

    @Test
    fun `a missing store is created empty, an unknown schema is refused`() {
        // Loading a missing store returns an empty snapshot and writes a fresh file at schema 7.
        assertEquals(DeviceStoreSnapshot(emptyList()), YamlDeviceRepository(dir).loadStore())
        assertTrue(store.readText().startsWith("schema-version: 7"))
        // Version 8 lies above the supported range 1..7.
        store.writeText("schema-version: 8\ndevices: []\ncleanup-jobs: []\n")
        assertEquals(
            "data/devices.yml: unsupported schema-version 8 (supported: 1..7)",
            assertThrows<DeviceRepositoryException> { YamlDeviceRepository(dir).loadStore() }.message,
        )
    }

    @Test
    fun `older schemas skip BCD and unmarked entries, keep analog ones and are rewritten`() {
        store.parentFile.mkdirs()
        // A schema 1 store with one entry that has no encoding, one BINARY entry, and one analog
        // entry whose outputs are out of order.
        store.writeText(
            """
            schema-version: 1
            devices:
              - {id: ${UUID.randomUUID()}, name: unmarked, world: world, enabled: true}
              - {id: ${UUID.randomUUID()}, name: binary, world: world, enabled: true, encoding: BINARY}
              - id: 22222222-2222-2222-2222-222222222222
                name: kept
                world: world
                enabled: true
                encoding: analog
                resolution: minute
                outputs: [{bit-index: 3, x: 6, y: 64, z: 0}, {bit-index: 0, x: 0, y: 64, z: 0}, {bit-index: 1, x: 2, y: 64, z: 0}, {bit-index: 2, x: 4, y: 64, z: 0}]
            """.trimIndent(),
        )
        val repository = YamlDeviceRepository(dir)
        val loaded = repository.loadStore()
        assertEquals(listOf("kept"), loaded.devices.map { it.name })
        // Only the analog entry survives, and its outputs come back sorted by bit index.
        assertEquals(listOf(0, 1, 2, 3), loaded.devices.single().outputs.map { it.bitIndex })
        // Skipped entries are reported by index and name.
        assertEquals(listOf("data/devices.yml: devices[0] (unmarked)", "data/devices.yml: devices[1] (binary)"), repository.skippedLegacyEntries)
        assertTrue(store.readText().startsWith("schema-version: 7"))
        // The schema 1 file is backed up before it is rewritten at schema 7.
        assertTrue(File(dir, "backups/devices.yml.bak").readText().startsWith("schema-version: 1"))
        // An entry marked bcd is skipped even in a current-schema file.
        store.writeText(store.readText().replace("devices:", "devices:\n- {id: ${UUID.randomUUID()}, name: later, world: world, enabled: true, encoding: bcd}"))
        val current = YamlDeviceRepository(dir).apply { loadStore() }
        assertEquals(listOf("data/devices.yml: devices[0] (later)"), current.skippedLegacyEntries)
    }

    @Test
    fun `overlapping positions and broken entries are refused with their path`() {
        val repository = YamlDeviceRepository(dir)
        val a = device("a", 0)
        assertEquals(
            "Device store: output block positions must be unique across devices",
            assertThrows<DeviceRepositoryException> { repository.save(DeviceStoreSnapshot(listOf(a, device("b", 0)))) }.message,
        )
        // A job built from a device at z 0 reserves those same positions against a.
        val job = DeviceCleanupJob.fromDevice(device("old", 0), null)
        assertEquals(
            "Device store: active devices must not overlap pending cleanup positions",
            assertThrows<DeviceRepositoryException> { repository.save(DeviceStoreSnapshot(listOf(a), listOf(job))) }.message,
        )
        // An unplaced device at the same z is accepted, so unplaced outputs are left out of the
        // overlap check.
        repository.save(DeviceStoreSnapshot(listOf(a, device("hand", 0, unplaced = true))))
        assertEquals(2, repository.loadStore().devices.size)
        // Changing 5 to 4 leaves 4 twice and no 5.
        store.writeText(store.readText().replaceFirst("bit-index: 5", "bit-index: 4"))
        assertEquals(
            "data/devices.yml: devices[0] is invalid: Device output slot indexes must cover 0 through 5 exactly once",
            assertThrows<DeviceRepositoryException> { repository.loadStore() }.message,
        )
        // A field error names its path down to the key.
        store.writeText("schema-version: 7\ndevices:\n- {id: nope, name: a, world: world, enabled: true, outputs: []}\ncleanup-jobs: []\n")
        assertEquals("data/devices.yml: devices[0].id must be a UUID", assertThrows<DeviceRepositoryException> { repository.loadStore() }.message)
    }
}
