/*
 * Boots the RealTime Paper plugin: onEnable copies bundled YAML defaults, loads them into one
 * immutable RuntimeState kept in a volatile field, and then wires the redstone, cleanup,
 * retirement and administration services, the update service and the rtime command around that
 * state. Each service reads the state through a provider lambda. The services that swap in a new
 * state are also given runtimeStateLock, the same monitor that reloadRuntimeState holds. Bukkit
 * command callbacks are wrapped in BukkitCommandTarget and passed to RealTimeCommandHandler.
 * onDisable stops the update service, drops the references and cancels scheduled work before it
 * clears the state.
 */
package cn.dalrenia.realtime.paper

import cn.dalrenia.realtime.core.device.LayoutAxis
import cn.dalrenia.realtime.core.time.ClockRealTimeService
import cn.dalrenia.realtime.paper.command.BlockPos
import cn.dalrenia.realtime.paper.command.CommandTarget
import cn.dalrenia.realtime.paper.command.PlayerPlacement
import cn.dalrenia.realtime.paper.command.RealTimeCommandHandler
import cn.dalrenia.realtime.paper.command.RuntimeState
import cn.dalrenia.realtime.paper.command.placementAnchor
import cn.dalrenia.realtime.paper.config.RealTimeConfigurationLoader
import cn.dalrenia.realtime.paper.device.DeviceAdministrationService
import cn.dalrenia.realtime.paper.device.DeviceCleanupAdministrationService
import cn.dalrenia.realtime.paper.device.DeviceCleanupManager
import cn.dalrenia.realtime.paper.device.DeviceRetirementService
import cn.dalrenia.realtime.paper.device.DeviceStoreSnapshot
import cn.dalrenia.realtime.paper.device.RedstoneConfigurationLoader
import cn.dalrenia.realtime.paper.device.RedstoneDeviceManager
import cn.dalrenia.realtime.paper.device.YamlDeviceRepository
import cn.dalrenia.realtime.paper.message.MessageCatalog
import cn.dalrenia.realtime.paper.placeholder.PlaceholderApiBridge
import cn.dalrenia.realtime.paper.scheduler.PaperFoliaScheduler
import cn.dalrenia.realtime.paper.update.GitHubUpdateSource
import cn.dalrenia.realtime.paper.update.HangarUpdateSource
import cn.dalrenia.realtime.paper.update.ModrinthUpdateSource
import cn.dalrenia.realtime.paper.update.PaperUpdateScheduler
import cn.dalrenia.realtime.paper.update.UpdateConfiguration
import cn.dalrenia.realtime.paper.update.UpdateConfigurationLoader
import cn.dalrenia.realtime.paper.update.UpdateHttp
import cn.dalrenia.realtime.paper.update.UpdateInstaller
import cn.dalrenia.realtime.paper.update.UpdateManifestSource
import cn.dalrenia.realtime.paper.update.UpdateNotifier
import cn.dalrenia.realtime.paper.update.UpdateService
import cn.dalrenia.realtime.paper.update.UpdateSourcePreference
import cn.dalrenia.realtime.paper.update.UpdateStateStore
import cn.dalrenia.realtime.paper.update.UpdateStatus

import net.kyori.adventure.text.Component

import org.bukkit.block.BlockFace
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.TabExecutor
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

import java.io.File
import java.nio.file.Path
import java.time.Clock
import java.util.UUID

/**
 * The plugin entry point is also the executor and tab completer for rtime, so Bukkit sends both
 * command callbacks back into this object.
 */
class RealTimePlugin : JavaPlugin(), TabExecutor {
    private val configurationLoader = RealTimeConfigurationLoader()
    private val redstoneConfigurationLoader = RedstoneConfigurationLoader()
    private val updateConfigurationLoader = UpdateConfigurationLoader()
    /**
     * Monitor shared by reloadRuntimeState and every service built with stateLock; holding it
     * keeps a read-then-replace of runtimeState from interleaving with a reload.
     */
    private val runtimeStateLock = Any()

