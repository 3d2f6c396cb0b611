/*
 * Turns the raw arguments of the `/rtime` command into chat replies and calls on the device,
 * cleanup and update services. `execute` reads the runtime state once and parses the arguments
 * through CommandSyntax. It refuses commands that write devices while the plugin is disabled, then
 * dispatches to one handler per invocation type. Most handlers follow the same sequence: check
 * permission, check that the optional service was supplied, resolve the device or job reference,
 * call the service, and render the result through the state's message catalog. `createDevice` and
 * `placeSlot` share the per-actor cooldown map. Update checks and downloads report back later
 * through a callback. `complete` builds device and job summaries for tab completion.
 */
package cn.dalrenia.realtime.paper.command

import cn.dalrenia.realtime.core.device.DeviceDemo
import cn.dalrenia.realtime.core.device.DeviceLayout
import cn.dalrenia.realtime.core.device.LayoutAxis
import cn.dalrenia.realtime.core.device.RedstoneDevice
import cn.dalrenia.realtime.paper.device.DeviceAdministration
import cn.dalrenia.realtime.paper.device.DeviceAreaNotAllowedException
import cn.dalrenia.realtime.paper.device.DeviceCleanupAdministration
import cn.dalrenia.realtime.paper.device.DeviceCleanupJobHasPendingOutputsException
import cn.dalrenia.realtime.paper.device.DeviceCleanupJobNotFoundException
import cn.dalrenia.realtime.paper.device.DeviceCleanupStatus
import cn.dalrenia.realtime.paper.device.DeviceCreateRequest
import cn.dalrenia.realtime.paper.device.DeviceDiagnostics
import cn.dalrenia.realtime.paper.device.DeviceIncompleteException
import cn.dalrenia.realtime.paper.device.DeviceLimitReachedException
import cn.dalrenia.realtime.paper.device.DeviceMustBeDisabledException
import cn.dalrenia.realtime.paper.device.DeviceNameTakenException
import cn.dalrenia.realtime.paper.device.DeviceNotFoundException
import cn.dalrenia.realtime.paper.device.DeviceOutputConflictException
import cn.dalrenia.realtime.paper.device.DeviceOutputIndexException
import cn.dalrenia.realtime.paper.device.DevicePlacement
import cn.dalrenia.realtime.paper.device.DeviceRetirementAdministration
import cn.dalrenia.realtime.paper.update.UpdateAdministration
import cn.dalrenia.realtime.paper.update.UpdateOutcome
import cn.dalrenia.realtime.paper.update.UpdateStatus
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import java.util.UUID
import java.util.logging.Logger

/**
 * Handler for the `/rtime` command: shows the current time, manages devices
 * (`create`, `on`, `off`, `place`, `remove`, `<name>`), and offers `status`,
 * `cleanup`, `update`, `help` and `reload`.
 *
 * Permissions:
 * - `realtime.command` – time overview
 * - `realtime.device.view` – view devices, status and the cleanup list
 * - `realtime.device.toggle` – enable and disable devices
 * - `realtime.device.edit` – create devices and place output slots
 * - `realtime.device.retire` – retire devices, retry and dismiss cleanup jobs
 * - `realtime.admin` – reload the configuration
 * - `realtime.update` – check for plugin updates and download them
 *
 * Removed verbs are answered with a "removed" message naming the replacement.
 */
