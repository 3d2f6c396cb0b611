package cn.dalrenia.realtime

import cn.dalrenia.realtime.paper.RealTimePlugin
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.bukkit.block.Lectern
import standin.server.StandInServer

/** The stand-in server in-process on a folder, with RealTime loaded from the class path. */
class TestServer(val folder: File) : AutoCloseable {
    val host = StandInServer(folder, PrintStream(OutputStream.nullOutputStream()))
    val dataFolder = File(folder, "plugins/RealTime")

    fun file(path: String) = File(dataFolder, path)

    fun write(path: String, text: String) = file(path).apply {
        parentFile.mkdirs()
        writeText(text.trimIndent() + "\n")
    }

    fun start(): TestServer = apply { host.load(RealTimePlugin::class.java.classLoader) }

    /** The replies to one console line; the log stays in output(). */
    fun run(line: String): List<String> {
        val before = host.output().size
        host.dispatch(line)
        return host.output().drop(before).filterNot { LOG.containsMatchIn(it) }
    }

    fun tick(count: Int = 1) = host.tick(count)

    fun output(): List<String> = host.output()

    fun block(x: Int, y: Int, z: Int): String = run("block $x $y $z").single()

    fun page(x: Int, y: Int, z: Int): Int? = Regex("page=(\\d+) book=RealTime").find(block(x, y, z))?.groupValues?.get(1)?.toInt()

    fun lectern(x: Int, y: Int, z: Int): Lectern = host.getWorld("world")!!.getBlockAt(x, y, z).getState(false) as Lectern

    /** Ticks until the condition holds, for work that runs off the main thread or waits for the wall clock. */
    fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out; output:\n" + output().joinToString("\n"))
            tick()
            Thread.sleep(5)
        }
    }

    /** Ticks until a line printed from now on matches. */
    fun awaitLine(timeoutMillis: Long = 10_000, match: (String) -> Boolean): String {
        val before = host.output().size
        await(timeoutMillis) { host.output().drop(before).any(match) }
        return host.output().drop(before).first(match)
    }

    override fun close() = host.stop()

    companion object {
        val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
        private val LOG = Regex("^\\[(INFO|WARNING|SEVERE)] ")

        /** A server with blocks switched on, no edit cooldown and no update checks. */
        fun ready(folder: File, redstone: String = "enabled: true\nlimits:\n  edit-cooldown-seconds: 0"): TestServer =
            TestServer(folder).apply {
                write("modules/redstone.yml", redstone)
                write("modules/updates.yml", "enabled: false")
            }

        /** The HHmmss digits of the last few seconds, so a second turning over cannot fail a check. */
        fun recentDigits(): Set<String> = (0L..3L).map {
            ZonedDateTime.now(ZONE).minusSeconds(it).format(DateTimeFormatter.ofPattern("HHmmss"))
        }.toSet()
    }
}
