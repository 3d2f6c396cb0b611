/*
 * Retries the cleanup of device blocks listed in the persisted cleanup jobs whenever a world or
 * chunk loads, and on a repeating global timer. Each trigger runs on the global scheduler. It
 * first binds jobs to the loaded world's UID by name, then sends each PENDING output or demo block
 * to its region thread. A region task inspects the block, clears it only if it matches what the
 * device placed, and queues a result. A single global drain task folds the queued results into the
 * state under stateLock, persists it, then swaps it in. inFlight allows only one task per job
 * slot, from scheduling until its result is drained or dropped.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.DemoBlock
import cn.dalrenia.realtime.core.device.DeviceOutput
import cn.dalrenia.realtime.core.device.OutputEncoding
import cn.dalrenia.realtime.paper.command.RuntimeState
import cn.dalrenia.realtime.paper.scheduler.PaperFoliaScheduler
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.block.Lectern
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.event.world.WorldLoadEvent
import org.bukkit.plugin.Plugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/**
 * Every state change here happens inside stateLock and is persisted through persistStore before
 * replaceState runs. If persisting throws, the in-memory state stays unchanged.
 */
class DeviceCleanupManager(
    private val server: Server,
    private val scheduler: PaperFoliaScheduler,
    private val stateLock: Any,
    private val stateProvider: () -> RuntimeState,
    private val persistStore: (DeviceStoreSnapshot) -> Unit,
    private val replaceState: (RuntimeState) -> Unit,
    private val logger: Logger,
    private val books: AnalogBookFactory = DeviceBooks,
) : Listener {
    /**
     * Holds the key of each job slot that has a region task scheduled or running, or a result not
     * yet drained. Because add returns false for a held key, overlapping triggers (timer, chunk
     * load, refresh) cannot schedule the same slot twice.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<CleanupKey>()
    /**
     * Filled from region threads and emptied only by drainResults on the global thread.
     */
    private val pendingResults = ConcurrentLinkedQueue<CleanupResult>()
    /**
     * Set while a drain task is queued, so concurrent results trigger at most one drain at a time.
     */
    private val drainScheduled = AtomicBoolean(false)

    /**
     * Registers the load listeners and a retry pass every 100 ticks after a 20-tick delay. The
     * extra immediate pass handles worlds that are already loaded without waiting for the timer.
     */
    fun start(plugin: Plugin) {
        server.pluginManager.registerEvents(this, plugin)
        scheduler.repeatGlobal(RETRY_INITIAL_TICKS, RETRY_PERIOD_TICKS) {
            processAllLoadedWorlds()
        }
        scheduler.runGlobal { processAllLoadedWorlds() }
    }

    fun requestRefresh() {
        scheduler.runGlobal { processAllLoadedWorlds() }
    }

    /**
     * The world and chunk coordinates are read on the event thread and the work is deferred to the
     * global scheduler. Only slots inside this chunk are checked.
     */
    @EventHandler
    fun onChunkLoad(event: ChunkLoadEvent) {
        val world = event.world
        val chunkX = event.chunk.x
        val chunkZ = event.chunk.z
        scheduler.runGlobal {
            if (attachWorldIdentity(world)) processChunk(world, chunkX, chunkZ)
        }
    }

    @EventHandler
    fun onWorldLoad(event: WorldLoadEvent) {
        val world = event.world
        scheduler.runGlobal {
            if (attachWorldIdentity(world)) processWorld(world)
        }
    }

    private fun processAllLoadedWorlds() {
        // Re-arms a drain when results are still queued, for example after scheduleResultDrain
        // failed to schedule and reset its flag.
        if (pendingResults.isNotEmpty()) scheduleResultDrain()
        // A world whose identity binding failed to persist is skipped on this pass and tried again
        // on the next one.
        server.worlds.forEach { world ->
            if (attachWorldIdentity(world)) processWorld(world)
        }
    }

    private fun processWorld(world: World) {
        val worldId = world.uid
        // Jobs whose worldId is still null never equal world.uid, so they wait until
        // attachWorldIdentity binds them.
        stateProvider().cleanupJobs
            .filter { it.worldId == worldId }
            .forEach { job ->
                job.outputs
                    .filter { it.status == DeviceCleanupStatus.PENDING }
                    .forEach { output -> scheduleOutput(world, job, output) }
                // Demo blocks carry no bit index, so their position in display is their identity
                // in keys and results.
                job.display.forEachIndexed { index, demo ->
                    if (demo.status == DeviceCleanupStatus.PENDING) {
                        scheduleDemo(world, job, demo, index)
                    }
                }
            }
    }

    private fun processChunk(world: World, chunkX: Int, chunkZ: Int) {
        val worldId = world.uid
        stateProvider().cleanupJobs
            .filter { it.worldId == worldId }
            .forEach { job ->
                job.outputs
                    .filter {
                        // shr 4 turns a block coordinate into its chunk coordinate with floor
                        // rounding. For example, x = 17 gives 1 and x = -1 gives -1, where
                        // dividing by 16 would give 0.
                        it.status == DeviceCleanupStatus.PENDING &&
                            it.output.x shr 4 == chunkX &&
                            it.output.z shr 4 == chunkZ
                    }
                    .forEach { output -> scheduleOutput(world, job, output) }
                job.display.forEachIndexed { index, demo ->
                    if (
                        demo.status == DeviceCleanupStatus.PENDING &&
                        demo.block.x shr 4 == chunkX &&
                        demo.block.z shr 4 == chunkZ
                    ) {
                        scheduleDemo(world, job, demo, index)
                    }
                }
            }
    }

    private fun scheduleDemo(
        world: World,
        job: DeviceCleanupJob,
        demo: DeviceCleanupDemo,
        index: Int,
    ) {
        // demoKey maps indexes 0, 1, 2 to -1, -2, -3. This keeps demo keys apart from any
        // non-negative output bit index in the same job.
        val key = CleanupKey(job.id, demoKey(index))
        if (!inFlight.add(key)) return

        val block = demo.block
        val location = Location(
            world,
            block.x.toDouble(),
            block.y.toDouble(),
            block.z.toDouble(),
        )
        try {
            scheduler.runRegion(location) { target ->
                var resultQueued = false
                try {
                    val targetWorld = target.world ?: return@runRegion
                    // The chunk may have unloaded since scheduling. Returning without a result
                    // leaves the slot PENDING for a later pass.
                    if (!targetWorld.isChunkLoaded(block.x shr 4, block.z shr 4)) return@runRegion

                    // Re-reads the job, because a drain may have removed it or resolved this demo
                    // since it was scheduled.
                    val currentJob = stateProvider().cleanupJobs
                        .firstOrNull { it.id == job.id }
                        ?: return@runRegion
                    if (currentJob.display.getOrNull(index)?.status != DeviceCleanupStatus.PENDING) {
                        return@runRegion
                    }

                    // A stored material name that matchMaterial does not recognise yields
                    // NEEDS_ATTENTION, and the block is not touched.
                    val expectedMaterial = Material.matchMaterial(block.material)
                    val observedBlock = targetWorld.getBlockAt(block.x, block.y, block.z)
                    val outcome = when {
                        expectedMaterial == null -> {
                            DeviceCleanupStatus.NEEDS_ATTENTION to
                                "Unsupported demo block data ${block.data}"
                        }
                        // A block that is already air counts as cleared.
                        observedBlock.type == Material.AIR -> DeviceCleanupStatus.CLEARED to null
                        observedBlock.type == expectedMaterial -> {
                            // Only the exact material the demo recorded is removed, with physics
                            // applied so that neighbouring blocks update.
                            observedBlock.setType(Material.AIR, true)
                            DeviceCleanupStatus.CLEARED to null
                        }
                        else -> {
                            DeviceCleanupStatus.NEEDS_ATTENTION to
                                "Expected AIR or $expectedMaterial, found ${observedBlock.type}"
                        }
                    }
                    // The result is queued instead of applied here, so that state changes happen
                    // only on the global thread under stateLock.
                    pendingResults.add(
                        CleanupResult(
                            jobId = currentJob.id,
                            bitIndex = demoKey(index),
                            status = outcome.first,
                            detail = outcome.second,
                        ),
                    )
                    resultQueued = true
                    scheduleResultDrain()
                } catch (exception: Exception) {
                    val detail = exception.message ?: exception::class.simpleName
                    logger.warning(
                        "Deferred demo cleanup failed for device '${job.deviceName}' at " +
                            "${block.x},${block.y},${block.z}: $detail",
                    )
                } finally {
                    if (!resultQueued) inFlight.remove(key)
                }
            }
        } catch (exception: Exception) {
            // The region task was never queued, so the key is released at once.
            inFlight.remove(key)
            logger.warning(
                "Unable to schedule deferred demo cleanup for device '${job.deviceName}': " +
                    exception.message,
            )
        }
    }

    /**
     * Copies jobs that were recorded only by world name and carry no UID, giving them the loaded
     * world's UID; jobs for other names are kept as they are. For example, a job with worldName
     * "world" and a null worldId gains the UID of the loaded world named "world". Returns true
     * when nothing changed or the change was persisted, and false when persisting failed, which
     * makes callers skip the world.
     */
    private fun attachWorldIdentity(world: World): Boolean = synchronized(stateLock) {
        val current = stateProvider()
        val updatedJobs = current.cleanupJobs.map { job ->
            if (job.worldId == null && job.worldName == world.name) {
                job.copy(worldId = world.uid)
            } else {
                job
            }
        }
        // The lists are equal when no job was copied, and then there is nothing to persist.
        if (updatedJobs == current.cleanupJobs) return true

        val updated = current.copy(cleanupJobs = updatedJobs)
        try {
            persistStore(
                DeviceStoreSnapshot(
                    devices = updated.devices,
                    cleanupJobs = updated.cleanupJobs,
                ),
            )
            replaceState(updated)
            true
        } catch (exception: Exception) {
            logger.warning(
                "Unable to persist world identity for deferred cleanup in '${world.name}': " +
                    exception.message,
            )
            false
        }
    }

    private fun scheduleOutput(
        world: World,
        job: DeviceCleanupJob,
        cleanupOutput: DeviceCleanupOutput,
    ) {
        // An output's key is its bit index, which stays non-negative-distinct from demo keys only
        // through demoKey's negative range.
        val key = CleanupKey(job.id, cleanupOutput.output.bitIndex)
        if (!inFlight.add(key)) return

        val output = cleanupOutput.output
        val location = Location(
            world,
            output.x.toDouble(),
            output.y.toDouble(),
            output.z.toDouble(),
        )
        try {
            scheduler.runRegion(location) { target ->
                var resultQueued = false
                try {
                    val targetWorld = target.world ?: return@runRegion
                    val chunkX = output.x shr 4
                    val chunkZ = output.z shr 4
                    if (!targetWorld.isChunkLoaded(chunkX, chunkZ)) return@runRegion

                    // Re-read the current job so a stale callback never clears anything.
                    val currentJob = stateProvider().cleanupJobs
                        .firstOrNull { it.id == job.id }
                        ?: return@runRegion
                    // The output must still be listed and PENDING. A result drained earlier must
                    // not be overwritten by a second clear.
                    val currentOutput = currentJob.outputs
                        .firstOrNull { it.output.bitIndex == output.bitIndex }
                        ?.takeIf { it.status == DeviceCleanupStatus.PENDING }
                        ?: return@runRegion
                    val block = targetWorld.getBlockAt(output.x, output.y, output.z)
                    // The job's encoding chooses the rule: BCD outputs are redstone blocks, and
                    // ANALOG outputs are lecterns.
                    val outcome = when (currentJob.encoding) {
                        OutputEncoding.BCD -> clearBinaryOutput(block)
                        OutputEncoding.ANALOG -> clearAnalogOutput(block, currentJob.deviceId)
                    }
                    pendingResults.add(
                        CleanupResult(
                            jobId = currentJob.id,
                            bitIndex = currentOutput.output.bitIndex,
                            status = outcome.first,
                            detail = outcome.second,
                        ),
                    )
                    resultQueued = true
                    scheduleResultDrain()
                } catch (exception: Exception) {
                    val detail = exception.message ?: exception::class.simpleName
                    logger.warning(
                        "Deferred cleanup failed for device '${job.deviceName}' " +
                            "output ${output.bitIndex}: $detail",
                    )
                } finally {
                    if (!resultQueued) inFlight.remove(key)
                }
            }
        } catch (exception: Exception) {
            inFlight.remove(key)
            logger.warning(
                "Unable to schedule deferred cleanup for device '${job.deviceName}' " +
                    "output ${output.bitIndex}: ${exception.message}",
            )
        }
    }

    /**
     * Air counts as cleared, a redstone block is removed, and any other block is flagged and left
     * in place.
     */
    private fun clearBinaryOutput(block: Block): Pair<DeviceCleanupStatus, String?> =
        when (block.type) {
            Material.AIR -> DeviceCleanupStatus.CLEARED to null
            Material.REDSTONE_BLOCK -> {
                block.setType(Material.AIR, true)
                DeviceCleanupStatus.CLEARED to null
            }
            else -> DeviceCleanupStatus.NEEDS_ATTENTION to
                "Expected AIR or REDSTONE_BLOCK, found ${block.type}"
        }

    /**
     * Removes a lectern only when books reports either a book belonging to deviceId or an empty
     * slot. A lectern holding any other book is flagged instead.
     */
    private fun clearAnalogOutput(
        block: Block,
        deviceId: UUID,
    ): Pair<DeviceCleanupStatus, String?> {
        if (block.type == Material.AIR) return DeviceCleanupStatus.CLEARED to null
        if (block.type != Material.LECTERN) {
            return DeviceCleanupStatus.NEEDS_ATTENTION to
                "Expected AIR or LECTERN, found ${block.type}"
        }
        // getState(false) returns the live block state rather than a snapshot, so changes to the
        // inventory act on the block itself.
        val lectern = block.getState(false) as? Lectern
            ?: return DeviceCleanupStatus.NEEDS_ATTENTION to
                "Block state is not a lectern, left untouched"
        val inventory = lectern.inventory
        val ownedBook = books.holdsDeviceBook(inventory, deviceId)
        val harmless = books.isSlotEmpty(inventory)
        if (!ownedBook && !harmless) {
            return DeviceCleanupStatus.NEEDS_ATTENTION to "Lectern holds a foreign book, left untouched"
        }
        // The owned book is cleared from the inventory before the lectern is replaced with air.
        if (ownedBook) books.clear(inventory)
        block.setType(Material.AIR, true)
        return DeviceCleanupStatus.CLEARED to null
    }

    private fun scheduleResultDrain() {
        // compareAndSet lets only the first caller queue a drain; later callers rely on that
        // drain, or on the re-check in its finally block.
        if (!drainScheduled.compareAndSet(false, true)) return
        try {
            scheduler.runGlobal { drainResults() }
        } catch (exception: Exception) {
            // Resets the flag so a later call can try again; the results stay queued.
            drainScheduled.set(false)
            logger.warning("Unable to schedule deferred cleanup result persistence: ${exception.message}")
        }
    }

    /**
     * Takes everything queued so far as one batch, applies it to the current jobs, and persists
     * the outcome once for the whole batch.
     */
    private fun drainResults() {
        val batch = ArrayList<CleanupResult>()
        while (true) {
            val result = pendingResults.poll() ?: break
            batch.add(result)
        }
        try {
            if (batch.isEmpty()) return
            synchronized(stateLock) {
                val current = stateProvider()
                // If two results share a key, the last one in the batch wins; inFlight normally
                // keeps keys unique.
                val resultByKey = batch.associateBy { CleanupKey(it.jobId, it.bitIndex) }
                val updatedJobs = current.cleanupJobs.mapNotNull { job ->
                    val updatedOutputs = job.outputs.map { output ->
                        val result = resultByKey[CleanupKey(job.id, output.output.bitIndex)]
                        // Only a slot that is still PENDING takes a result. A slot that is already
                        // resolved keeps its status.
                        if (result == null || output.status != DeviceCleanupStatus.PENDING) {
                            output
                        } else {
                            DeviceCleanupOutput(
                                output = output.output,
                                status = result.status,
                                detail = result.detail,
                            )
                        }
                    }
                    val updatedDisplay = job.display.mapIndexed { index, demo ->
                        val result = resultByKey[CleanupKey(job.id, demoKey(index))]
                        if (result == null || demo.status != DeviceCleanupStatus.PENDING) {
                            demo
                        } else {
                            DeviceCleanupDemo(
                                block = demo.block,
                                status = result.status,
                                detail = result.detail,
                            )
                        }
                    }
                    // A job is dropped (null) once every output and demo is CLEARED, which
                    // includes a job with both lists empty. Any NEEDS_ATTENTION or PENDING slot
                    // keeps the job.
                    if (
                        updatedOutputs.all { it.status == DeviceCleanupStatus.CLEARED } &&
                        updatedDisplay.all { it.status == DeviceCleanupStatus.CLEARED }
                    ) {
                        null
                    } else {
                        job.copy(outputs = updatedOutputs, display = updatedDisplay)
                    }
                }
                // Nothing changed, so nothing is persisted. Returning here still runs the outer
                // finally.
                if (updatedJobs == current.cleanupJobs) return
                val updated = current.copy(cleanupJobs = updatedJobs)
                try {
                    persistStore(
                        DeviceStoreSnapshot(
                            devices = updated.devices,
                            cleanupJobs = updated.cleanupJobs,
                        ),
                    )
                    replaceState(updated)
                } catch (exception: Exception) {
                    logger.warning(
                        "Unable to persist deferred cleanup progress: ${exception.message}",
                    )
                }
            }
        } finally {
            // Keys are released only after the state holds their results. Until then, a pass that
            // arrives in between cannot schedule the same slot again.
            batch.forEach { inFlight.remove(CleanupKey(it.jobId, it.bitIndex)) }
            // The flag must be cleared before the re-check below, or that call's compareAndSet
            // would fail and strand new results.
            drainScheduled.set(false)
            // Results can arrive while the previous batch is persisting.
            if (pendingResults.isNotEmpty()) scheduleResultDrain()
        }
    }

    /**
     * Identifies one slot of one job. bitIndex holds either an output bit index or a demoKey
     * value.
     */
    private data class CleanupKey(val jobId: UUID, val bitIndex: Int)
    /**
     * Index 0 gives -1 and index 3 gives -4.
     */
    private fun demoKey(index: Int): Int = -1 - index
    private data class CleanupResult(
        val jobId: UUID,
        val bitIndex: Int,
        val status: DeviceCleanupStatus,
        val detail: String?,
    )

    private companion object {
        const val RETRY_INITIAL_TICKS: Long = 20
        const val RETRY_PERIOD_TICKS: Long = 100
    }
}
