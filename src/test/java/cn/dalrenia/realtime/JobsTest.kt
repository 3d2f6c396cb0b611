/*
 * Drives the plug-in through console lines on an in-process TestServer, each test on its own
 * temporary folder, and asserts the replies, the resulting blocks and the files written. Most
 * tests start from TestServer.ready, which turns redstone on, removes the edit cooldown and
 * switches update checks off. createClock places player alex and builds a clock, pages reads the
 * six lecterns back as digits, and retireWithForeignBlocks sets up a removal whose cleanup meets
 * blocks it did not place. Checks against the wall clock compare with recentDigits or await, so a
 * second that turns over during a test does not fail it.
 */
package cn.dalrenia.realtime

import cn.dalrenia.realtime.TestServer.Companion.ZONE
import cn.dalrenia.realtime.TestServer.Companion.recentDigits
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One short test a job of JOBS.md, through RealTimePlugin as the stand-in server loads it. */
class JobsTest {
    /**
     * JUnit gives each test a fresh folder, used as the server's folder.
     */
    @TempDir lateinit var dir: File

    /**
     * alex stands at 0 64 0 facing east; trim drops the trailing space when options is empty,
     * giving "as alex rtime create clock". The server then ticks three times before callers look
     * at blocks, and create's reply is returned.
     */
    private fun TestServer.createClock(name: String = "clock", options: String = ""): List<String> {
        run("player alex 0 64 0 east")
        return run("as alex rtime create $name $options".trim()).also { tick(3) }
    }

    /**
     * Reads x = 0, 2, 4, 6, 8, 10 at y 64, z 0, writing each lectern's page or "-" where no
     * RealTime book lies; at 12:34:56 a running seconds clock reads "123456".
     */
    private fun TestServer.pages(): String = (0..5).joinToString("") { page(it * 2, 64, 0)?.toString() ?: "-" }

    @Test
    fun `1 start writes the defaults, keeps edited files, and stop disables the plug-in`() {
        // updates.yml is written before start, so the test can check that start keeps an edited
        // file while it creates the others.
        TestServer(dir).apply { write("modules/updates.yml", "enabled: false") }.start().use { server ->
            for (path in listOf("config.yml", "messages.yml", "modules/command.yml", "modules/redstone.yml", "data/devices.yml")) {
                assertTrue(server.file(path).isFile, path)
            }
            assertEquals("enabled: false\n", server.file("modules/updates.yml").readText())
            assertTrue("[INFO] [RealTime] RealTime 0.10.0 enabled (timezone=Asia/Shanghai, locale=zh-CN)." in server.output())
            server.run("stop")
            assertTrue("[INFO] [RealTime] RealTime disabled." in server.output())
            // After stop the plug-in's command is gone, so the console answers with the
            // unknown-command line.
            assertEquals(listOf("Unknown command. Type \"help\" for help."), server.run("rtime"))
        }
    }