    /**
     * Volatile so that scheduler threads calling the provider lambdas see the latest assignment.
     * It is null before the first successful load and after onDisable, and the requireNotNull
     * calls in those lambdas throw while it is null.
     */
    @Volatile private var runtimeState: RuntimeState? = null
    /**
     * Assigned near the end of onEnable, after the runtime state and every service exist; an early
     * return for a configuration error leaves it unset.
     */
    private lateinit var commandHandler: RealTimeCommandHandler
    private lateinit var deviceRepository: YamlDeviceRepository
    private var deviceAdministration: DeviceAdministrationService? = null
    private var deviceRetirementService: DeviceRetirementService? = null
    private var deviceCleanupManager: DeviceCleanupManager? = null
    private var cleanupAdministration: DeviceCleanupAdministrationService? = null
    private var schedulerAdapter: PaperFoliaScheduler? = null
    private var redstoneDeviceManager: RedstoneDeviceManager? = null
    /** Registered PlaceholderAPI expansion, or null when none is registered. */
    private var placeholderExpansion: Any? = null
    private var updateService: UpdateService? = null
    private var updateNotifier: UpdateNotifier? = null
    private var updateHttp: UpdateHttp? = null
    /**
     * The allowed host set and insecure-HTTP flag that updateHttp was built with; httpFor compares
     * a new configuration against this pair to decide whether the cached client can be reused.
     */
    private var updateHttpKey: Pair<Set<String>, Boolean>? = null

