/*
 * Checks configured release sources for a newer version, records the result as the shared
 * UpdateStatus and can install the chosen jar into the server's update folder. start reads the
 * configuration and either marks the service Disabled or asks the scheduler to repeat check, first
 * at once and then at the configured interval. check asks each source in turn, filters and ranks
 * the versions through UpdatePolicy, logs each new version once through the state store and, in
 * download mode, hands off to install. checkNow and download run the same steps as scheduler tasks
 * and report an UpdateOutcome to their callback. status is volatile because scheduler tasks write
 * it while status() may be read from another thread.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.SemanticVersion
import cn.dalrenia.realtime.core.update.UpdateDecision
import cn.dalrenia.realtime.core.update.UpdateManifest
import cn.dalrenia.realtime.core.update.UpdatePolicy
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.logging.Logger

/**
 * Checks the configured sources on the [scheduler], keeps the last [UpdateStatus], tells the
 * console once per new version and installs a verified jar into the update folder.
 */
class UpdateService(
    private val configurationProvider: () -> UpdateConfiguration,
    private val currentVersion: String,
    private val sourceFactory: (UpdateConfiguration) -> List<UpdateManifestSource>,
    private val downloader: UpdateDownloader,
    private val updateFolderProvider: () -> Path?,
    private val stateStore: UpdateStateStore,
    private val scheduler: UpdateScheduler,
    private val logger: Logger,
    private val onRestartScheduled: () -> Unit,
) : UpdateAdministration {
    /**
     * Written only by check and install, which run as scheduler tasks; download reads it to find
     * the manifest to install, so its value at that moment decides what gets installed.
     */
    @Volatile private var status: UpdateStatus = UpdateStatus.Idle
    /**
     * Handle of the running repeat, or null when none runs; start and stop are synchronized, so
     * they never change it at the same time.
     */
    private var repeating: AutoCloseable? = null

    override fun status(): UpdateStatus = status

    /** Starts the repeating check, which runs at once and then every check interval. */
    @Synchronized
    fun start() {
        val configuration = configurationProvider()
        // When disabled, nothing is scheduled, so no further check runs until reconfigure calls
        // start again.
        val disabled = disabledReason(configuration)
        if (disabled != null) {
            status = UpdateStatus.Disabled(disabled)
            return
        }
        // Only a Disabled status is reset; Available or Downloaded survive a reconfigure, so a
        // pending download is still reported after a reload.
        if (status is UpdateStatus.Disabled) status = UpdateStatus.Idle
        // A zero first delay makes the first check run immediately, then once per checkInterval.
        repeating = scheduler.repeat(Duration.ZERO, configuration.checkInterval) { check() }
    }

    @Synchronized
    fun stop() {
        repeating?.close()
        repeating = null
    }

    /** Applies a reloaded configuration: the repeat restarts with its interval, or the service is disabled. */
    @Synchronized
    fun reconfigure() {
        // The old repeat is closed before start schedules a new one, so the old interval stops
        // firing.
        stop()
        start()
    }

    override fun checkNow(onResult: (UpdateOutcome) -> Unit) {
        // The check runs on the scheduler and onResult is called from that task, not from the
        // caller's thread.
        scheduler.submit { onResult(check()) }
    }

    override fun download(onResult: (UpdateOutcome) -> Unit) {
        scheduler.submit {
            // Status is read when the task runs, not when the command was typed; after a
            // successful install it is Downloaded, so a second download is refused until a check
            // finds a version again.
            val available = status as? UpdateStatus.Available
            onResult(
                if (available == null) {
                    UpdateOutcome.Refused("no update is available to download (run /rtime update first)")
                } else {
                    // The configuration is read again here, so maxDownloadBytes comes from the
                    // current files.
                    install(configurationProvider(), available.manifest)
                },
            )
        }
    }

    /** One check; in mode download a newly found update is installed and that outcome is returned. */
    private fun check(): UpdateOutcome {
        val configuration = configurationProvider()
        // Re-read on every run, so editing enabled to false takes effect at the next check even
        // before a reconfigure.
        disabledReason(configuration)?.let {
            status = UpdateStatus.Disabled(it)
            return UpdateOutcome.Checked(status)
        }
        // disabledReason has already rejected a currentVersion that parseOrNull cannot read.
        val current = SemanticVersion.parse(currentVersion)
        // Captured before status becomes Checking, so a pending Downloaded can be put back below.
        val previous = status
        status = UpdateStatus.Checking
        // The first source that answers decides; the next one is asked only when one fails.
        val failures = mutableListOf<String>()
        // A source that throws gives null and adds "name: message" to failures; the first that
        // returns a list, even an empty one, stops the search. With Hangar failing and GitHub
        // answering, manifests comes from GitHub and the Hangar failure is dropped.
        val manifests = sourceFactory(configuration).firstNotNullOfOrNull { source ->
            runCatching { source.fetch() }
                .onFailure { failures += "${source.displayName}: ${it.message}" }
                .getOrNull()
        }
        // Only when every source failed; the status and the warning carry all failure messages
        // joined with "; ".
        if (manifests == null) {
            status = UpdateStatus.Failed(failures.joinToString("; "), Instant.now())
            logger.warning("RealTime update check failed: ${failures.joinToString("; ")}")
            return UpdateOutcome.Checked(status)
        }
        // Snapshot versions are dropped unless development builds are enabled.
        val candidates = if (configuration.checksDevelopmentBuilds) manifests else manifests.filterNot { it.version.isSnapshot }
        val decision = UpdatePolicy.decide(current, candidates, configuration.channel)
        if (decision !is UpdateDecision.Available) {
            status = UpdateStatus.UpToDate(current, Instant.now())
            return UpdateOutcome.Checked(status)
        }
        val manifest = decision.manifest
        // A version already downloaded stays pending until the restart.
        if (previous is UpdateStatus.Downloaded && previous.manifest.version == manifest.version) {
            status = previous
            return UpdateOutcome.Checked(status)
        }
        status = UpdateStatus.Available(manifest, Instant.now())
        notifyConsole(configuration, manifest)
        // Download mode installs as part of the check and returns that outcome instead of Checked.
        if (configuration.mode == UpdateMode.DOWNLOAD) return install(configuration, manifest)
        return UpdateOutcome.Checked(status)
    }

    private fun install(configuration: UpdateConfiguration, manifest: UpdateManifest): UpdateOutcome {
        // Without an update folder the status stays Available, so a later download can try again.
        val folder = updateFolderProvider()
            ?: return UpdateOutcome.Refused("the server has no update folder configured")
        val installed = try {
            downloader.install(manifest, folder, configuration.maxDownloadBytes)
        } catch (exception: Exception) {
            logger.warning("RealTime update ${manifest.version.normalized()} was not installed: ${exception.message}")
            return UpdateOutcome.Refused(exception.message ?: exception.toString())
        }
        // Status is set to Downloaded before onRestartScheduled runs, so a status read from that
        // callback already shows the installed file.
        status = UpdateStatus.Downloaded(manifest, installed.file, Instant.now())
        onRestartScheduled()
        return UpdateOutcome.Installed(installed.file, manifest.version, installed.bytes)
    }

    /** Told once per version: the state store keeps the last version told, across restarts. */
    @Synchronized
    private fun notifyConsole(configuration: UpdateConfiguration, manifest: UpdateManifest) {
        val version = manifest.version.normalized()
        // Compared by normalized version string; the version is saved only after it has been
        // logged, so the same version stays silent on later checks and after restarts.
        if (!configuration.notifyConsole || stateStore.notifiedVersion() == version) return
        logger.info(
            "RealTime $version is available (current $currentVersion, source ${manifest.source.configValue}). " +
                "Run /rtime update download to save it to the update folder.",
        )
        stateStore.saveNotifiedVersion(version)
    }

    /**
     * Checked in order, so enabled false is reported even when the running version is not
     * semantic.
     */
    private fun disabledReason(configuration: UpdateConfiguration): String? = when {
        !configuration.enabled -> "enabled is false in modules/updates.yml"
        SemanticVersion.parseOrNull(currentVersion) == null -> "the running version '$currentVersion' is not a semantic version"
        else -> null
    }
}
