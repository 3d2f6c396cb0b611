/*
 * Snapshots a device's output slots and demo blocks as an immutable cleanup job, recording its
 * world by name and an optional id. The init block checks the snapshot, and any failure throws
 * IllegalArgumentException. The checks require one output per digit of the resolution, slot
 * indices covering each value exactly once, unique positions, and no demo block on a slot.
 * fromDevice copies a live device into a job with a fresh random id, so the same checks apply
 * there.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.OutputEncoding
import cn.dalrenia.realtime.core.device.OutputResolution
import cn.dalrenia.realtime.core.device.RedstoneDevice
import java.util.UUID

/**
 * Pending cleanup of a device's output slots and demo blocks. Positions are
 * kept as block coordinates together with the world's name and id.
 */
data class DeviceCleanupJob(
    val id: UUID,
    val deviceId: UUID,
    val deviceName: String,
    val worldName: String,
    val worldId: UUID?,
    val outputs: List<DeviceCleanupOutput>,
    val resolution: OutputResolution = OutputResolution.SECOND,
    val display: List<DeviceCleanupDemo> = emptyList(),
) {
    /** This version keeps analog clocks only; BCD entries are skipped as legacy when loaded. */
    val encoding: OutputEncoding get() = OutputEncoding.ANALOG

    init {
        require(deviceName.isNotBlank()) { "deviceName must not be blank" }
        require(worldName.isNotBlank()) { "worldName must not be blank" }
        // The output count must equal resolution.digitCount, so six digits require exactly six
        // outputs.
        val expectedOutputs = resolution.digitCount
        require(outputs.size == expectedOutputs) {
            "cleanup job for a ${resolution.configValue}-resolution device must contain " +
                "exactly $expectedOutputs outputs (${resolution.label})"
        }
        val slotIndices = outputs.map { it.output.bitIndex }
        // The size was already checked, so set equality also excludes duplicates: six outputs
        // indexed 0,1,1,3,4,5 give a set missing 2, and the check fails.
        require(slotIndices.toSet() == (0 until expectedOutputs).toSet()) {
            "cleanup outputs must contain each slot index from 0 through ${expectedOutputs - 1} exactly once"
        }
        require(outputs.map { it.output }.distinct().size == outputs.size) {
            "cleanup output coordinates must be unique"
        }
        require(display.map { it.block }.distinct().size == display.size) {
            "cleanup demo block positions must be unique"
        }
        // Only x, y and z are compared, so a demo block at a slot's coordinates is rejected even
        // if its other fields differ.
        val slotPositions = outputs.map { Triple(it.output.x, it.output.y, it.output.z) }.toSet()
        require(display.none { Triple(it.block.x, it.block.y, it.block.z) in slotPositions }) {
            "cleanup demo blocks must not overlap output slots"
        }
    }

    companion object {
        fun fromDevice(device: RedstoneDevice, worldId: UUID?): DeviceCleanupJob = DeviceCleanupJob(
            id = UUID.randomUUID(),
            deviceId = device.id,
            deviceName = device.name,
            worldName = device.worldName,
            worldId = worldId,
            outputs = device.outputs.map { DeviceCleanupOutput(it) },
            resolution = device.resolution,
            display = device.demoBlocks.map { DeviceCleanupDemo(it) },
        )
    }
}
