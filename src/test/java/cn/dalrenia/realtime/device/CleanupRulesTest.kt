/*
 * Drives clock removal through the cleanup queue on a TestServer. Removing a clock while its chunk
 * is unloaded enqueues a job, and the job's ID is read back from the reply with a regex. The tests
 * then tick the server, load the chunk again and inspect blocks and the queue listing. The
 * captured ID is reused for the dismiss and retry commands.
 */
package cn.dalrenia.realtime.device

import cn.dalrenia.realtime.TestServer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CleanupRulesTest {
    @TempDir lateinit var dir: File

    private fun TestServer.reply(command: String): String = run(command).single().removePrefix("[RealTime] ")

    @Test
    fun `a job in an unloaded chunk waits, holds its blocks and cannot be dismissed until it has run`() {
        TestServer.ready(dir).start().use { server ->
            server.run("player alex 0 64 0 east")
            server.run("as alex rtime create clock")
            server.tick(3)
            server.run("rtime off clock")
            server.tick(3)
            server.run("chunk unload 0 0")
            val job = Regex("清理任务入队：(\\w+)").find(server.reply("rtime remove clock"))!!.groupValues[1]
            // 120 ticks pass with the chunk unloaded and the block is still there, so pending work
            // waits for the chunk.
            server.tick(120)
            assertEquals("LECTERN[facing=north] page=0 book=none", server.block(0, 64, 0))
            // The pending job still reserves its positions against new clocks.
            assertEquals("这个位置已经被占用：0, 64, 0", server.run("as alex rtime create again").single().removePrefix("[alex] [RealTime] "))
            // A job that still has pending entries cannot be dismissed.
            assertEquals("这个任务还有待处理项，等它跑完再丢弃：$job", server.reply("rtime cleanup dismiss $job"))
            // The second line of the listing shows the job with its pending and attention counts.
            assertEquals("clock [$job] world 待处理：36 需人工处理：0", server.run("rtime cleanup")[1].removePrefix("[RealTime] "))
            server.run("chunk load 0 0")
            server.tick(3)
            // Once the chunk is loaded, a few ticks clear the block and the job leaves the queue.
            assertEquals("AIR", server.block(0, 64, 0))
            assertEquals("清理队列是空的。", server.reply("rtime cleanup"))
            assertEquals("没有这个清理任务：$job （/rtime cleanup 看全部）", server.reply("rtime cleanup retry $job"))
        }
    }

    @Test
    fun `retry needs an entry that needs attention, and a reference must be hex`() {
        TestServer.ready(dir).start().use { server ->
            server.run("player alex 0 64 0 east")
            server.run("as alex rtime create one nodisplay")
            server.run("as alex rtime create two nodisplay at 0 64 5")
            server.run("chunk unload 0 0")
            // Both clocks are removed while the chunk is unloaded, so their jobs hold pending
            // entries and none that need attention.
            val jobs = listOf("one", "two").map { Regex("清理任务入队：(\\w+)").find(server.reply("rtime remove $it"))!!.groupValues[1] }
            assertTrue(
                server.reply("rtime cleanup retry ${jobs[0]}").startsWith("清理任务操作失败：Cleanup job has no outputs requiring attention"),
            )
            // x and y are not hex digits, so the reference is refused before any lookup.
            assertEquals("清理任务 ID 格式无效：xyz1 （至少 4 位十六进制；可以只写前几位）", server.reply("rtime cleanup retry xyz1"))
        }
    }
}