    /** Loads configuration, starts the device managers and update service, and registers the command. */
    override fun onEnable() {
        // Writes config.yml only when it is absent; the other bundled files follow the same
        // keep-existing rule through ensureBundledResource.
        saveDefaultConfig()
        ensureBundledResource("messages.yml")
        ensureBundledResource("modules/command.yml")
        ensureBundledResource("modules/redstone.yml")
        ensureBundledResource("modules/updates.yml")
        ensureBundledResource("data/devices.yml")
        // Must exist before createRuntimeState, which reads the device store through this
        // repository.
        deviceRepository = YamlDeviceRepository(dataFolder)
        runtimeState =
            try {
                createRuntimeState()
            } catch (exception: Exception) {
                logger.severe("RealTime configuration error: ${exception.message}")
                server.pluginManager.disablePlugin(this)
                return
            }
        // Built from both the global and the region scheduler; the managers below take it through
        // requireNotNull, so it has to be assigned first.
        schedulerAdapter = PaperFoliaScheduler(this, server.globalRegionScheduler, server.regionScheduler)
        // Confirm at startup that the adapter can run work on the global region.
        schedulerAdapter?.runGlobal { logger.info("RealTime global scheduler adapter ready.") }
        logModuleState(requireNotNull(runtimeState))
        // The manager reads state lazily through its provider, so a reload reaches it without
        // rebuilding it. It gets no lock or replaceState because it never installs a new state.
        redstoneDeviceManager =
            RedstoneDeviceManager(
                server = server,
                scheduler = requireNotNull(schedulerAdapter),
                stateProvider = { requireNotNull(runtimeState) },
                logger = logger,
            ).also { it.start(this) }
        // The cleanup manager can install a new RuntimeState and persist the whole store by
        // itself, so it receives the shared lock, the repository save and replaceState.
        deviceCleanupManager =
            DeviceCleanupManager(
                server = server,
                scheduler = requireNotNull(schedulerAdapter),
                stateLock = runtimeStateLock,
                stateProvider = { requireNotNull(runtimeState) },
                persistStore = deviceRepository::save,
                replaceState = { runtimeState = it },
                logger = logger,
            ).also { it.start(this) }
        // After it changes state, the service asks the cleanup manager to refresh; once onDisable
        // has nulled deviceCleanupManager, the ?. call does nothing.
        deviceRetirementService =
            DeviceRetirementService(
                stateLock = runtimeStateLock,
                stateProvider = { requireNotNull(runtimeState) },
                persistStore = deviceRepository::save,
                replaceState = { runtimeState = it },
                requestCleanup = { deviceCleanupManager?.requestRefresh() },
            )
        // Wired the same way as retirement: it takes the shared lock, persists through the
        // repository, replaces the state, and then requests a cleanup refresh.
        cleanupAdministration =
            DeviceCleanupAdministrationService(
                stateLock = runtimeStateLock,
                stateProvider = { requireNotNull(runtimeState) },
                persistStore = deviceRepository::save,
                replaceState = { runtimeState = it },
                requestCleanup = { deviceCleanupManager?.requestRefresh() },
            )
        deviceAdministration =
            DeviceAdministrationService(
                stateLock = runtimeStateLock,
                stateProvider = { requireNotNull(runtimeState) },
                persistDevices = { devices ->
                    val current = requireNotNull(runtimeState)
                    deviceRepository.save(DeviceStoreSnapshot(devices, current.cleanupJobs))
                },
                replaceState = { runtimeState = it },
                requestRefresh = { redstoneDeviceManager?.requestRefresh() },
            )
        // Needs a non-null runtimeState, because the installer's HTTP client is built from its
        // update configuration at each download.
        updateService = createUpdateService()
        // reload is passed as a function reference, so a command can trigger reloadRuntimeState
        // and report its Result. The redstone manager provides both device diagnostics and device
        // placement.
        val handler =
            RealTimeCommandHandler(
                pluginVersion = description.version,
                currentState = { requireNotNull(runtimeState) },
                reload = ::reloadRuntimeState,
                deviceAdministration = requireNotNull(deviceAdministration),
                deviceDiagnostics = redstoneDeviceManager,
                devicePlacement = redstoneDeviceManager,
                cleanupAdministration = cleanupAdministration,
                deviceRetirement = deviceRetirementService,
                updateAdministration = updateService,
                skippedLegacyDevices = { deviceRepository.skippedLegacyEntries },
                logger = logger,
            )
        commandHandler = handler
        // Without an rtime entry the plugin disables itself even though the services already
        // exist; Bukkit then runs onDisable, which tears them down.
        val rtimeCommand =
            getCommand("rtime") ?: run {
                logger.severe("Command 'rtime' is missing from plugin.yml")
                server.pluginManager.disablePlugin(this)
                return
            }
        rtimeCommand.setExecutor(this)
        rtimeCommand.setTabCompleter(this)
        // Start update checking after the command is live.
        updateService?.start()
        // The notifier is set by createUpdateService and is registered as a Bukkit listener only
        // when that reference is non-null.
        updateNotifier?.let { server.pluginManager.registerEvents(it, this) }
        // PlaceholderAPI is an optional soft dependency; register the expansion only when it is enabled.
        if (server.pluginManager.isPluginEnabled("PlaceholderAPI")) {
            // A null result is treated as a failed registration and logged as a warning. Otherwise
            // the handle is kept for onDisable to unregister.
            placeholderExpansion =
                PlaceholderApiBridge.register(
                    pluginVersion = description.version,
                    stateProvider = { requireNotNull(runtimeState) },
                    updateStatus = { updateService?.status() ?: UpdateStatus.Idle },
                )
            if (placeholderExpansion == null) {
                logger.warning("PlaceholderAPI is present, but the RealTime expansion could not be registered.")
            } else {
                logger.info("PlaceholderAPI expansion registered: %realtime_time%, %realtime_update_available%.")
            }
        }

        // Read after every service is up, so these log lines describe the state that is live once
        // enabling finishes.
        val configuration = requireNotNull(runtimeState).configuration
        // messages.yml entries from older layouts were kept but no longer match their templates.
        // Surface the affected keys so the operator knows to copy the new wording across from the
        // bundled messages.yml.
        if (configuration.migratedMessages.isNotEmpty()) {
            logger.info(
                "RealTime migrated ${configuration.migratedMessages.size} message key(s) to the 0.10.0 shape " +
                    "(the entries in messages.yml were kept, but those templates no longer match the code): " +
                    "${configuration.migratedMessages.joinToString()}. " +
                    "Replace messages.yml with the bundled one to get the new wording.",
            )
        }
        // Reports the zone ID and the BCP 47 language tag that the time service was built with.
        logger.info(
            "RealTime ${description.version} enabled " +
                "(timezone=${configuration.zoneId.id}, locale=${configuration.locale.toLanguageTag()}).",
        )
    }

