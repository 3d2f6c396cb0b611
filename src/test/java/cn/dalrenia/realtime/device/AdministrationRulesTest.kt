/*
 * Runs the rtime command on a TestServer, both as the player alex and from the console, and checks
 * the exact reply for each refusal rule: names, allowed areas, occupied positions, the device
 * limit, the edit cooldown and the general switch. The two helpers expect exactly one output line
 * and strip the sender prefix, so commands that print more than one line read run directly and
 * take the last line.
 */
package cn.dalrenia.realtime.device

import cn.dalrenia.realtime.TestServer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The limits and rules that clock changes answer with, through the command as players and the console type it. */
class AdministrationRulesTest {
    @TempDir lateinit var dir: File

    /**
     * single() throws when the command prints anything other than one line.
     */
    private fun TestServer.alex(command: String): String = run("as alex $command").single().removePrefix("[alex] [RealTime] ")

    private fun TestServer.console(command: String): String = run(command).single().removePrefix("[RealTime] ")

    @Test
    fun `names, areas, conflicts, slot indexes and the clock limit`() {
        val limits = "enabled: true\nlimits:\n  max-devices: 2\n  edit-cooldown-seconds: 0\n" +
            "  allowed-areas:\n    - {world: world, min-x: -50, max-x: 50, min-z: -50, max-z: 50}"
        TestServer.ready(dir, limits).start().use { server ->
            server.run("player alex 0 64 0 east")
            assertTrue(server.alex("rtime create a nodisplay").startsWith("已建好 a"))
            assertEquals("已经有一台叫 A 的钟了，换个名字。", server.alex("rtime create A"))
            assertEquals("Help 是命令关键字，换一个名字。", server.alex("rtime create Help"))
            assertEquals("名字太长或含有不允许的字符（& {{ }} 或空格），最多 24 个字符。", server.alex("rtime create a{b}"))
            // a was laid from alex's position, and 2, 64, 0 is one of its blocks.
            assertEquals("这个位置已经被占用：2, 64, 0", server.alex("rtime create b at 2 64 0 facing west"))
            // Six outputs two blocks apart, starting at x 41, end at x 51, which lies past max-x
            // 50, so every slot is checked and not only the first.
            assertEquals("坐标不在允许区域内：world 51, 0", server.alex("rtime create b at 41 64 0"))
            // ~ ~ ~5 resolves to 0, 64, 5, which stays clear of a.
            assertTrue(server.alex("rtime create b at ~ ~ ~5").startsWith("已建好 b"))
            // With max-devices 2, a third clock is refused.
            assertEquals("钟的数量已达上限（2），请先拆掉不用的。", server.alex("rtime create c at 0 64 9"))
            assertEquals("建钟要在游戏里执行：站到目标位置再输入命令（控制台没有朝向和世界）。", server.console("rtime create c"))
            assertEquals("相对坐标（~）只有在游戏里执行才有意义：控制台没有位置。", server.console("rtime place a 0 ~ 64 0"))
            // Slot 6 lies outside 0–5 for a six-output clock.
            assertEquals("槽位超出范围（0–5）：6", server.run("rtime place a 6 0 64 20").last().removePrefix("[RealTime] "))
            // 0, 64, 5 is the first output of b.
            assertEquals("这个位置已经被占用：0, 64, 5", server.run("rtime place a 1 0 64 5").last().removePrefix("[RealTime] "))
        }
    }

    @Test
    fun `a player's edits wait out the cooldown, a refused one does not start it, the console is never held`() {
        TestServer.ready(dir, "enabled: true\nlimits:\n  edit-cooldown-seconds: 3").start().use { server ->
            server.run("player alex 0 64 0 east")
            // This refused edit does not start the cooldown, so the create right after it goes
            // through.
            assertEquals("没有这台钟：nope （/rtime 看全部）", server.alex("rtime place nope 0"))
            assertTrue(server.alex("rtime create a nodisplay").startsWith("已建好 a"))
            // A second edit within the three seconds is refused.
            assertEquals("操作太快，请 3 秒后再试。", server.alex("rtime create b nodisplay at 0 64 5"))
            // Console edits are never subject to the cooldown.
            assertTrue(server.run("rtime place a 0 0 64 9").any { "槽 0 已放到 0, 64, 9" in it })
            assertTrue(server.run("rtime place a 1 0 64 11").any { "槽 1 已放到 0, 64, 11" in it })
        }
    }

    @Test
    fun `with the plug-in switched off in config yml, changes are refused and viewing still works`() {
        val server = TestServer.ready(dir)
        server.write("config.yml", "config-version: 1\ngeneral:\n  enabled: false\ntime:\n  timezone: UTC\n  locale: en_GB\nlogging:\n  debug: false")
        server.start().use {
            server.run("player alex 0 64 0 east")
            assertEquals("插件已停用（config.yml → general.enabled: false），不能改动钟。", server.alex("rtime create a"))
            // Read-only commands still answer, and the first line of the overview ends with the
            // configured zone.
            assertEquals("[RealTime] 清理队列是空的。", server.run("rtime cleanup").single())
            assertTrue(server.run("rtime")[0].endsWith("(UTC)"))
        }
    }
}