class RealTimeCommandHandler(
    private val pluginVersion: String,
    private val currentState: () -> RuntimeState,
    private val reload: () -> Result<RuntimeState>,
    private val deviceAdministration: DeviceAdministration? = null,
    private val deviceDiagnostics: DeviceDiagnostics? = null,
    private val devicePlacement: DevicePlacement? = null,
    private val cleanupAdministration: DeviceCleanupAdministration? = null,
    private val deviceRetirement: DeviceRetirementAdministration? = null,
    private val updateAdministration: UpdateAdministration? = null,
    private val skippedLegacyDevices: () -> List<String> = { emptyList() },
    private val logger: Logger? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    /** Per-actor device-edit cooldown timestamps. */
    private val lastEditAt = mutableMapOf<UUID, Long>()

    // Every path returns true, including invalid input, which is answered through renderInvalid.
    // Callers therefore never see a false result from this handler.
    fun execute(target: CommandTarget, args: Array<String>): Boolean {
        // The state is read once, so every message sent during one invocation comes from the same
        // catalog and configuration. A reload that happens partway through does not change the
        // replies of this invocation.
        val state = currentState()
        val invocation = CommandSyntax.parse(args)
        // Only invocations that writesDevices classifies as writes are blocked. Reads such as the
        // overview, status, help and the cleanup list still work while the plugin is disabled.
        if (!state.configuration.generalEnabled && writesDevices(invocation)) {
            // While the plugin is disabled, commands that write devices are refused.
            target.sendMessage(state.messages.render("command.disabled"))
            return true
        }
        // Each branch owns its own permission and availability checks. The dispatcher itself does
        // no gating beyond the disabled check above.
        when (invocation) {
            CommandSyntax.Invocation.Overview -> showOverview(target, state)
            is CommandSyntax.Invocation.ShowDevice -> showDevice(target, state, invocation.name)
            is CommandSyntax.Invocation.Create -> createDevice(target, state, invocation)
            is CommandSyntax.Invocation.Toggle -> toggleDevice(target, state, invocation)
            is CommandSyntax.Invocation.Place -> placeSlot(target, state, invocation)
            is CommandSyntax.Invocation.Remove -> removeDevice(target, state, invocation)
            CommandSyntax.Invocation.Status -> showStatus(target, state)
            is CommandSyntax.Invocation.Cleanup -> showCleanup(target, state, invocation.action)
            is CommandSyntax.Invocation.Update -> runUpdate(target, state, invocation.action)
            CommandSyntax.Invocation.Help -> showHelp(target, state)
            is CommandSyntax.Invocation.HelpVerb -> showHelpVerb(target, state, invocation.verb)
            CommandSyntax.Invocation.Reload -> reloadConfiguration(target, state)
            is CommandSyntax.Invocation.Removed -> target.sendMessage(
                state.messages.render(
                    "command.removed",
                    mapOf("verb" to invocation.verb, "replacement" to invocation.replacement)
                )
            )
            is CommandSyntax.Invocation.Invalid -> target.sendMessage(renderInvalid(state, invocation))
        }
        return true
    }

    /**
     * Tab completion for the given raw arguments, filtered by the permissions
     * the executor holds.
     */
    fun complete(target: CommandTarget, args: Array<String>): List<String> {
        // With no argument at all, there is nothing to complete.
        if (args.isEmpty()) return emptyList()
        // Builds one completion summary per device. placedSlots holds the bit indices of outputs
        // already bound to a block. For example, a device with 4 slots where only bits 0 and 2 are
        // placed gives slots=4 and placedSlots={0, 2}. Without a device service the list is empty.
        val devices = deviceAdministration?.list().orEmpty().map { device ->
            CompletionDevice(
                name = device.name,
                enabled = device.enabled,
                slots = device.outputCount,
                placedSlots = device.outputs
                    .filterNot { it.unplaced }
                    .map { it.bitIndex }
                    .toSet()
            )
        }
        val jobs = cleanupAdministration?.list().orEmpty()
        // Groups jobs by the 8-character ID prefix used throughout the messages, so prefixes
        // shared by more than one job can be detected.
        val byShort = jobs.groupBy { it.id.toString().take(SHORT_ID_LENGTH) }
        val jobIds = jobs.map { job ->
            val short = job.id.toString().take(SHORT_ID_LENGTH)
            // A job whose prefix is unique completes as those 8 characters. If two job IDs both
            // begin with the same 8 characters, each completes as its full 36-character UUID
            // string, so the suggestion still resolves to exactly one job in resolveCleanupJob.
            if (byShort.getValue(short).size == 1) short else job.id.toString()
        }
        // The permission check is passed as a function reference, so CommandCompletion can drop
        // verbs the executor may not use.
        return CommandCompletion.complete(args, devices, jobIds, target::hasPermission)
    }

    /** The home view: current time plus the device overview. */
    private fun showOverview(target: CommandTarget, state: RuntimeState) {
        // The base command permission gates even the time line. Without it, nothing else in the
        // overview is shown.
        if (!target.hasPermission(COMMAND_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        // The time is formatted with the configured command format. The configured zone's ID is
        // shown beside it.
        val snapshot = state.timeService.snapshot()
        val messages = state.messages
        target.sendMessage(
            messages.render(
                "command.now",
                mapOf(
                    "datetime" to state.timeService.format(snapshot, state.configuration.commandFormat),
                    "timezone" to state.configuration.zoneId.id
                )
            )
        )
        // Holders of only the base permission see the time line and nothing else.
        if (!target.hasPermission(VIEW_PERMISSION)) return
        // Without a device service, the overview quietly ends after the time line instead of
        // reporting that it is unavailable.
        val administration = deviceAdministration ?: return
        val devices = administration.list()
        if (devices.isEmpty()) {
            // Only editors get the clickable empty-list hint. Its suggestion ends with a space so
            // the cursor lands ready for the device name.
            if (target.hasPermission(EDIT_PERMISSION)) {
                sendClickable(target, state, "command.overview.empty", suggest = "/rtime create ")
            } else {
                target.sendMessage(state.messages.render("command.overview.empty-viewer"))
            }
        } else {
            target.sendMessage(
                state.messages.render(
                    "command.overview.header",
                    mapOf("count" to devices.size.toString())
                )
            )
            for (device in devices) {
                // The unplaced-slot note is rendered only when at least one output is unplaced.
                // Otherwise the "extra" placeholder is an empty string, so the item line carries
                // no trailing note.
                val unplaced = device.unplacedOutputs.size
                val extra = if (unplaced > 0) {
                    state.messages.render("command.overview.unplaced", mapOf("count" to unplaced.toString()))
                } else {
                    ""
                }
                target.sendMessage(
                    state.messages.render(
                        "command.overview.item",
                        mapOf(
                            "state" to deviceStateLabel(state, device.enabled),
                            "name" to device.name,
                            "resolution" to device.resolution.label,
                            "count" to device.outputCount.toString(),
                            "extra" to extra
                        )
                    )
                )
            }
        }
        // The pending count comes from the cleanup jobs carried in the runtime state, not from a
        // fresh cleanupAdministration query.
        val pending = state.cleanupJobs.size
        if (pending > 0) {
            target.sendMessage(
                state.messages.render("command.overview.cleanup-hint", mapOf("count" to pending.toString()))
            )
        }
    }

    /** `/rtime <name>`: full details plus a contextual action hint. */
    private fun showDevice(target: CommandTarget, state: RuntimeState, name: String) {
        // Viewing a single device needs the view permission, not the base command permission.
        if (!target.hasPermission(VIEW_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        val administration = deviceAdministration
        // A missing device service is reported to the executor here, unlike the overview, which
        // stays silent in that case.
        if (administration == null) {
            sendUnavailable(target, state)
            return
        }
        // resolve has already sent the not-found or ambiguous message when it returns null, so
        // this only stops.
        val device = resolve(target, state, administration, name) ?: return
        target.sendMessage(state.messages.render("command.device.header", mapOf("name" to device.name)))
        target.sendMessage(
            state.messages.render("command.device.state-line", mapOf("state" to deviceStateLabel(state, device.enabled)))
        )
        target.sendMessage(state.messages.render("command.device.world", mapOf("world" to device.worldName)))
        target.sendMessage(
            state.messages.render(
                "command.device.resolution",
                mapOf("resolution" to device.resolution.label, "count" to device.outputCount.toString())
            )
        )
        target.sendMessage(
            state.messages.render("command.device.outputs", mapOf("count" to device.outputCount.toString()))
        )
        // Lists every output slot in stored order. Unplaced slots become clickable lines that
        // suggest the exact place command for their bit. For example, bit 3 of a device named
        // "hall" suggests "/rtime place hall 3".
        for (output in device.outputs) {
            val placeholders = mapOf(
                "bit" to output.bitIndex.toString(),
                "x" to output.x.toString(),
                "y" to output.y.toString(),
                "z" to output.z.toString(),
                "name" to device.name
            )
            if (output.unplaced) {
                sendClickable(
                    target, state, "command.device.output-unplaced", placeholders,
                    suggest = "/rtime place ${device.name} ${output.bitIndex}"
                )
            } else {
                target.sendMessage(state.messages.render("command.device.output", placeholders))
            }
        }
        // The action hint always comes last, after the slot list.
        sendDeviceHint(target, state, device)
    }

    // Collects one (message key, suggested command, placeholders) triple per permission the
    // executor holds, in the fixed order toggle, place, remove. The toggle suggestion flips the
    // current state: an enabled device suggests "off", a disabled one suggests "on".
    private fun sendDeviceHint(target: CommandTarget, state: RuntimeState, device: RedstoneDevice) {
        val placeholders = mapOf("name" to device.name)
        val actions = buildList {
            if (target.hasPermission(TOGGLE_PERMISSION)) {
                add(Triple("command.device.hint-toggle", "/rtime ${if (device.enabled) "off" else "on"} ${device.name}", placeholders))
            }
            if (target.hasPermission(EDIT_PERMISSION)) {
                add(Triple("command.device.hint-place", "/rtime place ${device.name} ", placeholders))
            }
            if (target.hasPermission(RETIRE_PERMISSION)) {
                add(Triple("command.device.hint-remove", "/rtime remove ${device.name}", placeholders))
            }
        }
        // An executor with none of the three permissions gets a plain viewer line instead of an
        // empty action line.
        if (actions.isEmpty()) {
            target.sendMessage(state.messages.render("command.device.hint-viewer"))
            return
        }
        // Starts from the hint prefix component and appends each action as its own clickable
        // component. A dark gray " · " separator goes before every action except the first, so two
        // actions render as prefix, action, separator, action.
        var line = state.messages.component("command.device.hint")
        actions.forEachIndexed { index, (key, command, values) ->
            if (index > 0) {
                line = line.append(Component.text(" · ", NamedTextColor.DARK_GRAY))
            }
            line = line.append(state.messages.renderComponent(key, values, command))
        }
        target.sendMessage(line)
    }

    /** `/rtime create`: lays out a new device at the given or current position. */
    private fun createDevice(
        target: CommandTarget,
        state: RuntimeState,
        invocation: CommandSyntax.Invocation.Create
    ) {
        // Creation needs the edit permission and the device service; each missing piece gets its
        // own message.
        if (!target.hasPermission(EDIT_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        val administration = deviceAdministration
        if (administration == null) {
            sendUnavailable(target, state)
            return
        }
        val spec = invocation.spec
        val placement = target.placement
        // A placement is required even when explicit coordinates are given, because the new
        // device's world is always taken from the executor's placement.
        if (placement == null) {
            target.sendMessage(state.messages.render("command.create.placement-required"))
            return
        }
        // Explicit coordinates are resolved against the executor's block. If resolution fails, its
        // message has been sent and the `return` inside `let` leaves createDevice. Without
        // explicit coordinates, the executor's own block is the origin.
        val origin = spec.at?.let { resolveCoordinates(target, state, it) ?: return }
            ?: CommandSyntax.Coordinates(placement.x, placement.y, placement.z)
        val worldName = placement.worldName
        // Axis precedence: the facing given in the command, then the executor's own axis, and
        // X_PLUS only when both are missing.
        val axis = spec.facing ?: placement.axis ?: LayoutAxis.X_PLUS
        // Any exception from the layout is reported as an invalid coordinate, showing the origin
        // as "x y z", and nothing is created.
        val outputs = runCatching {
            DeviceLayout.DEFAULT.outputs(spec.resolution, axis, origin.x, origin.y, origin.z)
        }.getOrElse {
            target.sendMessage(
                state.messages.render(
                    "command.create.invalid-coordinate",
                    mapOf("value" to "${origin.x} ${origin.y} ${origin.z}")
                )
            )
            return
        }
        // Display blocks are computed only in DISPLAY mode. Every other mode creates the device
        // without them.
        val demoBlocks = if (spec.mode == CommandSyntax.CreateMode.DISPLAY) {
            DeviceDemo.display(axis, outputs)
        } else {
            emptyList()
        }
        // Manual mode stores every output as not yet placed.
        val effectiveOutputs = if (spec.mode == CommandSyntax.CreateMode.MANUAL) {
            // A copy is made for each output, keeping its computed position but marked as
            // unplaced, so the player binds each slot by hand later.
            outputs.map { it.copy(unplaced = true) }
        } else {
            outputs
        }
        // The cooldown timestamp is recorded before create runs. A create that is then refused
        // still counts as an edit for the cooldown.
        if (!acquireEditSlot(target, state)) return
        val device = runCatching {
            // The final request argument is false only in MANUAL mode. The name, world,
            // resolution, outputs and display blocks come from the values prepared above.
            administration.create(
                DeviceCreateRequest(
                    invocation.name,
                    worldName,
                    spec.resolution,
                    effectiveOutputs,
                    demoBlocks,
                    spec.mode != CommandSyntax.CreateMode.MANUAL
                )
            )
        }.getOrElse { exception ->
            sendEditFailure(target, state, exception)
            return
        }
        // The log line uses the returned device's values, not the request's.
        logger?.info(
            "RealTime clock '${device.name}' (${device.id}) created by ${target.actorName}: " +
                "${device.worldName} ${device.resolution.label} ${device.outputCount} slots + " +
                "${device.demoBlocks.size} display blocks, enabled=${device.enabled}"
        )
        target.sendMessage(
            state.messages.render(
                "command.create.built",
                mapOf(
                    "name" to device.name,
                    "resolution" to device.resolution.label,
                    "count" to device.outputCount.toString(),
                    "display" to device.demoBlocks.size.toString(),
                    "state" to deviceStateLabel(state, device.enabled)
                )
            )
        )
        // For manual devices, the hint names the highest valid bit: a device with 8 outputs shows
        // max 7 and suggests placing slot 0 first.
        if (spec.mode == CommandSyntax.CreateMode.MANUAL) {
            sendClickable(
                target, state, "command.create.manual-hint",
                mapOf("name" to device.name, "max" to (device.outputCount - 1).toString()),
                suggest = "/rtime place ${device.name} 0"
            )
        }
        // Placement and creation still succeed when redstone output is switched off in the
        // configuration; the executor is only warned.
        warnIfRedstoneDisabled(target, state)
    }

    private fun toggleDevice(
        target: CommandTarget,
        state: RuntimeState,
        invocation: CommandSyntax.Invocation.Toggle
    ) {
        // Enabling and disabling share the toggle permission.
        if (!target.hasPermission(TOGGLE_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        val administration = deviceAdministration
        if (administration == null) {
            sendUnavailable(target, state)
            return
        }
        // The device is resolved by name first, so setEnabled always receives a device ID that
        // exists.
        val device = resolve(target, state, administration, invocation.name) ?: return
        // An incomplete device is reported with its unplaced count. Every other exception goes
        // through the generic failure path.
        val updated = runCatching { administration.setEnabled(device.id, invocation.enabled) }
            .getOrElse { exception ->
                if (exception is DeviceIncompleteException) {
                    // The suggestion points at the lowest unplaced bit. For example, with bits 5
                    // and 2 unplaced, it suggests placing 2. When no unplaced output is found in
                    // this snapshot, the line is sent without a click suggestion.
                    val nextSlot = device.outputs.filter { it.unplaced }.minOfOrNull { it.bitIndex }
                    sendClickable(
                        target, state, "command.toggle.incomplete",
                        mapOf("count" to exception.unplaced.toString(), "name" to device.name),
                        suggest = nextSlot?.let { "/rtime place ${device.name} $it" }
                    )
                } else {
                    sendFailure(target, state, exception)
                }
                return
            }
        target.sendMessage(
            state.messages.render(
                if (invocation.enabled) "command.toggle.enabled" else "command.toggle.disabled",
                mapOf("name" to updated.name)
            )
        )
        // Only enabling warns about redstone being off, since disabling produces no output either
        // way.
        if (invocation.enabled) warnIfRedstoneDisabled(target, state)
    }

    /**
     * `/rtime place`: binds one output slot to a position. An enabled clock is
     * disabled first, and an existing display is cleared before the slot moves.
     */
    private fun placeSlot(
        target: CommandTarget,
        state: RuntimeState,
        invocation: CommandSyntax.Invocation.Place
    ) {
        if (!target.hasPermission(EDIT_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        val administration = deviceAdministration
        if (administration == null) {
            sendUnavailable(target, state)
            return
        }
        // The device is resolved before anything else, so the world comparison below uses the
        // stored device's world.
        val device = resolve(target, state, administration, invocation.name) ?: return
        // Target position: explicit coordinates, or the executor's own block.
        val origin = invocation.coordinates?.let { resolveCoordinates(target, state, it) ?: return }
            ?: run {
                val here = target.placement
                if (here == null) {
                    target.sendMessage(state.messages.render("command.create.placement-required"))
                    return
                }
                if (!here.worldName.equals(device.worldName, ignoreCase = true)) {
                    target.sendMessage(
                        state.messages.render(
                            "command.place.world-mismatch",
                            mapOf("world" to device.worldName, "current" to here.worldName)
                        )
                    )
                    return
                }
                CommandSyntax.Coordinates(here.x, here.y, here.z)
            }
        val slot = invocation.slot
        // The slot number is read only after the target position is known.
        if (slot == null) return
        // Captures the slot's current binding before it changes, so placeSlotNow receives both the
        // old and the new output.
        val previous = device.outputs.firstOrNull { it.bitIndex == slot }
        // The cooldown is checked after the position is validated but before any state changes, so
        // a throttled request leaves the device untouched.
        if (!acquireEditSlot(target, state)) return
        val wasEnabled = device.enabled
        // An enabled device is switched off first. If that fails, the failure is reported and the
        // `return` inside onFailure leaves placeSlot before the slot is moved.
        if (wasEnabled) {
            // Take a live clock out of service before moving a slot.
            runCatching { administration.setEnabled(device.id, false) }
                .onFailure { exception ->
                    sendFailure(target, state, exception)
                    return
                }
            target.sendMessage(state.messages.render("command.place.auto-disabled"))
        }
        // hadDisplay is taken from the device as it was before the edit. The display is cleared
        // only when a placement service exists.
        val hadDisplay = device.demoBlocks.isNotEmpty()
        if (hadDisplay) {
            devicePlacement?.clearDisplay(device.id)
        }
        // Move failures go through sendEditFailure with the device name, so a must-disable refusal
        // can name the device.
        val moved = runCatching {
            administration.setOutput(device.id, slot, origin.x, origin.y, origin.z)
        }.getOrElse { exception ->
            sendEditFailure(target, state, exception, device.name)
            return
        }
        // Reads the new binding for the slot from the device returned by setOutput, not from the
        // earlier snapshot.
        val placed = moved.outputs.first { it.bitIndex == slot }
        logger?.info(
            "RealTime clock '${moved.name}' (${moved.id}) slot $slot placed at " +
                "${origin.x},${origin.y},${origin.z} by ${target.actorName}"
        )
        // Applies the move in the world at once. The executor's lectern facing is passed, which is
        // null when there is no placement.
        devicePlacement?.placeSlotNow(
            moved.id,
            placed,
            previous,
            target.placement?.lecternFacing
        )
        // The success line reports the resolved target coordinates. For a relative input, these
        // are the computed absolute values.
        target.sendMessage(
            state.messages.render(
                "command.place.success",
                mapOf(
                    "bit" to slot.toString(),
                    "x" to origin.x.toString(),
                    "y" to origin.y.toString(),
                    "z" to origin.z.toString()
                )
            )
        )
        // The display-cleared note follows the success line, and only when the device had display
        // blocks before the edit.
        if (hadDisplay) {
            target.sendMessage(state.messages.render("command.place.display-cleared"))
        }
        warnIfRedstoneDisabled(target, state)
    }

    /**
     * Retires a device and hands its blocks to the cleanup queue; an enabled
     * clock is disabled first.
     */
    private fun removeDevice(
        target: CommandTarget,
        state: RuntimeState,
        invocation: CommandSyntax.Invocation.Remove
    ) {
        // Retirement needs the retire permission, the device service to resolve and disable the
        // device, and the retirement service; each missing service gets the unavailable message.
        if (!target.hasPermission(RETIRE_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        val administration = deviceAdministration
        if (administration == null) {
            sendUnavailable(target, state)
            return
        }
        val retirement = deviceRetirement
        if (retirement == null) {
            sendUnavailable(target, state)
            return
        }
        val device = resolve(target, state, administration, invocation.name) ?: return
        val wasEnabled = device.enabled
        // An enabled device is disabled before retiring. The automatic disable is logged with the
        // actor. If disabling fails, the failure is reported and the retirement never starts.
        if (wasEnabled) {
            runCatching { administration.setEnabled(device.id, false) }
                .onFailure { exception ->
                    sendFailure(target, state, exception)
                    return
                }
            logger?.info(
                "RealTime clock '${device.name}' (${device.id}) disabled automatically " +
                    "before retirement by ${target.actorName}"
            )
        }
        // retire returns the cleanup job that receives the device's blocks. A device that still
        // counts as enabled, or has vanished, gets its own message; anything else is a generic
        // failure.
        val job = runCatching { retirement.retire(device.id) }
            .getOrElse { exception ->
                when (exception) {
                    is DeviceMustBeDisabledException -> target.sendMessage(
                        state.messages.render("command.remove.must-disable", mapOf("name" to device.name))
                    )
                    is DeviceNotFoundException -> target.sendMessage(
                        state.messages.render("command.remove.not-found", mapOf("name" to device.name))
                    )
                    else -> sendFailure(target, state, exception)
                }
                return
            }
        // wasEnabled selects the success text that mentions the automatic disable. The job is
        // shown by its 8-character prefix, which resolveCleanupJob accepts later.
        target.sendMessage(
            state.messages.render(
                if (wasEnabled) "command.remove.success-auto" else "command.remove.success",
                mapOf("name" to device.name, "job" to shortId(job.id))
            )
        )
    }

    // Status needs the view permission. The version, timezone, locale and redstone flag lines are
    // always shown; the diagnostics lines depend on the diagnostics service being present.
    private fun showStatus(target: CommandTarget, state: RuntimeState) {
        if (!target.hasPermission(VIEW_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        target.sendMessage(state.messages.render("command.info.header"))
        target.sendMessage(state.messages.render("command.info.version", mapOf("version" to pluginVersion)))
        target.sendMessage(
            state.messages.render("command.info.timezone", mapOf("timezone" to state.configuration.zoneId.id))
        )
        target.sendMessage(
            state.messages.render("command.info.locale", mapOf("locale" to state.configuration.locale.toLanguageTag()))
        )
        target.sendMessage(
            state.messages.render("command.info.redstone-enabled", mapOf("enabled" to state.redstoneConfiguration.enabled.toString()))
        )
        val diagnostics = deviceDiagnostics
        // Missing diagnostics add a single unavailable line, but the update and skipped-legacy
        // sections below still run.
        if (diagnostics == null) {
            target.sendMessage(state.messages.render("command.unavailable"))
        } else {
            // A single snapshot feeds every counter line, so they all describe the same moment.
            val snapshot = diagnostics.snapshot()
            target.sendMessage(
                state.messages.render(
                    "command.status.devices",
                    mapOf(
                        "configured" to snapshot.configuredDevices.toString(),
                        "enabled" to snapshot.enabledDevices.toString(),
                        "outputs" to snapshot.configuredOutputs.toString()
                    )
                )
            )
            target.sendMessage(
                state.messages.render(
                    "command.status.checks",
                    mapOf(
                        "checks" to snapshot.outputChecks.toString(),
                        "unloaded" to snapshot.unloadedChunkSkips.toString(),
                        "stale" to snapshot.staleOutputUpdates.toString()
                    )
                )
            )
            target.sendMessage(
                state.messages.render(
                    "command.status.outcomes",
                    mapOf(
                        "changed" to snapshot.powerChanges.toString(),
                        "unchanged" to snapshot.unchangedOutputs.toString(),
                        "invalid" to snapshot.invalidOutputBlocks.toString(),
                        "failures" to snapshot.writeFailures.toString()
                    )
                )
            )
            // The display line appears only once at least one display block has been placed or
            // cleared.
            if (snapshot.demoBlocksPlaced > 0 || snapshot.demoBlocksCleared > 0) {
                target.sendMessage(
                    state.messages.render(
                        "command.status.display",
                        mapOf(
                            "placed" to snapshot.demoBlocksPlaced.toString(),
                            "cleared" to snapshot.demoBlocksCleared.toString()
                        )
                    )
                )
            }
            target.sendMessage(
                state.messages.render(
                    "command.status.analog",
                    mapOf(
                        "lecterns" to snapshot.lecternPlacements.toString(),
                        "books" to snapshot.bookWrites.toString()
                    )
                )
            )
        }
        // the last known update state
        updateAdministration?.let { target.sendMessage(renderUpdateStatus(state, it.status())) }
        // Lists the names of skipped legacy devices joined with "; ", for example "a; b" with
        // count 2, and nothing at all when the list is empty.
        val legacy = skippedLegacyDevices()
        if (legacy.isNotEmpty()) {
            target.sendMessage(
                state.messages.render(
                    "command.status.ignored",
                    mapOf("count" to legacy.size.toString(), "names" to legacy.joinToString("; "))
                )
            )
        }
    }

    private fun runUpdate(
        target: CommandTarget,
        state: RuntimeState,
        action: CommandSyntax.UpdateAction
    ) {
        // Both check and download need the update permission and the update service.
        if (!target.hasPermission(UPDATE_PERMISSION)) {
            sendNoPermission(target, state)
            return
        }
        val administration = updateAdministration
        if (administration == null) {
            sendUnavailable(target, state)
            return
        }
        // The start line is sent at once. The outcome arrives later through the callback and is
        // reported through target.runOnOwner, using the state captured when the command started.
        when (action) {
            CommandSyntax.UpdateAction.CHECK -> {
                target.sendMessage(state.messages.render("command.update.checking"))
                administration.checkNow { outcome -> target.runOnOwner { reportUpdate(target, state, outcome) } }
            }
            CommandSyntax.UpdateAction.DOWNLOAD -> {
                target.sendMessage(state.messages.render("command.update.downloading"))
                administration.download { outcome -> target.runOnOwner { reportUpdate(target, state, outcome) } }
            }
        }
    }

    // reportUpdate renders one outcome from either a check or a download.
    private fun reportUpdate(target: CommandTarget, state: RuntimeState, outcome: UpdateOutcome) {
        // A discovered release gets a clickable download line; everything else is
        // plain text.
        val available = (outcome as? UpdateOutcome.Checked)?.status as? UpdateStatus.Available
        // Only a check that found an available release produces this clickable line, which
        // suggests the download command. Every other outcome takes the plain-text path below.
        if (available != null) {
            sendClickable(
                target, state, "command.update.available",
                mapOf(
                    "version" to available.manifest.version.normalized(),
                    "current" to pluginVersion,
                    "source" to available.manifest.source.configValue
                ),
                suggest = "/rtime update download"
            )
            return
        }
        // Installed reports the version, file and byte count. Refused reports the reason. A
        // Checked outcome reaching this point is rendered as its plain status.
        target.sendMessage(
            when (outcome) {
                is UpdateOutcome.Checked -> renderUpdateStatus(state, outcome.status)
                is UpdateOutcome.Installed -> state.messages.render(
                    "command.update.downloaded",
                    mapOf(
                        "version" to outcome.version.normalized(),
                        "file" to outcome.file.toString(),
                        "bytes" to outcome.bytes.toString()
                    )
                )
                is UpdateOutcome.Refused -> state.messages.render(
                    "command.update.refused",
                    mapOf("reason" to outcome.reason)
                )
            }
        )
    }

    // Shared by the status view and reportUpdate. Here an available release is plain text without
    // the download suggestion.
    private fun renderUpdateStatus(state: RuntimeState, status: UpdateStatus): String =
        when (status) {
            is UpdateStatus.Disabled -> state.messages
                .render("command.update.disabled", mapOf("reason" to status.reason))
            UpdateStatus.Idle -> state.messages.render("command.update.idle")
            UpdateStatus.Checking -> state.messages.render("command.update.checking")
            is UpdateStatus.UpToDate -> state.messages
                .render("command.update.latest", mapOf("version" to status.current.normalized()))
            is UpdateStatus.Available -> state.messages.render(
                "command.update.available",
                mapOf(
                    "version" to status.manifest.version.normalized(),
                    "current" to pluginVersion,
                    "source" to status.manifest.source.configValue
                )
            )
            is UpdateStatus.Downloaded -> state.messages.render(
                "command.update.pending",
                mapOf("version" to status.manifest.version.normalized(), "file" to status.file.toString())
            )
            is UpdateStatus.Failed -> state.messages
                .render("command.update.failed", mapOf("reason" to status.reason))
        }

    // Service availability is checked before any permission. Listing then needs view, while retry
    // and dismiss need retire.
    private fun showCleanup(target: CommandTarget, state: RuntimeState, action: CommandSyntax.CleanupAction) {
        val administration = cleanupAdministration
        if (administration == null) {
            sendUnavailable(target, state)
            return
        }
        when (action) {
            CommandSyntax.CleanupAction.List -> {
                if (!target.hasPermission(VIEW_PERMISSION)) {
                    sendNoPermission(target, state)
                    return
                }
                val jobs = administration.list()
                if (jobs.isEmpty()) {
                    target.sendMessage(state.messages.render("command.cleanup.empty"))
                } else {
                    target.sendMessage(
                        state.messages.render("command.cleanup.header", mapOf("count" to jobs.size.toString()))
                    )
                    for (job in jobs) {
                        // Counts pending and needs-attention entries across both the output slots
                        // and the display blocks. For example, 2 pending slots and 1 pending
                        // display block show pending 3.
                        val pendingOutputs = job.outputs.count { it.status == DeviceCleanupStatus.PENDING }
                        val pendingDisplay = job.display.count { it.status == DeviceCleanupStatus.PENDING }
                        val attentionOutputs = job.outputs.count { it.status == DeviceCleanupStatus.NEEDS_ATTENTION }
                        val attentionDisplay = job.display.count { it.status == DeviceCleanupStatus.NEEDS_ATTENTION }
                        // Each job row suggests the dismiss command with the job's short ID.
                        sendClickable(
                            target,
                            state,
                            "command.cleanup.item",
                            mapOf(
                                "name" to job.deviceName,
                                "id" to shortId(job.id),
                                "world" to job.worldName,
                                "pending" to (pendingOutputs + pendingDisplay).toString(),
                                "attention" to (attentionOutputs + attentionDisplay).toString()
                            ),
                            suggest = "/rtime cleanup dismiss ${shortId(job.id)}"
                        )
                    }
                }
            }
            is CommandSyntax.CleanupAction.Retry -> {
                if (!target.hasPermission(RETIRE_PERMISSION)) {
                    sendNoPermission(target, state)
                    return
                }
                // The typed reference is turned into exactly one full job ID before retry.
                // resolveCleanupJob has already reported failures when it returns null.
                val resolved = resolveCleanupJob(target, state, administration, action.reference) ?: return
                // Retry confirms with the short ID of the job that retry returns.
                val job = runCatching { administration.retry(resolved) }
                    .getOrElse { exception ->
                        sendCleanupFailure(target, state, action.reference, exception)
                        return
                    }
                target.sendMessage(
                    state.messages.render("command.cleanup.retry-success", mapOf("id" to shortId(job.id)))
                )
            }
            is CommandSyntax.CleanupAction.Dismiss -> {
                if (!target.hasPermission(RETIRE_PERMISSION)) {
                    sendNoPermission(target, state)
                    return
                }
                val resolved = resolveCleanupJob(target, state, administration, action.reference) ?: return
                // Dismiss is refused while the job still has pending outputs. Other failures are
                // split into not-found and generic error by sendCleanupFailure.
                val job = runCatching { administration.dismiss(resolved) }
                    .getOrElse { exception ->
                        when (exception) {
                            is DeviceCleanupJobHasPendingOutputsException -> target.sendMessage(
                                state.messages.render("command.cleanup.dismiss-has-pending", mapOf("id" to action.reference))
                            )
                            else -> sendCleanupFailure(target, state, action.reference, exception)
                        }
                        return
                    }
                // The log records how many slots and display blocks were still marked as needing
                // attention when the job was dismissed, meaning they stay in the world as they
                // are.
                logger?.info(
                    "RealTime cleanup job ${job.id} of clock '${job.deviceName}' dismissed by " +
                        "${target.actorName}: " +
                        "${job.outputs.count { it.status == DeviceCleanupStatus.NEEDS_ATTENTION }} slot(s) and " +
                        "${job.display.count { it.status == DeviceCleanupStatus.NEEDS_ATTENTION }} display " +
                        "block(s) left as they are"
                )
                target.sendMessage(
                    state.messages.render(
                        "command.cleanup.dismiss-success",
                        mapOf("id" to shortId(job.id), "name" to job.deviceName)
                    )
                )
            }
        }
    }

    private fun sendCleanupFailure(
        target: CommandTarget,
        state: RuntimeState,
        reference: String,
        exception: Throwable
    ) {
        // Both keys receive the same placeholders, the reference as typed and the exception
        // message, so each catalog text can pick the one it uses.
        val key = if (exception is DeviceCleanupJobNotFoundException) {
            "command.cleanup.not-found"
        } else {
            "command.cleanup.error"
        }
        target.sendMessage(
            state.messages.render(key, mapOf("id" to reference, "reason" to (exception.message ?: "unknown error")))
        )
    }


    // The help list shows only the entries whose permission the executor holds, between a fixed
    // header and footer.
    private fun showHelp(target: CommandTarget, state: RuntimeState) {
        target.sendMessage(state.messages.render("command.help.header"))
        for (entry in HELP_ENTRIES) {
            if (!target.hasPermission(entry.permission)) continue
            target.sendMessage(renderHelpLine(state, entry))
        }
        target.sendMessage(state.messages.render("command.help.footer"))
    }

    // An unknown verb, including "time" and "device", which are not in the lookup, falls back to
    // the full filtered help list rather than an error.
    private fun showHelpVerb(target: CommandTarget, state: RuntimeState, verb: String) {
        val entry = HELP_BY_VERB[verb]
        if (entry == null) {
            showHelp(target, state)
            return
        }
        // A known verb the executor may not use is refused instead of shown.
        if (!target.hasPermission(entry.permission)) {
            sendNoPermission(target, state)
            return
        }
        target.sendMessage(state.messages.render("command.help.header"))
        target.sendMessage(renderHelpLine(state, entry))
        // Optional detail line for the verb, shown only when the catalog has one.
        state.messages.optional("${entry.key}-note")?.let(target::sendMessage)
        // The footer comes after the optional note, so the note sits inside the header and footer
        // frame.
        target.sendMessage(state.messages.render("command.help.footer"))
    }

    // The syntax text is rendered first and inserted as the entry's "usage" placeholder.
    private fun renderHelpLine(
        state: RuntimeState,
        entry: HelpEntry
    ): String = state.messages.render(entry.key, mapOf("usage" to state.messages.render(entry.syntaxKey)))

    // The suggestion is passed straight to renderComponent. Callers pass null when a line has
    // nothing to suggest.
    private fun sendClickable(
        target: CommandTarget,
        state: RuntimeState,
        key: String,
        placeholders: Map<String, String> = emptyMap(),
        suggest: String? = null
    ) {
        // Sends a component rather than a string, so the suggestion can be attached as click
        // behavior.
        target.sendMessage(state.messages.renderComponent(key, placeholders, suggest))
    }

    /**
     * Reloads configuration (requires `realtime.admin`). A failure is reported
     * with the previous state's messages.
     */
    private fun reloadConfiguration(target: CommandTarget, previousState: RuntimeState) {
        // The admin check and its refusal use the previous state's messages, since nothing has
        // been reloaded yet.
        if (!target.hasPermission(ADMIN_PERMISSION)) {
            sendNoPermission(target, previousState)
            return
        }
        // On success the confirmation is rendered with the freshly loaded catalog. On failure the
        // previous catalog reports the exception message, or "unknown error" when there is none.
        reload().fold(
            onSuccess = { reloaded -> target.sendMessage(reloaded.messages.render("command.reload.success")) },
            onFailure = { exception ->
                target.sendMessage(
                    previousState.messages.render(
                        "command.reload.failure",
                        mapOf("reason" to (exception.message ?: "unknown error"))
                    )
                )
            }
        )
    }

    // Turns absolute and relative coordinate input into block coordinates, anchored on the
    // executor's placement.
    private fun resolveCoordinates(
        target: CommandTarget,
        state: RuntimeState,
        input: CommandSyntax.CoordinateInput
    ): CommandSyntax.Coordinates? {
        val anchor = target.placement
        // Relative input without a placement is refused. When needsSender is false, each missing
        // anchor axis falls back to 0.
        if (input.needsSender && anchor == null) {
            target.sendMessage(state.messages.render("command.coordinates.relative-requires-player"))
            return null
        }
        // Each axis is resolved on its own, so absolute and relative values can be mixed, for
        // example an absolute x with a relative y.
        return CommandSyntax.Coordinates(
            resolveAxis(input.x, anchor?.x ?: 0),
            resolveAxis(input.y, anchor?.y ?: 0),
            resolveAxis(input.z, anchor?.z ?: 0)
        )
    }

    // Absolute values pass through unchanged. Relative ones add the offset to the anchor: base 64
    // with offset -2 gives 62.
    private fun resolveAxis(axis: CommandSyntax.Axis, base: Int): Int = when (axis) {
        is CommandSyntax.Axis.Absolute -> axis.value
        is CommandSyntax.Axis.Relative -> base + axis.offset
    }

    /**
     * Resolves a cleanup reference against the live job set: it must match
     * exactly one job by ID prefix. Missing and ambiguous references are
     * reported and resolve to null.
     */
    private fun resolveCleanupJob(
        target: CommandTarget,
        state: RuntimeState,
        administration: DeviceCleanupAdministration,
        reference: String
    ): UUID? {
        // Both the reference and every job ID go through the same normalization before the prefix
        // comparison. A typed short ID and a full UUID therefore match the same way.
        val wanted = CommandSyntax.normalizeCleanupReference(reference)
        // Matches against a fresh list from the service, not the job list in the runtime state.
        val matches = administration.list().filter { job ->
            CommandSyntax.normalizeCleanupReference(job.id.toString()).startsWith(wanted)
        }
        // Exactly one match yields its full UUID. No match and several matches are reported and
        // yield null; the ambiguous message includes the match count.
        return when (matches.size) {
            0 -> {
                target.sendMessage(state.messages.render("command.cleanup.not-found", mapOf("id" to reference)))
                null
            }
            1 -> matches.single().id
            else -> {
                target.sendMessage(
                    state.messages.render(
                        "command.cleanup.ambiguous",
                        mapOf("reference" to reference, "count" to matches.size.toString())
                    )
                )
                null
            }
        }
    }

    // Shows the first 8 characters of the UUID string, the same prefix that complete and
    // resolveCleanupJob work with.
    private fun shortId(id: UUID): String = id.toString().take(SHORT_ID_LENGTH)

    /** Whether the invocation can write device data (creation, toggle, placement, retirement, cleanup). */
    private fun writesDevices(invocation: CommandSyntax.Invocation): Boolean = when (invocation) {
        is CommandSyntax.Invocation.Create -> true
        is CommandSyntax.Invocation.Toggle -> true
        is CommandSyntax.Invocation.Place -> true
        is CommandSyntax.Invocation.Remove -> true
        is CommandSyntax.Invocation.Cleanup -> invocation.action !is CommandSyntax.CleanupAction.List
        else -> false
    }

    // When the invalid invocation names a usage key, the rendered usage is added as the "usage"
    // placeholder. Map `+` replaces any "usage" value the invocation already carried.
    private fun renderInvalid(state: RuntimeState, invocation: CommandSyntax.Invocation.Invalid): String {
        val usageKey = invocation.usageKey
        val placeholders = if (usageKey != null) {
            invocation.placeholders + ("usage" to state.messages.render(usageKey))
        } else {
            invocation.placeholders
        }
        return state.messages.render(invocation.key, placeholders)
    }

    /**
     * Resolves the device name case-insensitively; zero or multiple matches are
     * reported explicitly and never act on an arbitrary device.
     */
    private fun resolve(
        target: CommandTarget,
        state: RuntimeState,
        administration: DeviceAdministration,
        name: String
    ): RedstoneDevice? {
        // Names are compared without regard to case, so "Clock" and "clock" both match either
        // spelling. Two such devices make the lookup ambiguous with count 2, rather than picking
        // one.
        val matches = administration.list().filter { it.name.equals(name, ignoreCase = true) }
        if (matches.size == 1) return matches.single()
        // Both outcomes receive the name and the match count, so either message can use them.
        val key = if (matches.isEmpty()) "command.not-found" else "command.ambiguous"
        target.sendMessage(state.messages.render(key, mapOf("name" to name, "count" to matches.size.toString())))
        if (matches.isEmpty()) {
            // An unknown word may be a mistyped verb; offer that verb's usage.
            val suggestion = CommandSyntax.suggestVerbFor(name)
            val usageKey = suggestion?.let(CommandSyntax.SYNTAX_KEYS::get)
            if (usageKey != null) {
                sendClickable(
                    target, state, "command.not-found-hint",
                    mapOf("usage" to state.messages.render(usageKey)),
                    suggest = "/rtime $suggestion "
                )
            }
        }
        return null
    }

    /**
     * Device-edit cooldown. Returns false (and tells the actor how long to wait)
     * while inside the cooldown; console (no actor id) is never throttled.
     */
    private fun acquireEditSlot(target: CommandTarget, state: RuntimeState): Boolean {
        // Targets without an actor ID are never throttled, and a cooldown of zero or less switches
        // throttling off.
        val actor = target.actorId ?: return true
        val cooldown = state.redstoneConfiguration.limits.editCooldownSeconds
        if (cooldown <= 0) return true
        val now = nowMillis()
        val previous = lastEditAt[actor]
        if (previous != null) {
            // Remaining time in milliseconds is rounded up to whole seconds. With a 5-second
            // cooldown and the last edit 2500 ms ago, remaining is 2500 and the message says 3
            // seconds; at 4001 ms ago it says 1.
            val remaining = cooldown * 1_000L - (now - previous)
            if (remaining > 0) {
                target.sendMessage(
                    state.messages.render("command.retry", mapOf("seconds" to ((remaining + 999) / 1_000).toString()))
                )
                return false
            }
        }
        // The timestamp is stored only when the edit is allowed, so a refused attempt does not
        // extend the wait.
        lastEditAt[actor] = now
        return true
    }

    // Maps the known create and place exceptions to their own messages with the values each
    // exception carries. The optional name is used only by the must-disable message, which renders
    // without placeholders when no name was given.
    private fun sendEditFailure(target: CommandTarget, state: RuntimeState, exception: Throwable, name: String? = null) {
        val messages = state.messages
        target.sendMessage(
            when (exception) {
                is DeviceNameTakenException -> messages.render("command.create.duplicate-name", mapOf("name" to exception.name))
                is DeviceLimitReachedException -> messages.render("command.create.limit", mapOf("limit" to exception.limit.toString()))
                is DeviceAreaNotAllowedException -> messages.render(
                    "command.create.area",
                    mapOf("world" to exception.worldName, "x" to exception.x.toString(), "z" to exception.z.toString())
                )
                is DeviceOutputConflictException -> messages.render(
                    "command.create.conflict",
                    mapOf("x" to exception.x.toString(), "y" to exception.y.toString(), "z" to exception.z.toString())
                )
                is DeviceOutputIndexException -> messages.render(
                    "command.place.index",
                    mapOf("bit" to exception.bitIndex.toString(), "max" to exception.maxIndex.toString())
                )
                is DeviceMustBeDisabledException -> messages.render(
                    "command.place.must-disable",
                    if (name != null) mapOf("name" to name) else emptyMap()
                )
                is DeviceNotFoundException -> messages.render("command.not-found", mapOf("name" to (exception.message ?: "")))
                else -> messages.render("command.error", mapOf("reason" to (exception.message ?: "unknown error")))
            }
        )
    }

    // The generic path for toggle, auto-disable and retirement errors. Only not-found gets its own
    // message; everything else shows the exception message, or "unknown error" when there is none.
    private fun sendFailure(target: CommandTarget, state: RuntimeState, exception: Throwable) {
        when (exception) {
            is DeviceNotFoundException -> target.sendMessage(
                state.messages.render("command.not-found", mapOf("name" to (exception.message ?: "")))
            )
            else -> target.sendMessage(
                state.messages.render("command.error", mapOf("reason" to (exception.message ?: "unknown error")))
            )
        }
    }

    // The enabled and disabled labels come from the catalog, so they follow the configured locale.
    private fun deviceStateLabel(state: RuntimeState, enabled: Boolean): String = state.messages.render(
        if (enabled) "command.device.state-enabled" else "command.device.state-disabled"
    )

    // Reads the redstone flag from the state captured at invocation.
    private fun warnIfRedstoneDisabled(target: CommandTarget, state: RuntimeState) {
        if (!state.redstoneConfiguration.enabled) {
            target.sendMessage(state.messages.render("command.warn.redstone-disabled"))
        }
    }

    private fun sendNoPermission(target: CommandTarget, state: RuntimeState) {
        target.sendMessage(state.messages.render("command.no-permission"))
    }

    private fun sendUnavailable(target: CommandTarget, state: RuntimeState) {
        target.sendMessage(state.messages.render("command.unavailable"))
    }

    /** One help-list line; `permission` gates whether the line is shown. */
    private data class HelpEntry(
        val key: String,
        val syntaxKey: String,
        val permission: String
    )

    // The permission strings are public constants, while the help tables stay private to this
    // handler.
    companion object {
        const val COMMAND_PERMISSION = "realtime.command"
        const val VIEW_PERMISSION = "realtime.device.view"
        const val TOGGLE_PERMISSION = "realtime.device.toggle"
        const val EDIT_PERMISSION = "realtime.device.edit"
        const val RETIRE_PERMISSION = "realtime.device.retire"
        const val ADMIN_PERMISSION = "realtime.admin"
        const val UPDATE_PERMISSION = "realtime.update"

        /** Prefix length shown for job IDs. */
        const val SHORT_ID_LENGTH = 8

        /**
         * Every verb's help line with the permission it requires. The help view
         * and `help <verb>` both read this list.
         */
        private val HELP_ENTRIES = listOf(
            HelpEntry("command.help.time", "command.syntax.time", COMMAND_PERMISSION),
            HelpEntry("command.help.device", "command.syntax.device", VIEW_PERMISSION),
            HelpEntry("command.help.create", CommandSyntax.SYNTAX_KEYS.getValue("create"), EDIT_PERMISSION),
            HelpEntry("command.help.toggle", CommandSyntax.SYNTAX_KEYS.getValue("on"), TOGGLE_PERMISSION),
            HelpEntry("command.help.place", CommandSyntax.SYNTAX_KEYS.getValue("place"), EDIT_PERMISSION),
            HelpEntry("command.help.remove", CommandSyntax.SYNTAX_KEYS.getValue("remove"), RETIRE_PERMISSION),
            HelpEntry("command.help.status", CommandSyntax.SYNTAX_KEYS.getValue("status"), VIEW_PERMISSION),
            HelpEntry("command.help.cleanup", CommandSyntax.SYNTAX_KEYS.getValue("cleanup"), VIEW_PERMISSION),
            HelpEntry("command.help.update", CommandSyntax.SYNTAX_KEYS.getValue("update"), UPDATE_PERMISSION),
            HelpEntry("command.help.reload", CommandSyntax.SYNTAX_KEYS.getValue("reload"), ADMIN_PERMISSION)
        )

        /** `help <verb>` lookup: `off`, like `on`, shows the toggle entry. */
        private val HELP_BY_VERB: Map<String, HelpEntry> = HELP_ENTRIES
            .filterNot { it.key == "command.help.time" || it.key == "command.help.device" }
            .flatMap { entry ->
                if (entry.key == "command.help.toggle") {
                    // Toggle is the only entry reachable through two verbs, so both "help on" and
                    // "help off" show it.
                    listOf("on" to entry, "off" to entry)
                } else {
                    // Every other verb is the last segment of its help key: "command.help.cleanup"
                    // becomes "cleanup".
                    listOf(entry.key.substringAfterLast('.') to entry)
                }
            }
            .toMap()
    }
}
