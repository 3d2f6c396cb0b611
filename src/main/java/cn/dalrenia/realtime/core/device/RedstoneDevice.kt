/*
 * Models a redstone device as a list of output slots, one per digit of its resolution, plus
 * optional display blocks. Outputs are sorted by bitIndex at construction, and the init block
 * rejects blank names, a wrong slot count, missing or repeated slot indexes, and clashing block
 * positions.
 */
package cn.dalrenia.realtime.core.device

import java.util.UUID

class RedstoneDevice(
    val id: UUID,
    val name: String,
    val worldName: String,
    val enabled: Boolean,
    outputs: List<DeviceOutput>,
    val resolution: OutputResolution = OutputResolution.SECOND,
    val demoBlocks: List<DemoBlock> = emptyList()
) {
    /**
     * Declared before init so the sorted list is already assigned when init reads this.outputs;
     * below init it would still be null there.
     */
    val outputs: List<DeviceOutput> = outputs.sortedBy { it.bitIndex }

    init {
        require(name.isNotBlank()) { "Device name must not be blank" }
        require(worldName.isNotBlank()) { "World name must not be blank" }
        require(this.outputs.size == outputCount) {
            "A ${resolution.configValue}-resolution device must define exactly $outputCount outputs (${resolution.label})"
        }
        // With a digitCount of 4, indexes 0, 1, 1, 3 pass the size check but fail here, because
        // their set {0, 1, 3} differs from {0, 1, 2, 3}.
        require(this.outputs.map { it.bitIndex }.toSet() == (0..<outputCount).toSet()) {
            "Device output slot indexes must cover 0 through ${outputCount - 1} exactly once"
        }
        // Unplaced outputs are left out, so they may share coordinates with each other and with
        // display blocks.
        val placedOutputs = this.outputs.filterNot { it.unplaced }
        require(placedOutputs.map { Triple(it.x, it.y, it.z) }.toSet().size == placedOutputs.size) {
            "Device output block positions must be unique"
        }
        val slotPositions = placedOutputs.map { Triple(it.x, it.y, it.z) }.toSet()
        require(demoBlocks.map { Triple(it.x, it.y, it.z) }.toSet().size == demoBlocks.size) {
            "Device display block positions must be unique"
        }
        require(demoBlocks.none { Triple(it.x, it.y, it.z) in slotPositions }) {
            "Device display blocks must not overlap output slots"
        }
    }

    val outputCount: Int
        get() = resolution.digitCount

    val hasDisplay: Boolean
        get() = demoBlocks.isNotEmpty()

    val unplacedOutputs: List<DeviceOutput>
        get() = outputs.filter { it.unplaced }
}
