/*
 * Keeps the device list in a RuntimeState and applies admin changes to it, reading that state
 * through stateProvider each time. Each change runs under stateLock. It validates against the
 * current snapshot, builds a new list with the device swapped or appended, persists it, installs
 * it with replaceState and only then calls requestRefresh. If persisting throws, replaceState is
 * never reached, so the state in memory stays as it was. Placement checks share one occupancy set
 * built from placed outputs, demo blocks and cleanup job blocks.
 */
package cn.dalrenia.realtime.paper.device

import cn.dalrenia.realtime.core.device.DeviceOutput
import cn.dalrenia.realtime.core.device.RedstoneDevice
import cn.dalrenia.realtime.paper.command.RuntimeState
import java.util.UUID

/** Mutates durable device state under the state lock, persists it and requests a refresh. */
internal class DeviceAdministrationService(
  private val stateLock: Any,
  private val stateProvider: () -> RuntimeState,
  private val persistDevices: (List<RedstoneDevice>) -> Unit,
  private val replaceState: (RuntimeState) -> Unit,
  private val requestRefresh: () -> Unit,
) : DeviceAdministration {
  /**
   * Reads skip the lock and return whatever snapshot the provider holds at that moment.
   */
  override fun list(): List<RedstoneDevice> = stateProvider().devices

  override fun find(id: UUID): RedstoneDevice? = stateProvider().devices.firstOrNull { it.id == id }

  override fun setEnabled(id: UUID, enabled: Boolean): RedstoneDevice = synchronized(stateLock) {
    val state = stateProvider()
    val current = state.devices.firstOrNull { it.id == id } ?: throw DeviceNotFoundException(id)
    // Setting the current value is a no-op: it returns the same instance with no persist or
    // refresh.
    if (current.enabled == enabled) return@synchronized current
    // Only enabling needs every output placed; disabling always goes through.
    if (enabled && current.unplacedOutputs.isNotEmpty()) throw DeviceIncompleteException(current.id, current.unplacedOutputs.size)
    val changed = RedstoneDevice(current.id, current.name, current.worldName, enabled, current.outputs, current.resolution, current.demoBlocks)
    val devices = state.devices.map { if (it.id == id) changed else it }
    persistDevices(devices)
    replaceState(state.copy(devices = devices))
    requestRefresh()
    changed
  }

  override fun create(request: DeviceCreateRequest): RedstoneDevice = synchronized(stateLock) {
    val state = stateProvider()
    val limits = state.redstoneConfiguration.limits
    // The check runs before any other validation, so with maxDevices 4 and four devices the create
    // fails even for a valid request.
    if (state.devices.size >= limits.maxDevices) throw DeviceLimitReachedException(limits.maxDevices)
    // Names are compared ignoring case, so "Clock" is rejected when "clock" exists.
    if (state.devices.any { it.name.equals(request.name, ignoreCase = true) }) throw DeviceNameTakenException(request.name)
    request.outputs.filterNot { it.unplaced }.forEach { output -> requireAllowed(state, request.worldName, output) }
    // Demo blocks reuse the output area check through a DeviceOutput with bit index 0; only x and
    // z matter there.
    request.demoBlocks.forEach { block -> requireAllowed(state, request.worldName, DeviceOutput(0, block.x, block.y, block.z)) }
    val taken = occupiedPositions(state).toMutableSet()
    // Each placed output claims its block, so two outputs of the request cannot share one either.
    request.outputs.filterNot { it.unplaced }.forEach { output ->
      if (!taken.add(Position(request.worldName, output.x, output.y, output.z))) throw DeviceOutputConflictException(output.x, output.y, output.z)
    }
    // Demo blocks are checked against existing blocks and this request's placed outputs, but they
    // are not added to the set.
    request.demoBlocks.forEach { block ->
      if (Position(request.worldName, block.x, block.y, block.z) in taken) throw DeviceOutputConflictException(block.x, block.y, block.z)
    }
    val device = RedstoneDevice(
      UUID.randomUUID(), request.name, request.worldName, request.enabled, request.outputs,
      request.resolution, request.demoBlocks,
    )
    // The new device goes at the end of the list, keeping existing order.
    val devices = state.devices + device
    persistDevices(devices)
    replaceState(state.copy(devices = devices))
    requestRefresh()
    device
  }

  override fun setOutput(id: UUID, bitIndex: Int, x: Int, y: Int, z: Int): RedstoneDevice = synchronized(stateLock) {
    val state = stateProvider()
    val device = state.devices.firstOrNull { it.id == id } ?: throw DeviceNotFoundException(id)
    // Outputs can only be moved while the device is disabled.
    if (device.enabled) throw DeviceMustBeDisabledException(id)
    // With outputCount 8, valid indices are 0..7 and the error reports 7 as the maximum.
    if (bitIndex !in 0 until device.outputCount) throw DeviceOutputIndexException(bitIndex, device.outputCount - 1)
    val output = DeviceOutput(bitIndex, x, y, z)
    requireAllowed(state, device.worldName, output)
    // Leaving out this output's own slot lets it be placed again at its current block without a
    // conflict with itself.
    if (Position(device.worldName, x, y, z) in occupiedPositions(state, device.id to bitIndex)) {
      throw DeviceOutputConflictException(x, y, z)
    }
    // Placing an output clears the device's demo blocks.
    val changed = RedstoneDevice(
      device.id, device.name, device.worldName, device.enabled,
      device.outputs.map { if (it.bitIndex == bitIndex) output else it },
      device.resolution,
      emptyList(),
    )
    val devices = state.devices.map { if (it.id == id) changed else it }
    persistDevices(devices)
    replaceState(state.copy(devices = devices))
    requestRefresh()
    changed
  }

  private fun requireAllowed(state: RuntimeState, worldName: String, output: DeviceOutput) {
    // Only x and z are passed to allows, so height never affects whether a block is permitted.
    if (!state.redstoneConfiguration.limits.allows(worldName, output.x, output.z)) {
      throw DeviceAreaNotAllowedException(worldName, output.x, output.z)
    }
  }

  private fun occupiedPositions(state: RuntimeState, excludingOutput: Pair<UUID, Int>? = null): Set<Position> {
    val active = state.devices.asSequence().flatMap { device ->
      device.outputs.asSequence()
        .filterNot { it.unplaced }
        .filterNot { excludingOutput != null && device.id == excludingOutput.first && it.bitIndex == excludingOutput.second }
        .map { Position(device.worldName, it.x, it.y, it.z) }
    }
    val demos = state.devices.asSequence().flatMap { device ->
      device.demoBlocks.asSequence().map { Position(device.worldName, it.x, it.y, it.z) }
    }
    // Blocks listed by cleanup jobs, both outputs and display, count as occupied alongside live
    // devices.
    val reserved = state.cleanupJobs.asSequence().flatMap { job ->
      job.outputs.asSequence().map { Position(job.worldName, it.output.x, it.output.y, it.output.z) } +
        job.display.asSequence().map { Position(job.worldName, it.block.x, it.block.y, it.block.z) }
    }
    return (active + demos + reserved).toSet()
  }

  /**
   * The world name is part of the key, so the same coordinates in two worlds do not conflict.
   */
  private data class Position(val worldName: String, val x: Int, val y: Int, val z: Int)
}
