/*
 * Each test gets a fresh JDK HttpServer on a free loopback port, since JUnit 5 builds a new
 * instance per test method, and the init block registers fixed bodies and redirects on it before
 * any test runs. Tests call UpdateHttp or UpdateInstaller with URLs on that server and compare the
 * exact exception messages. The installer failure cases also check that neither the final jar nor
 * its .part file is left in the update folder.
 */
package cn.dalrenia.realtime.update

import cn.dalrenia.realtime.core.update.Digest
import cn.dalrenia.realtime.core.update.DigestAlgorithm
import cn.dalrenia.realtime.core.update.SemanticVersion
import cn.dalrenia.realtime.core.update.UpdateManifest
import cn.dalrenia.realtime.core.update.UpdateSource
import cn.dalrenia.realtime.paper.update.UpdateHttp
import cn.dalrenia.realtime.paper.update.UpdateHttpException
import cn.dalrenia.realtime.paper.update.UpdateInstallException
import cn.dalrenia.realtime.paper.update.UpdateInstaller
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.logging.Logger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** UpdateHttp's allow-list, redirects and size caps, and UpdateInstaller's checks, against a server on 127.0.0.1. */
class UpdateTransportRulesTest {
    @TempDir lateinit var dir: File

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * 100 000 bytes in a fixed pattern, each index times 7 wrapped to a byte (index 40 gives 280,
     * stored as 24), so digests come out the same on every run.
     */
    private val jar = ByteArray(100_000) { (it * 7).toByte() }

    init {
        serve("/jar", jar)
        serve("/text", "0123456789A".toByteArray())
        serve("/chunked", "0123456789A".toByteArray(), chunked = true)
        redirect("/hop", "/text")
        redirect("/away", "http://example.com/text")
        redirect("/loop", "/loop")
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun serve(path: String, body: ByteArray, chunked: Boolean = false) = server.createContext(path) { exchange ->
        exchange.sendResponseHeaders(200, if (chunked) 0 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun redirect(path: String, location: String) = server.createContext(path) { exchange ->
        exchange.responseHeaders.add("Location", location)
        // A length of -1 tells the JDK server the response has no body.
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    /**
     * Only example.com is on the allow-list, so the loopback server is reachable only through the
     * insecure-HTTP flag, which defaults to on here.
     */
    private fun http(insecure: Boolean = true) = UpdateHttp(setOf("example.com"), insecure, "RealTime-test")

    /**
     * The 1024-byte default leaves room for the 11-byte /text body.
     */
    private fun refused(url: String, http: UpdateHttp = http(), maxBytes: Int = 1024) =
        assertThrows<UpdateHttpException> { http.getText(url, maxBytes) }.message

    @Test
    fun `only allowed hosts on https, and plain http only to loopback behind the flag`() {
        assertEquals("0123456789A", http().getText("$base/text"))
        assertEquals("refusing plain HTTP to 127.0.0.1 (only loopback with safety.allow-insecure-http)", refused("$base/text", http(insecure = false)))
        assertEquals("refusing plain HTTP to example.com (only loopback with safety.allow-insecure-http)", refused("http://example.com/x"))
        assertEquals("host 'evil.example' is not in safety.allowed-hosts", refused("https://evil.example/x"))
        assertEquals("unexpected port 8443 for host example.com", refused("https://example.com:8443/x"))
        assertEquals("update URL must not carry credentials: https://user:pw@example.com/x", refused("https://user:pw@example.com/x"))
        assertEquals("refusing 'ftp' URLs", refused("ftp://example.com/x"))
        assertEquals("update URL must be absolute: /x", refused("/x"))
    }

    @Test
    fun `redirects are followed by hand and every hop is checked`() {
        // /hop sends a relative Location, which is resolved against the loopback base. /away is
        // refused at the second hop because example.com, though allowed, is reached there over
        // plain HTTP.
        assertEquals("0123456789A", http().getText("$base/hop"))
        assertEquals("refusing plain HTTP to example.com (only loopback with safety.allow-insecure-http)", refused("$base/away"))
        assertEquals("too many redirects for $base/loop", refused("$base/loop"))
    }

    @Test
    fun `bodies over the cap are refused, declared or not`() {
        // A declared length of 11 is refused with its size. The chunked body declares none, so
        // only the overflow is reported, and stream words it as a download.
        assertEquals("response of 11 bytes exceeds the 10 byte limit", refused("$base/text", maxBytes = 10))
        assertEquals("response exceeds the 10 byte limit", refused("$base/chunked", maxBytes = 10))
        assertEquals(
            "download exceeds the 10 byte limit",
            assertThrows<UpdateHttpException> { http().stream("$base/chunked", 10) { it.readAllBytes() } }.message,
        )
    }

    private fun manifest(digest: Digest?, size: Long? = jar.size.toLong(), url: String = "$base/jar") =
        UpdateManifest(SemanticVersion.parse("0.11.0"), url, digest, size, UpdateSource.HANGAR)

    /**
     * Built on http(), so plain HTTP to the loopback server is allowed.
     */
    private val installer = UpdateInstaller(http(), Logger.getAnonymousLogger())
    private val folder get() = dir.toPath().resolve("update")

    /**
     * Both absence checks show that a failed install leaves neither the final jar nor a .part file
     * behind. The 1 000 000 default is well above the 100 000-byte jar.
     */
    private fun notInstalled(manifest: UpdateManifest, maxBytes: Long = 1_000_000): String? {
        val message = assertThrows<UpdateInstallException> { installer.install(manifest, folder, maxBytes) }.message
        assertFalse(folder.resolve("RealTime-0.11.0.jar").toFile().exists())
        assertFalse(folder.resolve("RealTime-0.11.0.jar.part").toFile().exists())
        return message
    }

    @Test
    fun `the installer keeps only a jar whose digest and size match, and replaces older pending jars`() {
        val digest = Digest.compute(DigestAlgorithm.SHA512, jar)
        folder.toFile().mkdirs()
        // The sorted listing afterwards shows the older RealTime jar replaced and Other.jar kept,
        // whatever order list returns.
        File(folder.toFile(), "RealTime-0.10.5.jar").writeText("older")
        File(folder.toFile(), "Other.jar").writeText("other")
        val installed = installer.install(manifest(digest), folder, 1_000_000)
        assertTrue(installed.file.toFile().readBytes().contentEquals(jar))
        assertEquals(listOf("Other.jar", "RealTime-0.11.0.jar"), folder.toFile().list()!!.sorted())
        // Deleted so the failure cases below can assert that no final jar appears.
        installed.file.toFile().delete()

        val wrong = Digest.compute(DigestAlgorithm.SHA256, "tampered".toByteArray())
        // The actual digest is reported with the expected digest's algorithm prefix, sha256 here,
        // even though the expected digest is of other bytes.
        assertTrue(notInstalled(manifest(wrong))!!.startsWith("checksum mismatch for 0.11.0: expected $wrong, got sha256:"))
        assertEquals(
            "size mismatch for 0.11.0: expected 99999 bytes, got 100000",
            notInstalled(manifest(digest, size = 99_999)),
        )
        assertEquals("no checksum was published for 0.11.0, refusing to install", notInstalled(manifest(null)))
        // 65 536 is below the jar's declared 100 000 bytes, so the HTTP size refusal surfaces
        // wrapped in "download failed".
        assertEquals("download failed: response of 100000 bytes exceeds the 65536 byte limit", notInstalled(manifest(digest), maxBytes = 65_536))
    }
}
