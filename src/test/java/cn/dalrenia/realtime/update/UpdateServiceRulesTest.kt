/*
 * Drives UpdateService through its public calls with every collaborator built here, then checks
 * the status and outcome it reports, and separately runs the three release parsers on literal
 * JSON. Configuration, sources and the update folder are read through lambdas over mutable fields,
 * so a test can reassign a field between calls and the same service sees the new value. The
 * scheduler runs submitted work inline, which lets check and fetchDownload collect their single
 * outcome before they return. The installer lambda builds an InstalledUpdate without writing any
 * file.
 */
package cn.dalrenia.realtime.update

import cn.dalrenia.realtime.core.update.Digest
import cn.dalrenia.realtime.core.update.SemanticVersion
import cn.dalrenia.realtime.core.update.UpdateChannel
import cn.dalrenia.realtime.core.update.UpdateManifest
import cn.dalrenia.realtime.core.update.UpdateSource
import cn.dalrenia.realtime.paper.update.GitHubUpdateSource
import cn.dalrenia.realtime.paper.update.HangarUpdateSource
import cn.dalrenia.realtime.paper.update.InstalledUpdate
import cn.dalrenia.realtime.paper.update.ModrinthUpdateSource
import cn.dalrenia.realtime.paper.update.UpdateConfiguration
import cn.dalrenia.realtime.paper.update.UpdateManifestSource
import cn.dalrenia.realtime.paper.update.UpdateMode
import cn.dalrenia.realtime.paper.update.UpdateOutcome
import cn.dalrenia.realtime.paper.update.UpdateScheduler
import cn.dalrenia.realtime.paper.update.UpdateService
import cn.dalrenia.realtime.paper.update.UpdateStateStore
import cn.dalrenia.realtime.paper.update.UpdateStatus
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.time.Duration
import java.util.logging.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateServiceRulesTest {
    @TempDir lateinit var dir: File

    /**
     * Manifests differ only in version and the URL built from it; all share one 64-character hex
     * digest and a size of 10.
     */
    private fun manifest(version: String) =
        UpdateManifest(SemanticVersion.parse(version), "https://example.com/$version.jar", Digest.parse("a".repeat(64)), 10, UpdateSource.HANGAR)

    private fun source(name: String, answer: () -> List<UpdateManifest>) = object : UpdateManifestSource {
        override fun fetch() = answer()
        override val displayName = name
        override val apiBase = "https://example.com"
    }

    /** Runs submitted work at once and counts the repeating checks it was asked for. */
    private val scheduler = object : UpdateScheduler {
        // Counts repeating jobs opened and not yet closed, so the start and stop test can catch a
        // job left over or opened twice.
        var open = 0
        override fun submit(action: () -> Unit) = action()
        override fun repeat(initialDelay: Duration, period: Duration, action: () -> Unit): AutoCloseable {
            open++
            return AutoCloseable { open-- }
        }
    }

    private var configuration = UpdateConfiguration()
    /**
     * One source offers 0.11.0, which is newer than the default running version 0.10.0, so a plain
     * check finds an update.
     */
    private var sources = listOf(source("Hangar") { listOf(manifest("0.11.0")) })
    private var folder: Path? = null
    private var restarts = 0

    /**
     * The installer lambda ignores its third argument and returns RealTime-<version>.jar inside
     * the folder it is given. The digest!! holds because manifest always sets a digest.
     */
    private fun service(version: String = "0.10.0") = UpdateService(
        { configuration }, version, { sources },
        { manifest, updateFolder, _ -> InstalledUpdate(updateFolder.resolve("RealTime-${manifest.version}.jar"), "${manifest.version}", 10, manifest.digest!!) },
        { folder }, UpdateStateStore(dir), scheduler, Logger.getAnonymousLogger(), { restarts++ },
    )

    /**
     * single fails unless the callback ran exactly once, so each call also asserts one outcome per
     * check.
     */
    private fun UpdateService.check(): UpdateOutcome = mutableListOf<UpdateOutcome>().also { checkNow(it::add) }.single()

    private fun UpdateService.fetchDownload(): UpdateOutcome = mutableListOf<UpdateOutcome>().also { download(it::add) }.single()

    @Test
    fun `the first source that answers decides, and all failing gives Failed with every reason`() {
        // Hangar fails and GitHub offers 0.9.0, which is older than the running 0.10.0, so the
        // result is UpToDate rather than Failed.
        sources = listOf(source("Hangar") { throw IOException("HTTP 404") }, source("GitHub") { listOf(manifest("0.9.0")) })
        val service = service()
        val outcome = service.check()
        assertEquals(UpdateOutcome.Checked(service.status()), outcome)
        assertEquals(SemanticVersion.parse("0.10.0"), (service.status() as UpdateStatus.UpToDate).current)
        // With every source failing, each reason appears as "name: message" in source order,
        // joined with "; ".
        sources = listOf(source("Hangar") { throw IOException("HTTP 404") }, source("GitHub") { throw IOException("timed out") })
        service.check()
        assertEquals("Hangar: HTTP 404; GitHub: timed out", (service.status() as UpdateStatus.Failed).reason)
    }

    @Test
    fun `development builds count only when asked for, and the channel filters pre-releases`() {
        // Under the default configuration neither pre-release counts. Channel ANY admits
        // 0.11.0-rc.1 but still skips the SNAPSHOT. Only with skipDevBuilds false does the higher
        // 0.12.0-SNAPSHOT win.
        sources = listOf(source("Hangar") { listOf(manifest("0.12.0-SNAPSHOT"), manifest("0.11.0-rc.1")) })
        val service = service()
        service.check()
        assertTrue(service.status() is UpdateStatus.UpToDate)
        configuration = UpdateConfiguration(channel = UpdateChannel.ANY)
        service.check()
        assertEquals("0.11.0-rc.1", (service.status() as UpdateStatus.Available).manifest.version.normalized())
        configuration = UpdateConfiguration(channel = UpdateChannel.ANY, skipDevBuilds = false)
        service.check()
        assertEquals("0.12.0-SNAPSHOT", (service.status() as UpdateStatus.Available).manifest.version.normalized())
    }

    @Test
    fun `switched off, or on an unreadable version, nothing runs`() {
        configuration = UpdateConfiguration(enabled = false)
        val service = service()
        service.start()
        assertEquals(UpdateStatus.Disabled("enabled is false in modules/updates.yml"), service.status())
        assertEquals(0, scheduler.open)
        configuration = UpdateConfiguration()
        // Enabling opens one job. A second reconfigure leaves the count at 1 rather than stacking
        // a second job, and stop closes it.
        service.reconfigure()
        assertEquals(UpdateStatus.Idle, service.status())
        assertEquals(1, scheduler.open)
        service.reconfigure()
        assertEquals(1, scheduler.open)
        service.stop()
        assertEquals(0, scheduler.open)
        // "dev-build" is not a semantic version, so even an explicit check answers Disabled.
        val unreadable = service("dev-build")
        unreadable.start()
        assertEquals(UpdateOutcome.Checked(UpdateStatus.Disabled("the running version 'dev-build' is not a semantic version")), unreadable.check())
    }

    @Test
    fun `downloads need an available update and an update folder, and mode download installs on its own`() {
        val service = service()
        // A download needs an Available status first; once the check finds 0.11.0, the missing
        // update folder becomes the next refusal.
        assertEquals(UpdateOutcome.Refused("no update is available to download (run /rtime update first)"), service.fetchDownload())
        service.check()
        assertEquals(UpdateOutcome.Refused("the server has no update folder configured"), service.fetchDownload())
        folder = dir.toPath()
        // In mode DOWNLOAD the check itself installs. It reports the installer's path and the
        // manifest size 10, sets the status to Downloaded and calls the restart callback once.
        configuration = UpdateConfiguration(mode = UpdateMode.DOWNLOAD)
        val file = dir.toPath().resolve("RealTime-0.11.0.jar")
        assertEquals(UpdateOutcome.Installed(file, SemanticVersion.parse("0.11.0"), 10), service.check())
        assertEquals(file, (service.status() as UpdateStatus.Downloaded).file)
        assertEquals(1, restarts)
        service.check()
        assertEquals(1, restarts, "a downloaded version stays pending")
    }

    @Test
    fun `sources read their own release shapes and skip what they cannot use`() {
        val hex = "b".repeat(64)
        // Only v1.0.1 survives: the draft is skipped, "nightly" is not a version and v1.1.0 has no
        // jar. From v1.0.1 the parser takes RealTime.jar over src.zip, drops the v, reads the
        // digest from "sha256:<hex>", keeps html_url and turns size 0 into null.
        val github = GitHubUpdateSource.parse(
            """[{"tag_name":"v2.0.0","draft":true,"assets":[{"name":"a.jar","browser_download_url":"https://x/a.jar"}]},
               {"tag_name":"nightly","assets":[{"name":"a.jar","browser_download_url":"https://x/a.jar"}]},
               {"tag_name":"v1.1.0","assets":[{"name":"notes.txt","browser_download_url":"https://x/n"}]},
               {"tag_name":"v1.0.1","html_url":"https://x/r","assets":[{"name":"src.zip","browser_download_url":"https://x/s"},
                 {"name":"RealTime.jar","size":0,"digest":"sha256:$hex","browser_download_url":"https://x/RealTime.jar"}]}]""",
        )
        assertEquals(
            listOf(UpdateManifest(SemanticVersion.parse("1.0.1"), "https://x/RealTime.jar", Digest.parse(hex), null, UpdateSource.GITHUB, "https://x/r")).toString(),
            github.toString(),
        )
        assertEquals(emptyList<UpdateManifest>(), GitHubUpdateSource.parse("""{"message":"Not Found"}"""))
        // 1.2.0 offers only a VELOCITY download and is dropped; 1.1.0 keeps its PAPER file and
        // sizeBytes 5.
        val hangar = HangarUpdateSource.parse(
            """{"result":[{"name":"1.2.0","downloads":{"VELOCITY":{"downloadUrl":"https://x/v"}}},
               {"name":"1.1.0","downloads":{"PAPER":{"downloadUrl":"https://x/p","fileInfo":{"sha256Hash":"$hex","sizeBytes":5}}}}]}""",
        )
        assertEquals(listOf("1.1.0" to 5L), hangar.map { it.version.normalized() to it.sizeBytes })
        // 1.3.0 has no files and is dropped; for 1.2.0 the file marked primary wins over the one
        // listed first.
        val modrinth = ModrinthUpdateSource.parse(
            """[{"version_number":"1.3.0","files":[]},{"version_number":"1.2.0","files":[{"url":"https://x/1"},
               {"url":"https://x/2","primary":true,"hashes":{"sha512":"${"c".repeat(128)}"}}]}]""",
        )
        assertEquals(listOf("https://x/2"), modrinth.map { it.downloadUrl })
    }
}
