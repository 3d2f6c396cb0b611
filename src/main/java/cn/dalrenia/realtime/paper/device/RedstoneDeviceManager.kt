package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.AnalogScale
import cn.dalrenia.realtime.core.device.DemoBlock
import cn.dalrenia.realtime.core.device.DeviceOutput
import cn.dalrenia.realtime.core.device.OutputResolution
import cn.dalrenia.realtime.core.device.RedstoneDevice
import cn.dalrenia.realtime.core.device.TimeDigits
import cn.dalrenia.realtime.paper.command.RuntimeState
import cn.dalrenia.realtime.paper.scheduler.PaperFoliaScheduler
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.block.Lectern
import org.bukkit.block.data.BlockData
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.plugin.Plugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Logger

/**
 * Writes the current time as lectern pages on configured redstone devices and maintains their
 * demo blocks.
 *
 * Writes are moved to the owning region through [PaperFoliaScheduler.runRegion]; the region task
 * re-checks the world and chunk before writing.
 */
class RedstoneDeviceManager(
    private val server: Server,
    private val scheduler: PaperFoliaScheduler,
    private val stateProvider: () -> RuntimeState,
    private val logger: Logger,
    private val books: AnalogBookFactory = DeviceBooks,
    // Resolves a demo block's data string into block data.
    private val blockDataFactory: (String) -> BlockData = { Bukkit.createBlockData(it) },
) : Listener, DeviceDiagnostics, DevicePlacement {

    /** One-shot placement warnings: `"demo:deviceId:x,y,z"` for a misplaced demo block, `"deviceId:bit"` for a misplaced output. */
    private val warnedOutputs = ConcurrentHashMap.newKeySet<String>()
    private val warnedWorlds = ConcurrentHashMap.newKeySet<String>()
    private val outputChecks = AtomicLong()
    private val unloadedChunkSkips = AtomicLong()
    private val staleOutputUpdates = AtomicLong()
    private val invalidOutputBlocks = AtomicLong()
    private val powerChanges = AtomicLong()
    private val unchangedOutputs = AtomicLong()
    private val writeFailures = AtomicLong()
    private val lecternPlacements = AtomicLong()
    private val bookWrites = AtomicLong()
    private val demoBlocksPlaced = AtomicLong()
    private val demoBlocksCleared = AtomicLong()
    // These fields are plain vars. They are only read and written inside refreshCurrentFrame and
    // requestRefresh, and both run as global-scheduler tasks.
    private var lastMinuteEpoch: Long? = null
    private var lastSecondEpoch: Long? = null
    private var lastFullCheckEpoch: Long? = null
    /** The frame last written for each device. Only genuine differences are written to the world. */
    private val lastWritten = ConcurrentHashMap<UUID, WrittenFrame>()

    /** Whether each device's demo blocks were last reconciled as present or absent. */
    private val demoState = ConcurrentHashMap<UUID, Boolean>()

    // The device reference is compared by identity, not equality, to detect a replaced
    // configuration.
    private data class WrittenFrame(val device: RedstoneDevice, val values: List<Int>)

    override fun snapshot(): RedstoneDiagnosticsSnapshot {
        val state = stateProvider()
        val enabled = state.devices.count { it.enabled }
        return RedstoneDiagnosticsSnapshot(
            configuredDevices = state.devices.size,
            enabledDevices = enabled,
            configuredOutputs = state.devices.sumOf { it.outputs.size },
            outputChecks = outputChecks.get(),
            unloadedChunkSkips = unloadedChunkSkips.get(),
            staleOutputUpdates = staleOutputUpdates.get(),
            invalidOutputBlocks = invalidOutputBlocks.get(),
            powerChanges = powerChanges.get(),
            unchangedOutputs = unchangedOutputs.get(),
            writeFailures = writeFailures.get(),
            lecternPlacements = lecternPlacements.get(),
            bookWrites = bookWrites.get(),
            demoBlocksPlaced = demoBlocksPlaced.get(),
            demoBlocksCleared = demoBlocksCleared.get(),
        )
    }

    fun start(plugin: Plugin) {
        server.pluginManager.registerEvents(this, plugin)
        // The repeating handler only decides whether this second/minute boundary needs regional writes.
        scheduler.repeatGlobal(REFRESH_PERIOD_TICKS, REFRESH_PERIOD_TICKS) { refreshCurrentFrame(false) }
        // The first forced refresh writes every device, including disabled ones, without waiting
        // for a boundary.
        scheduler.runGlobal { refreshCurrentFrame(true) }
    }

    fun requestRefresh() {
        scheduler.runGlobal {
            // The reset runs inside the global task, like refreshCurrentFrame, so it cannot
            // interleave with a timed refresh.
            lastMinuteEpoch = null
            lastSecondEpoch = null
            lastFullCheckEpoch = null
            lastWritten.clear()
            demoState.clear()
            refreshCurrentFrame(true)
        }
    }

    @EventHandler
    fun onChunkLoad(event: ChunkLoadEvent) {
        val state = stateProvider()
        val world = event.world
        val chunk = event.chunk
        val frame = TimeDigits.of(state.timeService.now().toLocalTime())
        state.devices.asSequence()
            .filter { it.worldName == world.name }
            .flatMap { device -> device.outputs.asSequence().map { device to it } }
            .filter { (_, output) ->
                !output.unplaced && output.x shr 4 == chunk.x && output.z shr 4 == chunk.z
            }
            .forEach { (device, output) ->
                applyOutput(world, device, output, valuesFor(state, device, frame)[output.bitIndex])
            }
        // Demo blocks in the loaded chunk follow the same presence rule as the timed reconcile.
        state.devices.asSequence()
            .filter { it.worldName == world.name && it.demoBlocks.isNotEmpty() }
            .forEach { device ->
                device.demoBlocks
                    .filter { it.x shr 4 == chunk.x && it.z shr 4 == chunk.z }
                    .forEach { block -> applyDemoBlock(world, device, block, isDemoPresent(state, device)) }
            }
    }

    private fun refreshCurrentFrame(force: Boolean) {
        val state = stateProvider()
        val time = state.timeService.snapshot()
        val second = time.epochSecond
        // Integer division: epoch second 125 is minute 2, and seconds 120..179 share that minute.
        val minute = second / SECONDS_PER_MINUTE
        val lastFullCheck = lastFullCheckEpoch
        // A full check runs at least every FULL_CHECK_INTERVAL_SECONDS, even when the second and
        // minute did not change.
        val fullCheck = force || lastFullCheck == null || second - lastFullCheck >= FULL_CHECK_INTERVAL_SECONDS
        val secondChanged = force || lastSecondEpoch != second
        val minuteChanged = force || lastMinuteEpoch != minute
        // With a one-tick period this runs every tick, and most ticks return here because neither
        // boundary nor the full-check interval was crossed.
        if (!secondChanged && !minuteChanged && !fullCheck) return
        // The epochs advance even while the master switches are off. Turning them back on
        // therefore writes nothing by itself; the next changed second, changed minute or full
        // check does.
        lastSecondEpoch = second
        lastMinuteEpoch = minute
        if (fullCheck) lastFullCheckEpoch = second
        // A forced refresh runs even while the master switches are off; a timed refresh does
        // nothing then.
        if (!force && (!state.configuration.generalEnabled || !state.redstoneConfiguration.enabled)) return
        // Clearing the cache makes every output count as changed. Blocks altered outside this
        // class are then rewritten.
        if (force || fullCheck) lastWritten.clear()
        val resolutions = buildSet {
            if (secondChanged || fullCheck) add(OutputResolution.SECOND)
            if (minuteChanged || fullCheck) add(OutputResolution.MINUTE)
        }
        val frame = TimeDigits.of(time.zonedDateTime.toLocalTime())
        scheduleOutputs(state, frame, resolutions, force)
        // Demo blocks reconcile only on a forced refresh or a full check. A forced refresh also
        // covers disabled devices.
        if (force || fullCheck) scheduleDemoBlocks(state, force)
    }

    /**
     * Reconciles each device's demo blocks against whether they should exist, recording the result
     * in [demoState]. A chunk that is not loaded is skipped without recording, so it is retried on
     * the next check.
     */
    private fun scheduleDemoBlocks(state: RuntimeState, includeDisabled: Boolean) {
        state.devices.asSequence()
            .filter { it.demoBlocks.isNotEmpty() }
            .filter { includeDisabled || it.enabled }
            .forEach { device ->
                val wantPresent = isDemoPresent(state, device)
                // demoState is only recorded after a region task has applied the blocks. A device
                // already in its wanted state schedules nothing.
                if (demoState[device.id] == wantPresent) return@forEach
                val world = server.getWorld(device.worldName) ?: return@forEach
                device.demoBlocks.groupBy { (it.x shr 4) to (it.z shr 4) }.forEach { (chunk, blocks) ->
                    val first = blocks.first()
                    // All blocks in a chunk share its chunk coordinates, so they share an owning
                    // region under Folia; one subtask per chunk.
                    scheduler.runRegion(Location(world, first.x.toDouble(), first.y.toDouble(), first.z.toDouble())) { target ->
                        val region = target.world ?: return@runRegion
                        // An unloaded chunk returns before demoState is recorded, so the device is
                        // tried again on the next check.
                        if (!region.isChunkLoaded(chunk.first, chunk.second)) return@runRegion
                        // The task runs later than it was scheduled, so presence is decided again
                        // from the latest state. A device removed meanwhile is skipped.
                        val latest = stateProvider()
                        val latestDevice = latest.devices.firstOrNull { it.id == device.id } ?: return@runRegion
                        val present = isDemoPresent(latest, latestDevice)
                        blocks.forEach { applyDemoBlock(region, latestDevice, it, present) }
                        demoState[latestDevice.id] = present
                    }
                }
            }
    }

    private fun isDemoPresent(state: RuntimeState, device: RedstoneDevice): Boolean =
        device.enabled && state.configuration.generalEnabled && state.redstoneConfiguration.enabled

    /**
     * Drives one demo block between the configured [DemoBlock.data] and AIR, writing only a
     * genuine difference. A block that is neither AIR nor the configured material is left as it is
     * and a one-shot warning names where and what.
     */
    private fun applyDemoBlock(world: World, device: RedstoneDevice, block: DemoBlock, present: Boolean) {
        // The data string is parsed on every apply. An invalid one is logged each time, not once.
        val desired = try {
            blockDataFactory(block.data)
        } catch (exception: IllegalArgumentException) {
            logger.warning("RealTime device '${device.name}' demo block ${block.data} is invalid: ${exception.message}")
            return
        }
        val target = world.getBlockAt(block.x, block.y, block.z)
        val current = target.type
        try {
            if (present) {
                // Re-placing the configured material when it is already there is a no-op.
                when {
                    // Only the material is compared. A block of the configured material with
                    // different block states counts as present and is not rewritten.
                    current == desired.material -> Unit
                    current == Material.AIR -> { target.setBlockData(desired, true); demoBlocksPlaced.incrementAndGet() }
                    else -> invalidDemoBlock(device, block, world, "is $current, expected AIR or ${desired.material}")
                }
            } else if (current == Material.AIR) {
                Unit // nothing to remove
            } else if (current == desired.material) {
                // Only a block that is still the configured material is cleared.
                target.setType(Material.AIR, true)
                demoBlocksCleared.incrementAndGet()
            } else {
                invalidDemoBlock(device, block, world, "is $current, expected AIR or ${desired.material}")
            }
        } catch (exception: Exception) {
            writeFailures.incrementAndGet()
            logger.warning(
                "RealTime device '${device.name}' demo block at ${world.name}:${block.x},${block.y},${block.z} failed: ${exception.message}"
            )
        }
    }

    private fun invalidDemoBlock(device: RedstoneDevice, block: DemoBlock, world: World, detail: String) {
        invalidOutputBlocks.incrementAndGet()
        // The "demo:" prefix keeps demo-block keys apart from the "deviceId:bit" keys of outputs
        // in the shared set.
        if (warnedOutputs.add("demo:${device.id}:${block.x},${block.y},${block.z}")) {
            logger.warning(
                "RealTime device '${device.name}' demo block at ${world.name}:${block.x},${block.y},${block.z} $detail."
            )
        }
    }

    private fun scheduleOutputs(
        state: RuntimeState,
        frame: TimeDigits,
        resolutions: Set<OutputResolution>,
        includeDisabled: Boolean,
    ) {
        state.devices.asSequence()
            .filter { includeDisabled || it.enabled }
            .filter { it.resolution in resolutions }
            .forEach { device -> scheduleDeviceOutputs(state, frame, device) }
    }

    private fun scheduleDeviceOutputs(state: RuntimeState, frame: TimeDigits, device: RedstoneDevice) {
        val values = valuesFor(state, device, frame)
        // Only outputs whose value differs from this device's last written frame are rewritten.
        val previous = lastWritten[device.id]
        // The device instance is compared by identity, so a reloaded configuration that yields a
        // new RedstoneDevice rewrites every output, even when the digits match. A change in value
        // count does the same.
        val changed = if (previous == null || previous.device !== device || previous.values.size != values.size) {
            device.outputs.indices
        } else {
            values.indices.filter { values[it] != previous.values[it] }
        }
        // Outputs that are not placed yet are skipped.
        val written = changed.filterNot { device.outputs[it].unplaced }
        if (written.isEmpty()) return
        val world = server.getWorld(device.worldName)
        if (world == null) {
            // One warning per world name, shared by all devices that reference it.
            if (warnedWorlds.add(device.worldName)) {
                logger.warning("RealTime device '${device.name}' references an unloaded or missing world ${device.worldName}.")
            }
            return
        }
        written.groupBy { index ->
            val output = device.outputs[index]
            (output.x shr 4) to (output.z shr 4)
        }.forEach { (coordinates, changedIndexes) ->
            val first = device.outputs[changedIndexes.first()]
            val location = Location(world, first.x.toDouble(), first.y.toDouble(), first.z.toDouble())
            scheduler.runRegion(location) { target ->
                val region = target.world ?: return@runRegion
                if (!region.isChunkLoaded(coordinates.first, coordinates.second)) {
                    // Each skipped output is counted, not each skipped chunk.
                    unloadedChunkSkips.addAndGet(changedIndexes.size.toLong())
                    return@runRegion
                }
                val latestState = stateProvider()
                val latestDevice = latestState.devices.firstOrNull { it.id == device.id }
                // The scheduled task may run after a newer snapshot arrives. Recalculate when the
                // snapshot changed rather than trusting data from the earlier tick.
                val latestValues = if (latestState === state) values
                else valuesFor(
                    latestState,
                    latestDevice ?: device,
                    TimeDigits.of(latestState.timeService.now().toLocalTime()),
                )
                changedIndexes.forEach { index ->
                    val output = device.outputs[index]
                    // An output counts as still configured only if the latest device has the same
                    // bitIndex at the same x, y and z. A moved output is blanked at its old
                    // position.
                    val stillConfigured = latestDevice?.outputs?.any { candidate ->
                        candidate.bitIndex == output.bitIndex &&
                            candidate.x == output.x && candidate.y == output.y && candidate.z == output.z
                    } == true
                    // An output missing from the current device is counted as stale and blanked.
                    if (latestDevice == null || !stillConfigured) staleOutputUpdates.incrementAndGet()
                    val displayedDevice = latestDevice ?: device
                    // Outputs that are no longer configured, or whose bitIndex is beyond the
                    // latest values, are written as -1 (blank).
                    val value = if (stillConfigured) latestValues.getOrElse(output.bitIndex) { AnalogScale.NO_BOOK } else AnalogScale.NO_BOOK
                    applyOutput(region, displayedDevice, output, value)
                }
                // The frame is recorded under the device instance scheduled earlier, not under
                // latestDevice. If a newer instance has arrived, the next refresh sees a different
                // instance and rewrites every output.
                recordWritten(device, latestValues, changedIndexes)
            }
        }
    }

    /** Records the written digits for the given outputs of a device. */
    private fun recordWritten(device: RedstoneDevice, values: List<Int>, changedIndexes: List<Int>) {
        // Chunk groups of one device run as separate region tasks and may finish in any order.
        // compute merges only this group's indexes, so entries written by other groups are kept.
        lastWritten.compute(device.id) { _, current ->
            if (current == null || current.device !== device || current.values.size != values.size) {
                // A frame from another device instance or of another size is replaced rather than merged.
                WrittenFrame(device, values)
            } else {
                val merged = current.values.toMutableList()
                changedIndexes.forEach { merged[it] = values[it] }
                WrittenFrame(device, merged)
            }
        }
    }

    /**
     * All outputs are -1 (blank) while the plugin, its redstone feature or the device is disabled;
     * otherwise the frame's values for the device's resolution.
     */
    private fun valuesFor(state: RuntimeState, device: RedstoneDevice, frame: TimeDigits): List<Int> =
        if (!state.configuration.generalEnabled ||
            !state.redstoneConfiguration.enabled ||
            !device.enabled
        ) {
            // Sized by outputCount so every bitIndex lookup has an entry.
            List(device.outputCount) { AnalogScale.NO_BOOK }
        } else {
            frame.values(device.resolution)
        }

    private fun applyOutput(world: World, device: RedstoneDevice, output: DeviceOutput, value: Int) {
        outputChecks.incrementAndGet()
        try {
            applyAnalogOutput(world, device, output, value)
        } catch (exception: Exception) {
            writeFailures.incrementAndGet()
            logger.warning(
                "RealTime device '${device.name}' output ${output.bitIndex} update failed: ${exception.message}"
            )
        }
    }

    private fun applyAnalogOutput(world: World, device: RedstoneDevice, output: DeviceOutput, value: Int) {
        val block = world.getBlockAt(output.x, output.y, output.z)
        val currentType = block.type
        // -1 blanks the display; an empty position stays empty.
        val blank = value == AnalogScale.NO_BOOK
        // A blank value never places a lectern just to leave it empty.
        if (currentType == Material.AIR && blank) {
            unchangedOutputs.incrementAndGet()
            return
        }
        when (currentType) {
            Material.AIR -> {
                block.setType(Material.LECTERN, true)
                lecternPlacements.incrementAndGet()
            }
            Material.LECTERN -> Unit
            else -> {
                invalidOutputBlock(device, output, world, "is $currentType, expected AIR or ${Material.LECTERN}")
                return
            }
        }
        // getState(false) requests the live block state rather than a snapshot, so the inventory
        // and page changes below act on the block itself.
        val state = block.getState(false) as? Lectern
        if (state == null) {
            invalidOutputBlock(device, output, world, "does not expose a lectern")
            return
        }
        val inventory = state.inventory
        // A foreign book is checked before anything is written, so a lectern owned by something
        // else is never emptied or repaged.
        if (!books.isSlotEmpty(inventory) && !books.holdsDeviceBook(inventory, device.id)) {
            invalidOutputBlock(device, output, world, "holds a foreign book, expected the RealTime book")
            return
        }
        // A blank frame removes RealTime's book; an empty lectern stays empty.
        if (blank) {
            if (!books.isSlotEmpty(inventory)) {
                books.clear(inventory)
                bookWrites.incrementAndGet()
                powerChanges.incrementAndGet()
            } else {
                unchangedOutputs.incrementAndGet()
            }
            return
        }
        if (!AnalogScale.isDigit(value)) {
            // A valid frame always yields 0..9; this catches that invariant if it is ever broken.
            invalidOutputBlock(device, output, world, "carries $value, expected a digit 0..9")
            return
        }
        val page = AnalogScale.pageForDigit(value)
        // A freshly installed book always has its page set, even if the stored page number already
        // matches.
        val bookChanged = !books.holdsDeviceBook(inventory, device.id)
        if (bookChanged) {
            books.install(inventory, device.id)
            bookWrites.incrementAndGet()
        }
        if (!bookChanged && state.page == page) {
            unchangedOutputs.incrementAndGet()
        } else {
            state.page = page
            powerChanges.incrementAndGet()
        }
    }

    /**
     * Writes one slot immediately, clearing RealTime's lectern at the slot's previous position
     * when the slot moved.
     */
    override fun placeSlotNow(deviceId: UUID, slot: DeviceOutput, previous: DeviceOutput?, facing: BlockFace?) {
        val state = stateProvider()
        val device = state.devices.firstOrNull { it.id == deviceId } ?: return
        val world = server.getWorld(device.worldName) ?: return
        val frame = TimeDigits.of(state.timeService.now().toLocalTime())
        val value = valuesFor(state, device, frame)[slot.bitIndex]
        // Only clear the block the slot actually left.
        previous?.takeIf { it != slot }?.let { old -> runAt(world, old) { clearLectern(it, device.id) } }
        runAt(world, slot) { buildLectern(world, device, slot, it, value, facing) }
        // A freshly written slot must be seen by the next refresh, so the device's cached frame is dropped.
        lastWritten.remove(deviceId)
        requestRefresh()
    }

    /**
     * Removes the device's demo blocks in loaded chunks. A block occupied by another material is
     * diagnosed and preserved.
     */
    override fun clearDisplay(deviceId: UUID) {
        val state = stateProvider()
        val device = state.devices.firstOrNull { it.id == deviceId } ?: return
        if (device.demoBlocks.isEmpty()) return
        val world = server.getWorld(device.worldName) ?: return
        device.demoBlocks.groupBy { (it.x shr 4) to (it.z shr 4) }.forEach { (coordinates, blocks) ->
            val first = blocks.first()
            scheduler.runRegion(Location(world, first.x.toDouble(), first.y.toDouble(), first.z.toDouble())) { target ->
                val region = target.world ?: return@runRegion
                if (!region.isChunkLoaded(coordinates.first, coordinates.second)) return@runRegion
                blocks.forEach { applyDemoBlock(region, device, it, present = false) }
            }
        }
        // The device is recorded as absent right away, before the region tasks have run. While it
        // should stay absent, scheduleDemoBlocks does not revisit blocks in chunks that were
        // unloaded.
        demoState[deviceId] = false
    }

    private fun runAt(world: World, slot: DeviceOutput, action: (Block) -> Unit) {
        val location = Location(world, slot.x.toDouble(), slot.y.toDouble(), slot.z.toDouble())
        try {
            // Only failures to schedule are caught here. Exceptions thrown by action inside the
            // region task are not caught here.
            scheduler.runRegion(location) { target ->
                val region = target.world ?: return@runRegion
                action(region.getBlockAt(slot.x, slot.y, slot.z))
            }
        } catch (exception: Exception) {
            writeFailures.incrementAndGet()
            logger.warning("RealTime could not schedule slot write at ${world.name}:${slot.x},${slot.y},${slot.z}: ${exception.message}")
        }
    }

    /** Removes only a real lectern that is empty or holds exactly this controller's RealTime book. */
    private fun clearLectern(block: Block, deviceId: UUID) {
        // A non-lectern block at the old position is left untouched.
        if (block.type != Material.LECTERN) return
        val state = block.getState(false) as? Lectern ?: return
        val inventory = state.inventory
        // A lectern holding a foreign book is left in place.
        if (!books.isSlotEmpty(inventory) && !books.holdsDeviceBook(inventory, deviceId)) return
        if (!books.isSlotEmpty(inventory)) { books.clear(inventory); bookWrites.incrementAndGet() }
        block.setType(Material.AIR, true)
    }

    /**
     * Places or reuses the lectern at a slot, applies the requested facing and writes the book and
     * page for the given value.
     */
    private fun buildLectern(
        world: World,
        device: RedstoneDevice,
        slot: DeviceOutput,
        block: Block,
        value: Int,
        facing: BlockFace?,
    ) {
        when (block.type) {
            Material.AIR -> {
                val data = Material.LECTERN.createBlockData()
                    as org.bukkit.block.data.type.Lectern
                // With no requested facing, a new lectern faces north.
                data.facing = facing ?: BlockFace.NORTH
                block.setBlockData(data, true)
                lecternPlacements.incrementAndGet()
            }
            Material.LECTERN -> Unit
            else -> {
                invalidOutputBlock(device, slot, world, "is ${block.type}, expected AIR or ${Material.LECTERN}")
                return
            }
        }
        // If the block does not expose a lectern state, nothing further is written.
        val placed = block.getState(false) as? Lectern ?: return
        // Apply the requested facing to the lectern.
        facing?.let {
            val data = placed.blockData
            if (data is org.bukkit.block.data.type.Lectern) {
                data.facing = it
                block.setBlockData(data, true)
            }
        }
        // A blank frame removes the book.
        if (value == AnalogScale.NO_BOOK) {
            if (!books.isSlotEmpty(placed.inventory)) { books.clear(placed.inventory); bookWrites.incrementAndGet() }
            return
        }
        if (!books.holdsDeviceBook(placed.inventory, device.id)) {
            books.install(placed.inventory, device.id)
            bookWrites.incrementAndGet()
        }
        // The page is set as the final step, against the state currently stored at this position.
        (block.getState(false) as? Lectern)?.page = AnalogScale.pageForDigit(value)
    }

    private fun invalidOutputBlock(device: RedstoneDevice, output: DeviceOutput, world: World, detail: String) {
        invalidOutputBlocks.incrementAndGet()
        if (warnedOutputs.add("${device.id}:${output.bitIndex}")) {
            logger.warning(
                "RealTime device '${device.name}' output ${output.bitIndex} at ${world.name}:${output.x},${output.y},${output.z} $detail."
            )
        }
    }

    private companion object {
        /**
         * One tick: the boundary check runs every server tick.
         */
        const val REFRESH_PERIOD_TICKS = 1L
        const val SECONDS_PER_MINUTE = 60L
        // Longest interval between full rewrites of all outputs and demo blocks.
        const val FULL_CHECK_INTERVAL_SECONDS = 30L
    }
}
