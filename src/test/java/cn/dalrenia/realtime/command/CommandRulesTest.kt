/*
 * Checks the command layer from the outside: CommandSyntax.parse turns a split argument line into
 * an Invocation value, and CommandCompletion.complete turns a partial line, a device list, cleanup
 * IDs and a permission check into a list of suggestions. Each test sends literal lines through the
 * two small helpers and compares whole values. An Invalid result must therefore match its message
 * key, its placeholder map and its usage key all at once. The only state the tests share is the
 * fixed device list used for completion.
 */
package cn.dalrenia.realtime.command

import cn.dalrenia.realtime.core.device.LayoutAxis
import cn.dalrenia.realtime.core.device.OutputResolution
import cn.dalrenia.realtime.paper.command.CommandCompletion
import cn.dalrenia.realtime.paper.command.CommandSyntax
import cn.dalrenia.realtime.paper.command.CommandSyntax.Axis
import cn.dalrenia.realtime.paper.command.CommandSyntax.CleanupAction
import cn.dalrenia.realtime.paper.command.CommandSyntax.CoordinateInput
import cn.dalrenia.realtime.paper.command.CommandSyntax.CreateMode
import cn.dalrenia.realtime.paper.command.CommandSyntax.CreateSpec
import cn.dalrenia.realtime.paper.command.CommandSyntax.Invocation
import cn.dalrenia.realtime.paper.command.CompletionDevice
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CommandRulesTest {
    /**
     * An empty line maps to an empty array rather than to split's one-element array holding an
     * empty string, so the Overview case sees no arguments at all. Other lines are split on single
     * spaces only, so a doubled space would produce an empty token.
     */
    private fun parse(line: String) = CommandSyntax.parse(if (line.isEmpty()) emptyArray() else line.split(" ").toTypedArray())

    /**
     * Builds the expected Invalid value. Placeholders go into the map in the order given, and
     * usage stays null unless a case names a syntax key.
     */
    private fun invalid(key: String, vararg placeholders: Pair<String, String>, usage: String? = null) =
        Invocation.Invalid(key, mapOf(*placeholders), usage)

    @Test
    fun `verbs, removed verbs and clock names`() {
        assertEquals(Invocation.Overview, parse(""))
        // An unknown first word is read as a clock name, and its case is kept.
        assertEquals(Invocation.ShowDevice("Clock"), parse("Clock"))
        // Verbs match without regard to case, so INFO reaches the removed info verb, which reports
        // its lowercase name together with the replacement text.
        assertEquals(Invocation.Removed("info", "/rtime 或 /rtime <钟名>"), parse("INFO"))
        // Extra arguments after a verb that takes none fall back to the generic usage error, which
        // carries that verb's syntax key.
        assertEquals(invalid("command.usage", usage = "command.syntax.status"), parse("status now"))
        assertEquals(invalid("command.usage", usage = "command.syntax.toggle"), parse("on"))
        assertEquals(Invocation.Toggle("a", enabled = false), parse("off a"))
        // Update actions are matched against the enum without regard to case.
        assertEquals(Invocation.Update(CommandSyntax.UpdateAction.DOWNLOAD), parse("update DOWNLOAD"))
        assertEquals(invalid("command.usage", usage = "command.syntax.update"), parse("update now"))
        assertEquals(Invocation.HelpVerb("place"), parse("help place"))
        // An unknown help topic keeps the typed spelling in the verb placeholder.
        assertEquals(invalid("command.help.unknown", "verb" to "Fly", usage = "command.syntax.help"), parse("help Fly"))
    }

    @Test
    fun `create names and options`() {
        assertEquals(Invocation.Create("a", CreateSpec()), parse("create a"))
        assertEquals(invalid("command.create.reserved-name", "name" to "Status"), parse("create Status"))
        // A 25-character name fails while the 24-character name below passes, so the reported max
        // is inclusive.
        val long = "x".repeat(25)
        assertEquals(invalid("command.create.invalid-name", "name" to long, "max" to "24"), parse("create $long"))
        assertEquals(Invocation.Create("x".repeat(24), CreateSpec()), parse("create ${"x".repeat(24)}"))
        assertEquals(invalid("command.create.invalid-name", "name" to "a&b", "max" to "24"), parse("create a&b"))
        // minute and second are both resolution options, so giving both counts as a duplicate, and
        // the placeholder carries the later one.
        assertEquals(invalid("command.create.duplicate-option", "value" to "second"), parse("create a minute second"))
        // Options may come in any order. Here ~ becomes Relative(0), a bare number becomes
        // Absolute, ~-2 becomes Relative(-2) and facing north maps to Z_MINUS, while manual and
        // nodisplay given together still yield mode MANUAL.
        assertEquals(
            Invocation.Create(
                "a",
                CreateSpec(
                    OutputResolution.MINUTE, CreateMode.MANUAL,
                    CoordinateInput(Axis.Relative(0), Axis.Absolute(64), Axis.Relative(-2)), LayoutAxis.Z_MINUS,
                ),
            ),
            parse("create a manual minute nodisplay at ~ 64 ~-2 facing north"),
        )
        assertEquals(Invocation.Create("a", CreateSpec(mode = CreateMode.NO_DISPLAY)), parse("create a nodisplay"))
        // A bad coordinate reports all three tokens after at, joined by spaces.
        assertEquals(invalid("command.create.invalid-coordinate", "value" to "1 x 3"), parse("create a at 1 x 3"))
        // Fewer than three tokens after at is a separate error with no placeholders.
        assertEquals(invalid("command.create.missing-coordinates"), parse("create a at 1 2"))
        assertEquals(invalid("command.create.missing-facing"), parse("create a facing"))
        assertEquals(invalid("command.create.invalid-facing", "value" to "up"), parse("create a facing up"))
        assertEquals(invalid("command.create.unknown-option", "value" to "fast"), parse("create a fast"))
    }

    @Test
    fun `place slots and coordinates`() {
        // Place without coordinates leaves the position null.
        assertEquals(Invocation.Place("a", 0, null), parse("place a 0"))
        assertEquals(
            Invocation.Place("a", 5, CoordinateInput(Axis.Absolute(1), Axis.Relative(1), Axis.Absolute(-3))),
            parse("place a 5 1 ~1 -3"),
        )
        // -03 is echoed as -3, so the slot is read as a number before it is refused.
        assertEquals(invalid("command.place.invalid-slot", "value" to "-3"), parse("place a -03"))
        assertEquals(invalid("command.place.invalid-slot", "value" to "x"), parse("place a x"))
        // Two trailing tokens are neither zero nor three coordinates, so the whole form is a usage
        // error.
        assertEquals(invalid("command.usage", usage = "command.syntax.place"), parse("place a 1 2"))
        // The slot is 1, and the three tokens after it are checked together; ~z fails because a
        // number must follow ~.
        assertEquals(invalid("command.place.invalid-coordinates", "value" to "1 2 ~z"), parse("place a 1 1 2 ~z"))
    }

    @Test
    fun `cleanup references`() {
        assertEquals(Invocation.Cleanup(CleanupAction.List), parse("cleanup"))
        // The reference is kept as typed, uppercase included.
        assertEquals(Invocation.Cleanup(CleanupAction.Retry("ABCD")), parse("cleanup retry ABCD"))
        assertEquals(Invocation.Cleanup(CleanupAction.Dismiss("12345678-1234-1234-1234-123456789abc")), parse("cleanup dismiss 12345678-1234-1234-1234-123456789abc"))
        // abc is refused while ABCD passes, so three characters are too few.
        assertEquals(invalid("command.cleanup.invalid-id", "id" to "abc"), parse("cleanup retry abc"))
        // A missing reference reaches the same check with an empty id.
        assertEquals(invalid("command.cleanup.invalid-id", "id" to ""), parse("cleanup dismiss"))
        assertEquals(invalid("command.usage", usage = "command.syntax.cleanup"), parse("cleanup retry abcd more"))
        assertEquals(invalid("command.usage", usage = "command.syntax.cleanup"), parse("cleanup purge"))
        // Normalizing drops dashes and lowercases the rest, so AB-CD-12 becomes abcd12.
        assertEquals("abcd12", CommandSyntax.normalizeCleanupReference("AB-CD-12"))
    }

    @Test
    fun `near verbs share the first letter and lie within two edits`() {
        assertEquals("create", CommandSyntax.suggestVerbFor("creat"))
        // plcae differs from place in two positions and is still suggested.
        assertEquals("place", CommandSyntax.suggestVerbFor("plcae"))
        // of gets no suggestion even though it is one edit away from off.
        assertNull(CommandSyntax.suggestVerbFor("of"))
        assertNull(CommandSyntax.suggestVerbFor("xyzzy"))
    }

    /**
     * The completion expectations depend on these values: Clock has four slots with 0 and 1 in its
     * set and completes to 2 and 3, while full has two slots that are both in its set and
     * completes to 0 and 1.
     */
    private val devices = listOf(CompletionDevice("Clock", true, 4, setOf(0, 1)), CompletionDevice("full", false, 2, setOf(0, 1)))

    /**
     * Unlike parse, the line is always split, so an empty line is one empty token and a trailing
     * space leaves an empty last token to complete. The permission check grants only the listed
     * nodes.
     */
    private fun complete(line: String, vararg permissions: String) =
        CommandCompletion.complete(line.split(" ").toTypedArray(), devices, listOf("abcd1234"), { it in permissions })

    @Test
    fun `completion follows the sender's permissions`() {
        // With no permissions, only help is offered.
        assertEquals(listOf("help"), complete(""))
        // The view node adds the clock names, listed before the verbs status, cleanup and help.
        assertEquals(listOf("Clock", "full", "status", "cleanup", "help"), complete("", "realtime.device.view"))
        // The prefix c matches Clock as well, so prefix matching ignores case, and the edit node
        // brings in create.
        assertEquals(listOf("Clock", "create", "cleanup"), complete("c", "realtime.device.view", "realtime.device.edit"))
        // Without the edit node, create's arguments complete to nothing.
        assertEquals(emptyList<String>(), complete("create a ", "realtime.device.view"))
        assertEquals(listOf("retry"), complete("cleanup r", "realtime.device.view"))
        assertEquals(emptyList<String>(), complete("cleanup retry ", "realtime.device.view"))
        // Cleanup IDs are offered only when the retire node is granted.
        assertEquals(listOf("abcd1234"), complete("cleanup retry ", "realtime.device.view", "realtime.device.retire"))
    }

    @Test
    fun `completion offers what is still missing`() {
        val edit = "realtime.device.edit"
        // clock finds Clock, so the device lookup ignores case.
        assertEquals(listOf("2", "3"), complete("place clock ", edit))
        assertEquals(listOf("0", "1"), complete("place full ", edit))
        // After two of the three coordinates, only ~ is offered for the last one.
        assertEquals(listOf("~"), complete("place clock 2 ~ ", edit))
        // Once minute is given, the other resolution drops out and the remaining options follow in
        // a fixed order.
        assertEquals(listOf("manual", "nodisplay", "at", "facing"), complete("create a minute ", edit))
        assertEquals(listOf("~"), complete("create a at 1 ", edit))
        assertEquals(listOf("north", "south", "east", "west"), complete("create a facing ", edit))
        // A complete at clause removes at, while both resolutions come back because none has been
        // chosen yet.
        assertEquals(listOf("minute", "second", "manual", "nodisplay", "facing"), complete("create a at 1 2 3 ", edit))
    }
}