    /** Stops the services and clears plugin state. */
    override fun onDisable() {
        // Stop the update service first.
        updateService?.stop()
        // Clearing the cached client and its key makes httpFor build a new UpdateHttp on the next
        // enable instead of reusing one from this run.
        updateService = null
        updateNotifier = null
        updateHttp = null
        updateHttpKey = null
        // Unregister the PlaceholderAPI expansion.
        placeholderExpansion?.let { PlaceholderApiBridge.unregister(it) }
        placeholderExpansion = null
        deviceAdministration = null
        deviceRetirementService = null
        deviceCleanupManager = null
        cleanupAdministration = null
        redstoneDeviceManager = null
        // Cancel scheduled work before clearing runtime state.
        schedulerAdapter?.cancelAll()
        schedulerAdapter = null
        runtimeState = null
        logger.info("RealTime disabled.")
    }

    /** Adapts Bukkit's CommandSender to the platform context used by the shared executor. */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean =
        commandHandler.execute(BukkitCommandTarget(sender), args)

    /** Delegates tab completion to the shared command handler. */
    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<String>,
    ): List<String> = commandHandler.complete(BukkitCommandTarget(sender), args)

    /** Builds the update service together with its join notifier. */
    private fun createUpdateService(): UpdateService {
        // The status lambda reads updateService lazily because the service is not assigned yet
        // while this runs; until it is assigned, the lambda reports Idle. The state lambda passes
        // runtimeState through, including null.
        val notifier = UpdateNotifier({ updateService?.status() ?: UpdateStatus.Idle }, description.version) { runtimeState }
        updateNotifier = notifier
        // Once a restart is scheduled, the notifier is reset through the callback so that later
        // joins are handled from a fresh notifier state.
        return UpdateService(
            configurationProvider = { requireNotNull(runtimeState).updateConfiguration },
            currentVersion = description.version,
            sourceFactory = ::updateSources,
            // The client is looked up per download, so a reload's host policy reaches the installer too.
            downloader = { manifest, folder, maxBytes ->
                UpdateInstaller(httpFor(requireNotNull(runtimeState).updateConfiguration), logger).install(manifest, folder, maxBytes)
            },
            updateFolderProvider = ::updateFolderPath,
            stateStore = UpdateStateStore(dataFolder) { logger.warning("RealTime update state: $it") },
            scheduler = PaperUpdateScheduler(this, server.asyncScheduler),
            logger = logger,
            onRestartScheduled = { notifier.reset() },
        )
    }

    /** Creates network sources over the single safety-checking client. */
    private fun updateSources(configuration: UpdateConfiguration): List<UpdateManifestSource> {
        // All sources share one client from httpFor, so each source uses the same host policy. An
        // apiBaseOverride replaces the base URL of every source alike.
        val http = httpFor(configuration)
        val hangar = HangarUpdateSource(http, apiBase = configuration.apiBaseOverride ?: "https://hangar.papermc.io")
        val github = GitHubUpdateSource(http, apiBase = configuration.apiBaseOverride ?: "https://api.github.com")
        val modrinth = ModrinthUpdateSource(http, apiBase = configuration.apiBaseOverride ?: "https://api.modrinth.com")
        // AUTO yields Hangar followed by GitHub, and Modrinth appears only when it is chosen
        // explicitly; the when covers every enum value, so adding one will not compile until it is
        // mapped here.
        return when (configuration.source) {
            UpdateSourcePreference.AUTO -> listOf(hangar, github)
            UpdateSourcePreference.HANGAR -> listOf(hangar)
            UpdateSourcePreference.GITHUB -> listOf(github)
            UpdateSourcePreference.MODRINTH -> listOf(modrinth)
        }
    }

    /** Reuses one HTTP stack unless the host policy changes. */
    private fun httpFor(configuration: UpdateConfiguration): UpdateHttp {
        // Example: two reloads with the same hosts in any order and the same flag give equal Pair
        // keys, because Set equality ignores order, so the cached UpdateHttp is returned. Turning
        // allowInsecureHttp on gives a new key, so a new client is built and cached.
        val key = configuration.allowedHostSet to configuration.allowInsecureHttp
        updateHttp?.takeIf { updateHttpKey == key }?.let { return it }
        return UpdateHttp(
            allowedHosts = configuration.allowedHostSet,
            allowInsecureHttp = configuration.allowInsecureHttp,
            userAgent = "RealTime/${description.version} (+https://project-home.example)",
        ).also {
            updateHttp = it
            updateHttpKey = key
        }
    }

    /** Returns Paper's configured update folder, or null when none is set. */
    private fun updateFolderPath(): Path? =
        server.updateFolder.takeIf { it.isNotBlank() }?.let { server.updateFolderFile.toPath() }

    /** Loads every YAML document before constructing the single immutable runtime aggregate. */
    private fun createRuntimeState(): RuntimeState {
        // The files load in sequence and any exception propagates, so one bad file aborts the
        // whole build and no partial state is produced.
        val configuration = configurationLoader.load(dataFolder)
        val redstoneConfiguration = redstoneConfigurationLoader.load(dataFolder)
        val updateConfiguration = updateConfigurationLoader.load(dataFolder)
        val deviceStore = deviceRepository.loadStore()
        // The clock stays in UTC; ClockRealTimeService receives the configured zone and locale
        // separately and applies them when it formats time.
        val clock = Clock.systemUTC()
        return RuntimeState(
            configuration = configuration,
            timeService = ClockRealTimeService(clock, configuration.zoneId, configuration.locale),
            messages = MessageCatalog(configuration.messages),
            redstoneConfiguration = redstoneConfiguration,
            devices = deviceStore.devices,
            cleanupJobs = deviceStore.cleanupJobs,
            updateConfiguration = updateConfiguration,
        )
    }

    /** Builds and validates the complete new graph before replacing the live state by one assignment. */
    private fun reloadRuntimeState(): Result<RuntimeState> =
        synchronized(runtimeStateLock) {
            // runCatching turns any exception into a failed Result. runtimeState is assigned only
            // after createRuntimeState returns, so the old state stays live when the load fails.
            runCatching {
                createRuntimeState().also {
                    runtimeState = it
                    logModuleState(it)
                    // The refresh runs after the assignment, so the redstone manager's provider
                    // already returns the new state.
                    redstoneDeviceManager?.requestRefresh()
                    // Let the update service pick up the new configuration.
                    updateService?.reconfigure()
                }
            }.onFailure {
                logger.warning("RealTime configuration reload rejected; previous configuration remains active: ${it.message}")
            }
        }

    /** Logs the redstone module state and the configured device limits. */
    private fun logModuleState(state: RuntimeState) {
        val redstone = state.redstoneConfiguration
        // When the module is disabled, a warning replaces the info line and names the key and the
        // command that turn it back on.
        if (redstone.enabled) {
            logger.info("RealTime redstone module enabled: device commands write blocks.")
        } else {
            logger.warning(
                "RealTime redstone module DISABLED: no blocks will be written " +
                    "(modules/redstone.yml -> enabled: true, then /rtime reload).",
            )
        }
        // An empty allowed-areas list is logged as unrestricted placement; otherwise only the
        // count of areas is logged.
        if (redstone.limits.allowedAreas.isEmpty()) {
            logger.info(
                "RealTime device limits: limits.allowed-areas is empty, so devices may be created " +
                    "anywhere. Add areas to restrict placement to a region.",
            )
        } else {
            logger.info("RealTime device limits: ${redstone.limits.allowedAreas.size} allowed area(s) configured.")
        }
    }

    /** Copies a bundled default only when the file does not exist yet, so operator edits are kept. */
    private fun ensureBundledResource(path: String) {
        val resource = File(dataFolder, path)
        // An existing file is left untouched; a directory at that path is not a file, so it does
        // not count as one.
        if (resource.isFile) {
            return
        }
        // Creates parent directories such as modules and data first, then copies with replace set
        // to false.
        resource.parentFile?.mkdirs()
        saveResource(path, false)
    }

    /**
     * Adapts Bukkit players and console senders to the platform-independent command API.
     *
     * [runOnOwner] runs work on the scheduler that owns the sender: the player's entity scheduler,
     * or the global region scheduler for the console.
     */
    private inner class BukkitCommandTarget(private val sender: CommandSender) : CommandTarget {
        /**
         * Players are named by their player name, and every other sender is reported as console.
         */
        override val actorName: String = if (sender is Player) sender.name else "console"
        /**
         * Only players get a placement; console senders get null. placementAnchor receives the
         * aimed block (null when none is within PLACEMENT_REACH), the face that was hit, and the
         * feet block, and returns the anchor block.
         */
        override val placement: PlayerPlacement? =
            (sender as? Player)?.let { player ->
                val world = player.world
                val aimed = player.getTargetBlockExact(PLACEMENT_REACH)
                val feet = player.location
                placementAnchor(
                    aimed = aimed?.let { BlockPos(it.x, it.y, it.z) },
                    face = player.getTargetBlockFace(PLACEMENT_REACH),
                    feet = BlockPos(feet.blockX, feet.blockY, feet.blockZ),
                ).let { block ->
                    PlayerPlacement(
                        worldName = world.name,
                        x = block.x,
                        y = block.y,
                        z = block.z,
                        // Lay devices out along the direction the player faces: north is -z, east is +x.
                        axis =
                            when (player.facing) {
                                // Example: a player facing NORTH lays devices along Z_MINUS and
                                // gets a lectern facing SOUTH.
                                BlockFace.NORTH -> LayoutAxis.Z_MINUS
                                BlockFace.SOUTH -> LayoutAxis.Z_PLUS
                                BlockFace.EAST -> LayoutAxis.X_PLUS
                                BlockFace.WEST -> LayoutAxis.X_MINUS
                                // Any other facing falls back to +x.
                                else -> LayoutAxis.X_PLUS
                            },
                        // Devices face back toward the player.
                        lecternFacing = player.facing.oppositeFace,
                    )
                }
            }
        /**
         * Null for non-player senders, so callers cannot use it to tell console senders apart.
         */
        override val actorId: UUID? = (sender as? Player)?.uniqueId

        override fun hasPermission(permission: String): Boolean = sender.hasPermission(permission)

        override fun sendMessage(message: String) {
            sender.sendMessage(message)
        }

        override fun sendMessage(message: Component) {
            sender.sendMessage(message)
        }

        /**
         * On Folia the sender's owning thread has to run the action. The retired callback is an
         * empty lambda, so the action is dropped without notice if the player entity is removed
         * first.
         */
        override fun runOnOwner(action: () -> Unit) {
            val player = sender as? Player
            if (player == null) {
                // Console senders run on the global region scheduler.
                server.globalRegionScheduler.run(this@RealTimePlugin) { action() }
            } else {
                // Players run on the scheduler that owns their entity.
                player.scheduler.run(this@RealTimePlugin, { action() }, {})
            }
        }
    }

    private companion object {
        /** How far the player may aim when placing devices from a command. */
        const val PLACEMENT_REACH = 6
    }
}
