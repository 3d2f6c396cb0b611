package cn.dalrenia.realtime

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The update jobs against a local HTTP server on 127.0.0.1 that serves release lists and a jar. */
class UpdateJobsTest {
    @TempDir lateinit var dir: File

    /**
     * A fixed, non-trivial payload, so content and digest checks can tell a full download from a
     * truncated one.
     */
    private val jar = ByteArray(70_000) { (it % 251).toByte() }
    /**
     * Lowercase hex SHA-256 of the jar, published in both release lists so the installer can
     * verify the download.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(jar).joinToString("") { "%02x".format(it) }
    /**
     * Port 0 lets the system pick a free port; each test instance starts its own server, and
     * stopHttp stops it after the test.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${http.address.port}"

    init {
        // The version list offers 0.11.0 with a PAPER download at this server, its hash and its
        // size.
        serve("/RealTime-0.11.0.jar", jar)
        serve(
            "/api/v1/projects/RealTime/versions",
            """{"result":[{"name":"0.11.0","downloads":{"PAPER":{"downloadUrl":"$base/RealTime-0.11.0.jar",
               "fileInfo":{"sha256Hash":"$sha256","sizeBytes":${jar.size}}}}}]}""".toByteArray(),
        )
    }

    @AfterEach
    fun stopHttp() = http.stop(0)

    /**
     * Every request to the path gets the same status and body; the declared length is the body's
     * size.
     */
    private fun serve(path: String, body: ByteArray, status: Int = 200) {
        http.createContext(path) { exchange ->
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun server(source: String = "hangar"): TestServer = TestServer(dir).apply {
        write("modules/redstone.yml", "enabled: false")
        write(
            "modules/updates.yml",
            """
            enabled: true
            source: $source
            safety:
              allow-insecure-http: true
              api-base-override: "$base"
            """,
        )
    }

    /**
     * Returns the first newly printed line that contains 更新 and not 检查, which in these tests is
     * the check's result.
     */
    private fun TestServer.check(): String {
        run("rtime update")
        return awaitLine { "更新" in it && "检查" !in it }
    }

    @Test
    fun `11 update finds the newer version, tells the console once across restarts and installs the verified jar`() {
        server().start().use { server ->
            assertEquals("[RealTime] 更新：0.11.0 可用（当前 0.10.0，来源 hangar）· /rtime update download 下载到更新目录", server.check())
            // The download lands in plugins/update with the served bytes, and status reports it as
            // waiting for a restart.
            server.run("rtime update download")
            val installed = server.awaitLine { "已下载" in it }
            val file = File(dir, "plugins/update/RealTime-0.11.0.jar")
            assertTrue(installed.startsWith("[RealTime] 已下载 0.11.0 到 $file"), installed)
            assertTrue(file.readBytes().contentEquals(jar))
            assertTrue("[RealTime] 更新：0.11.0 已下载待重启（$file）" in server.run("rtime status"))
            // The console notice appears exactly once in this run.
            assertEquals(1, server.output().count { "RealTime 0.11.0 is available" in it })
        }
        // A second start on the same folder checks again but prints no notice, because the state
        // file keeps the last notified version.
        server().start().use { server ->
            server.check()
            assertEquals(0, server.output().count { "RealTime 0.11.0 is available" in it })
        }
        assertTrue(File(dir, "plugins/RealTime/data/updates.yml").readText().contains("last-notified-version: 0.11.0"))
    }

    @Test
    fun `11 GitHub answers when chosen, and after a failing Hangar in auto`() {
        // The draft v0.12.0 is skipped; v0.11.5 has a jar asset with a sha256 digest and points at
        // the same jar file.
        serve(
            "/repos/ExampleTeam/RealTime/releases",
            """[{"tag_name":"v0.12.0","draft":true,"assets":[]},
                {"tag_name":"v0.11.5","draft":false,"html_url":"$base/r","assets":[
                  {"name":"RealTime-0.11.5.jar","size":${jar.size},"digest":"sha256:$sha256",
                   "browser_download_url":"$base/RealTime-0.11.0.jar"}]}]""".toByteArray(),
        )
        server("github").start().use { server ->
            assertTrue(server.check().startsWith("[RealTime] 更新：0.11.5 可用（当前 0.10.0，来源 github）"))
        }
        // Hangar now answers 404, so in auto mode the check falls through to GitHub and finds
        // 0.11.5.
        http.removeContext("/api/v1/projects/RealTime/versions")
        serve("/api/v1/projects/RealTime/versions", ByteArray(0), 404)
        server("auto").start().use { server ->
            assertTrue(server.check().startsWith("[RealTime] 更新：0.11.5 可用"))
            server.run("rtime update download")
            // The download is verified against the GitHub digest, which matches the served jar.
            assertTrue(server.awaitLine { "已下载" in it }.startsWith("[RealTime] 已下载 0.11.5"))
        }
    }

    @Test
    fun `11 a reload that allows plain HTTP to this machine reaches the download as well`() {
        // The server starts with plain HTTP refused; the original file is written back and
        // reloaded before the check and download.
        val server = server()
        val insecure = server.file("modules/updates.yml").readText()
        server.file("modules/updates.yml").writeText(insecure.replace("allow-insecure-http: true", "allow-insecure-http: false"))
        server.start().use {
            server.file("modules/updates.yml").writeText(insecure)
            server.run("rtime reload")
            server.check()
            server.run("rtime update download")
            // Either the downloaded or the not-downloaded line ends the wait, so a refusal fails
            // on the assertion instead of timing out.
            assertTrue(server.awaitLine { "已下载" in it || "没有下载" in it }.startsWith("[RealTime] 已下载 0.11.0"))
        }
    }

    @Test
    fun `12 a player with realtime update is told about an available update on joining`() {
        server().start().use { server ->
            server.check()
            // The second reply line shown when bob joins is the same update line the check
            // printed.
            val joined = server.run("player bob 0 64 0 north")
            assertEquals("[bob] [RealTime] 更新：0.11.0 可用（当前 0.10.0，来源 hangar）· /rtime update download 下载到更新目录", joined[1])
        }
    }
}