    @Test
    fun `2 rtime shows the time in the configured zone and format, then the clocks`() {
        TestServer.ready(dir).start().use { server ->
            val empty = server.run("rtime")
            // The first reply line carries the time; it is parsed with the same pattern and zone
            // and must lie within five seconds of now.
            val shown = Regex("现在是 (.+) \\(Asia/Shanghai\\)").find(empty[0])!!.groupValues[1]
            val time = LocalDateTime.parse(shown, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(ZONE)
            assertTrue(Duration.between(time, ZonedDateTime.now(ZONE)).abs() < Duration.ofSeconds(5), shown)
            assertEquals("[RealTime] 还没有任何钟。站在要建的位置执行 /rtime create <名字>。", empty[1])
            server.createClock()
            // drop(1) skips the time line and leaves the clock list.
            assertEquals(listOf("[RealTime] 钟（1）", "[RealTime] 启用 clock · HHmmss · 6 个槽位"), server.run("rtime").drop(1))
        }
    }

    @Test
    fun `3 rtime name shows a clock's slots, and an unknown name offers the near verb`() {
        TestServer.ready(dir).start().use { server ->
            server.createClock(options = "minute")
            // The name is typed in upper case and still finds "clock".
            val details = server.run("rtime CLOCK")
            assertTrue("[RealTime] 世界：world" in details)
            assertTrue("[RealTime] 精度：HHmm" in details)
            // Minute resolution gives four slots, every second block east from the player: x 0, 2,
            // 4, 6.
            assertEquals(listOf("0, 64, 0", "2, 64, 0", "4, 64, 0", "6, 64, 0"), details.filter { "槽 " in it }.map { it.substringAfter("：") })
            // "creat" is not a clock, and the second reply line suggests the create verb it
            // resembles.
            val unknown = server.run("rtime creat")
            assertEquals("[RealTime] 没有这台钟：creat （/rtime 看全部）", unknown[0])
            assertTrue(unknown[1].startsWith("[RealTime] 如果是要执行命令：/rtime create <名字>"))
        }
    }

    @Test
    fun `4 create lays the lecterns with RealTime books and the display along the player's facing`() {
        TestServer.ready(dir).start().use { server ->
            val reply = server.createClock()
            assertEquals(listOf("[alex] [RealTime] 已建好 clock · HHmmss · 6 个槽位 + 30 个展示方块 · 启用"), reply)
            // Six slots plus 30 display blocks; the lecterns must already show the current HHmmss.
            assertTrue(server.pages() in recentDigits(), server.pages())
            // In front of each lectern (z 1) stands a comparator facing north, on stone, with
            // redstone wire and a lamp further south, as the asserted blocks show.
            assertEquals("COMPARATOR[facing=north]", server.block(0, 64, 1))
            assertEquals("STONE", server.block(0, 63, 1))
            assertEquals("REDSTONE_WIRE", server.block(10, 64, 2))
            assertEquals("REDSTONE_LAMP", server.block(10, 64, 3))
            assertTrue(server.file("data/devices.yml").readText().contains("name: clock"))
            // A clock anchored at z -1 would need 0, 64, 0, the first slot of clock, so create is
            // refused with that position.
            assertEquals(listOf("[alex] [RealTime] 这个位置已经被占用：0, 64, 0"), server.run("as alex rtime create b at 0 64 -1"))
        }
    }

    @Test
    fun `5 off takes the books out and keeps the lecterns, on puts them back, an incomplete clock stays off`() {
        TestServer.ready(dir).start().use { server ->
            server.createClock()
            assertEquals(listOf("[RealTime] clock 已关机（讲台保留，输出归零）。"), server.run("rtime off clock"))
            // After off and three ticks the lectern stays without a book and the comparator is
            // gone.
            server.tick(3)
            assertEquals("LECTERN[facing=north] page=0 book=none", server.block(0, 64, 0))
            assertEquals("AIR", server.block(0, 64, 1))
            assertEquals(listOf("[RealTime] clock 已开机。"), server.run("rtime on clock"))
            server.tick(3)
            assertTrue(server.pages() in recentDigits())
            // A manual clock has no positions, so switching it on is refused with the count of
            // unplaced slots.
            server.run("as alex rtime create hand manual")
            assertEquals(
                listOf("[RealTime] 还有 6 个槽位没有位置：用 /rtime place hand <槽位> 摆好，再 /rtime on hand。"),
                server.run("rtime on hand"),
            )
        }
    }

    @Test
    fun `6 place moves a slot at once, switching a running clock off and clearing its display`() {
        TestServer.ready(dir).start().use { server ->
            server.createClock()
            // Moving slot 0 of a running clock first switches it off, which is the first reply
            // line.
            val reply = server.run("rtime place clock 0 20 64 20")
            assertEquals("[RealTime] 这台钟原来是开着的，已先关机再摆位。", reply[0])
            assertEquals("[RealTime] 槽 0 已放到 20, 64, 20，讲台已立起。", reply[1])
            // Two ticks later the new lectern stands without a book and the old lectern and
            // comparator are cleared.
            server.tick(2)
            assertEquals("LECTERN[facing=north] page=0 book=none", server.block(20, 64, 20))
            assertEquals("AIR", server.block(0, 64, 0))
            assertEquals("AIR", server.block(0, 64, 1))
            assertTrue(server.run("rtime clock").contains("[RealTime] 槽 0：20, 64, 20"))
        }
    }

    @Test
    fun `7 running clocks follow the time each second and catch up when their chunk loads`() {
        TestServer.ready(dir).start().use { server ->
            server.createClock()
            // The seconds lectern is set five pages off, so only a rewrite by the clock lets the
            // await end within three seconds.
            val seconds = server.lectern(10, 64, 0)
            seconds.page = (seconds.page + 5) % 10
            server.await(3_000) { server.pages() in recentDigits() }
            // Stone goes at 6 64 8 before the manual clock wall is created there, to see that an
            // unplaced slot leaves it alone.
            server.run("setblock 6 64 8 stone")
            server.run("player alex 0 64 8 east")
            server.run("as alex rtime create wall minute manual")
            // With chunk 0 0 unloaded the seconds page is disturbed again; the await ends once
            // status counts a non-zero number of skips for unloaded chunks.
            server.run("chunk unload 0 0")
            seconds.page = (seconds.page + 5) % 10
            server.await(3_000) { server.run("rtime status").none { "未加载区块跳过：0 " in it } }
            // No await after loading: the catch-up happens on the chunk load itself, so the pages
            // must already match.
            server.run("chunk load 0 0")
            assertTrue(server.pages() in recentDigits(), server.pages())
            val status = server.run("rtime status")
            // Six lecterns placed and six page writes: the clock's own slots only.
            assertTrue(status.contains("[RealTime] 讲台：放置 6 · 书页写入 6"))
            assertTrue(status.any { "非法方块：0 " in it }, "an unplaced slot on stone is left alone")
            assertEquals("STONE", server.block(6, 64, 8))
            // No log line names the wall device, so the stone was skipped without a warning.
            assertTrue(server.output().none { "device 'wall'" in it })
            // Redstone is switched off through a reload; reloading the chunk then must not put the
            // comparator back.
            server.write("modules/redstone.yml", "enabled: false")
            server.run("rtime reload")
            server.tick(3)
            server.run("chunk unload 0 0")
            server.run("chunk load 0 0")
            assertEquals("AIR", server.block(0, 64, 1), "a chunk load keeps the display away while redstone is off")
        }
    }

    /** A running clock with a stone where a lamp was and a foreign book in slot 1, then removed. */
    private fun TestServer.retireWithForeignBlocks(): String {
        // The lamp at 0 64 3 is swapped for stone and an untitled written book is put into the
        // slot-1 lectern, so cleanup meets two blocks that are not its own.
        createClock()
        run("setblock 0 64 3 stone")
        lectern(2, 64, 0).inventory.setItem(0, org.bukkit.inventory.ItemStack(org.bukkit.Material.WRITTEN_BOOK))
        val reply = run("rtime remove clock").single()
        tick(5)
        // Five ticks let the cleanup run; the job id is taken from the remove reply.
        return Regex("清理任务入队：(\\w+)").find(reply)!!.groupValues[1]
    }

    @Test
    fun `8 remove switches the clock off and the cleanup clears its blocks but leaves foreign ones`() {
        TestServer.ready(dir).start().use { server ->
            server.retireWithForeignBlocks()
            assertEquals("AIR", server.block(0, 64, 0))
            assertEquals("AIR", server.block(0, 64, 1))
            assertEquals("AIR", server.block(0, 63, 1))
            // The lectern at 2 64 0 keeps the untitled book, while the clock's own lectern,
            // comparator and stone are gone.
            assertTrue(server.block(2, 64, 0).endsWith("book=null"), "the foreign, untitled book stays")
            assertEquals("STONE", server.block(0, 64, 3))
            assertEquals("[RealTime] 没有这台钟：clock （/rtime 看全部）", server.run("rtime clock")[0])
        }
    }

    @Test
    fun `9 the cleanup queue lists jobs, retries attention entries and dismisses settled jobs by prefix`() {
        TestServer.ready(dir).start().use { server ->
            val job = server.retireWithForeignBlocks()
            // Two entries need a person: the stone and the foreign book.
            assertEquals(
                listOf("[RealTime] 清理队列（1）", "[RealTime] clock [$job] world 待处理：0 需人工处理：2"),
                server.run("rtime cleanup"),
            )
            // With a lamp back at 0 64 3, a retry named by the first four characters of the job id
            // re-queues it, and the lamp is cleared on the next ticks.
            server.run("setblock 0 64 3 redstone_lamp")
            assertEquals(listOf("[RealTime] 已重新排队：$job"), server.run("rtime cleanup retry ${job.take(4)}"))
            server.tick(3)
            assertEquals("AIR", server.block(0, 64, 3))
            assertTrue(server.run("rtime cleanup")[1].endsWith("待处理：0 需人工处理：1"))
            // Dismissing drops the job and leaves the remaining foreign block as it is; the queue
            // is then empty.
            assertEquals(listOf("[RealTime] 已丢弃清理任务 clock [$job]，方块保持原样。"), server.run("rtime cleanup dismiss $job"))
            assertEquals(listOf("[RealTime] 清理队列是空的。"), server.run("rtime cleanup"))
        }
    }

    @Test
    fun `10 status shows version, zone, locale, the redstone switch, counters and the update state`() {
        TestServer.ready(dir).start().use { server ->
            server.createClock()
            val status = server.run("rtime status")
            for (line in listOf(
                "[RealTime] 版本：0.10.0", "[RealTime] 时区：Asia/Shanghai", "[RealTime] 语言：zh-CN",
                "[RealTime] 红石输出模块：true", "[RealTime] 钟：1 台（开着 1 台）· 槽位：6",
                "[RealTime] 展示方块：放置 30 · 清除 0", "[RealTime] 更新检查已关闭：enabled is false in modules/updates.yml",
            )) {
                assertTrue(line in status, line)
            }
        }
    }

    @Test
    fun `13 help lists the lines the sender may use, and one verb with its note`() {
        TestServer.ready(dir).start().use { server ->
            assertEquals(12, server.run("rtime help").size)
            // dropLast(1) leaves the title, the usage line and its note; the last line is not
            // checked.
            assertEquals(
                listOf(
                    "[RealTime] RealTime 命令",
                    "[RealTime] /rtime remove <钟名> - 拆掉并清理方块（开着的钟会先自动关机）",
                    "[RealTime] 开着的钟会先自动关机；方块进清理队列，用 /rtime cleanup 查看。",
                ),
                server.run("rtime help remove").dropLast(1),
            )
        }
    }

    @Test
    fun `14 reload applies edited files, and a broken file keeps the old state`() {
        TestServer.ready(dir).start().use { server ->
            server.write("modules/command.yml", "format: \"'at' HH:mm\"")
            assertTrue(server.run("rtime reload").contains("[RealTime] 配置已重载。"))
            assertTrue(Regex("现在是 at \\d\\d:\\d\\d \\(").containsMatchIn(server.run("rtime")[0]))
            // An invalid boolean fails the reload with the file name and reason, and status still
            // shows redstone true from the previous load.
            server.write("modules/redstone.yml", "enabled: maybe")
            assertEquals(
                "[RealTime] 重载失败，仍在使用原来的配置：modules/redstone.yml: enabled must be true or false",
                server.run("rtime reload").last(),
            )
            assertTrue(server.run("rtime status").contains("[RealTime] 红石输出模块：true"))
        }
    }

    @Test
    fun `15 tab completes verbs, clock names and free slots`() {
        TestServer.ready(dir).start().use { server ->
            server.createClock("hand", "manual")
            // Clock names come before the verbs, and after slot 0 is placed only slots 1 to 5 are
            // offered.
            assertEquals(
                "[hand, create, place, on, off, remove, status, cleanup, update, reload, help]",
                server.run("tab rtime ").single(),
            )
            server.run("rtime place hand 0 20 64 20")
            assertEquals("[1, 2, 3, 4, 5]", server.run("tab rtime place hand ").single())
            // As player alex, "o" completes to on and off only.
            assertEquals("[on, off]", server.run("as alex tab rtime o").single())
        }
    }

    @Test
    fun `16 placeholders answer the time, the clocks and the switches`() {
        TestServer.ready(dir).start().use { server ->
            server.createClock()
            // The digits come first; the rest are the clock count, the redstone switch, no update,
            // and an unknown placeholder left as typed.
            val answer = server.run("papi %realtime_bcd% %realtime_device_count% %realtime_redstone_enabled% %realtime_update_available% %realtime_nope%").single()
            val (digits, rest) = answer.split(" ", limit = 2)
            assertTrue(digits in recentDigits(), digits)
            assertEquals("1 true false %realtime_nope%", rest)
        }
    }

    @Test
    fun `17 an older device store loads, skips BCD clocks, lists them in status and is rewritten at schema 7`() {
        // A schema 6 store with one BCD clock and one analog minute clock with four outputs is
        // written before start.
        val server = TestServer.ready(dir)
        server.write(
            "data/devices.yml",
            """
            schema-version: 6
            devices:
              - {id: 11111111-1111-1111-1111-111111111111, name: old, world: world, enabled: true, encoding: bcd}
              - id: 22222222-2222-2222-2222-222222222222
                name: kept
                world: world
                enabled: false
                encoding: analog
                resolution: minute
                outputs:
                  - {bit-index: 0, x: 0, y: 64, z: 0}
                  - {bit-index: 1, x: 2, y: 64, z: 0}
                  - {bit-index: 2, x: 4, y: 64, z: 0}
                  - {bit-index: 3, x: 6, y: 64, z: 0}
            cleanup-jobs: []
            """,
        )
        // The BCD clock is listed in status and not loaded, kept loads, and the store is rewritten
        // at schema 7 without old.
        server.start().use {
            assertTrue(
                "[RealTime] 有 1 台旧版 BCD 钟已不再加载（本版本已移除 BCD 编码），请从 devices.yml 里删掉：data/devices.yml: devices[0] (old)"
                    in server.run("rtime status"),
            )
            assertEquals("[RealTime] 钟：kept", server.run("rtime kept")[0])
            val stored = server.file("data/devices.yml").readText()
            assertTrue(stored.startsWith("schema-version: 7"), stored)
            assertFalse("name: old" in stored)
        }
    }
}
