/*
 * Turns the argument array of `/rtime` into an `Invocation` value without side effects. `parse`
 * lowercases the first token and checks removed verbs first. It then hands the remaining tokens to
 * a per-verb parser, and any other first token becomes `ShowDevice`. Argument errors are returned
 * as `Invocation.Invalid` values carrying a message key, placeholders and an optional syntax key,
 * never thrown. `create` and `place` share `parseCoordinates` and `parseAxis` for absolute or
 * `~`-relative axes, and `suggestVerbFor` offers a typo correction by edit distance.
 */
package cn.dalrenia.realtime.paper.command

import cn.dalrenia.realtime.core.device.LayoutAxis
import cn.dalrenia.realtime.core.device.OutputResolution
import java.util.Locale

object CommandSyntax {
    /**
     * Same literal key that `usage()` puts into the `Invalid` it builds.
     */
    const val USAGE_KEY = "command.usage"

    /**
     * Used by `parseCreate` when no resolution token is given, and as the `CreateSpec` default.
     */
    val DEFAULT_RESOLUTION = OutputResolution.SECOND
    const val CREATE = "create"
    const val ON = "on"
    const val OFF = "off"
    const val PLACE = "place"
    const val REMOVE = "remove"
    const val STATUS = "status"
    const val CLEANUP = "cleanup"
    const val UPDATE = "update"
    const val HELP = "help"
    const val RELOAD = "reload"
    /**
     * Order matters to `suggestVerbFor`: `minByOrNull` keeps the first of equally close verbs, so
     * an earlier verb wins a tie. `parseHelp` also checks membership here.
     */
    val VERBS = listOf(CREATE, ON, OFF, PLACE, REMOVE, STATUS, CLEANUP, UPDATE, HELP, RELOAD)
    /**
     * Both update arguments are compared after lowercasing, so `CHECK` also matches.
     */
    const val UPDATE_CHECK = "check"
    const val UPDATE_DOWNLOAD = "download"

    /** Removed verbs, each with its replacement shown to the player. */
    private val REMOVED_VERBS = mapOf(
        "info" to "/rtime 或 /rtime <钟名>",
        "list" to "/rtime",
        "device" to "/rtime create、/rtime place 等",
        "demo" to "/rtime create <名字>",
        "set" to "/rtime place",
        "now" to "/rtime",
    )

    /** Command verbs plus removed verbs: neither may be used as a device name. */
    val RESERVED_NAMES: Set<String> = VERBS.toSet() + REMOVED_VERBS.keys

    /** Syntax message key per verb. */
    val SYNTAX_KEYS = mapOf(
        CREATE to "command.syntax.create",
        ON to "command.syntax.toggle",
        OFF to "command.syntax.toggle",
        PLACE to "command.syntax.place",
        REMOVE to "command.syntax.remove",
        STATUS to "command.syntax.status",
        CLEANUP to "command.syntax.cleanup",
        UPDATE to "command.syntax.update",
        HELP to "command.syntax.help",
        RELOAD to "command.syntax.reload",
    )

    const val OVERVIEW_SYNTAX_KEY = "command.syntax.time"

    const val DEVICE_SYNTAX_KEY = "command.syntax.device"

    /**
     * Only `parseCreate` enforces this, and it also passes the value as the "max" placeholder.
     * Other verbs accept names of any length.
     */
    const val MAX_NAME_LENGTH = 24

    /** Characters not allowed in a device name. */
    private const val INVALID_NAME_CHARS = "&§{} \t"

    /** The shortest prefix accepted for /rtime cleanup retry|dismiss. */
    const val CLEANUP_REFERENCE_MIN_LENGTH = 4

    /**
     * Bounds only the hex-digit branch. A dashed UUID is 36 characters and is accepted by
     * `UUID_PATTERN` instead.
     */
    private const val CLEANUP_REFERENCE_MAX_LENGTH = 32

    /** Strips dashes and lowercases, so references compare regardless of case and dashes. */
    fun normalizeCleanupReference(reference: String): String =
        reference.replace("-", "").lowercase(Locale.ROOT)

    /** A cleanup reference is either a UUID (any case) or 4 to 32 hex digits. */
    fun isCleanupReference(reference: String): Boolean =
        UUID_PATTERN.matches(reference) ||
            (reference.length in CLEANUP_REFERENCE_MIN_LENGTH..CLEANUP_REFERENCE_MAX_LENGTH &&
                reference.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
    /**
     * Matches only the dashed 8-4-4-4-12 form. A dashless 32-digit UUID passes through the hex
     * branch instead. Partial dashes such as "ab-cd" fail both branches, because a dash is not a
     * hex digit.
     */
    private val UUID_PATTERN = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /**
     * Result of `parse`, with one variant per command form. Error and removed-verb outcomes are
     * variants too, so callers match one sealed type instead of catching exceptions.
     */
    sealed interface Invocation {
        /** The argument-free command. */
        data object Overview : Invocation

        // Holds the first token in its typed case. Any tokens after it are ignored by `parse`.
        data class ShowDevice(val name: String) : Invocation

        data class Create(val name: String, val spec: CreateSpec) : Invocation

        // `enabled` is true for `on` and false for `off`. Both come through `parseToggle`.
        data class Toggle(val name: String, val enabled: Boolean) : Invocation

        // `parsePlace` always sets `slot` to a non-negative number. `coordinates` is null when
        // only a name and slot were given.
        data class Place(
            val name: String,
            val slot: Int?,
            val coordinates: CoordinateInput?,
        ) : Invocation
        data class Remove(val name: String) : Invocation
        data object Status : Invocation
        data class Cleanup(val action: CleanupAction) : Invocation
        data class Update(val action: UpdateAction) : Invocation
        data object Help : Invocation
        // `verb` is lowercase and is always one of `VERBS`.
        data class HelpVerb(val verb: String) : Invocation
        data object Reload : Invocation

        /** A removed verb, answered with the replacement to use. */
        data class Removed(val verb: String, val replacement: String) : Invocation

        /** Argument error as a message key plus placeholders. */
        data class Invalid(
            val key: String,
            val placeholders: Map<String, String> = emptyMap(),
            // Syntax key of the verb whose usage to show, if any.
            val usageKey: String? = null,
        ) : Invocation
    }

    data class Coordinates(val x: Int, val y: Int, val z: Int)

    /** One axis: an absolute block coordinate, or an offset from the sender. */
    sealed interface Axis {
        data class Absolute(val value: Int) : Axis

        /**
         * A bare `~` is stored as offset 0.
         */
        data class Relative(val offset: Int) : Axis
    }

    /**
     * Coordinates for /rtime create at and /rtime place; any axis may be
     * absolute or `~` relative to the sender.
     */
    data class CoordinateInput(val x: Axis, val y: Axis, val z: Axis) {
        /**
         * True if any axis is relative. An input that is absolute on all three axes can be
         * resolved without the sender's position.
         */
        val needsSender: Boolean
            get() = x is Axis.Relative || y is Axis.Relative || z is Axis.Relative
    }

    /**
     * How a clock's display block is treated at creation.
     *
     * @property DISPLAY `/rtime create` default.
     * @property NO_DISPLAY `nodisplay`.
     * @property MANUAL `manual`.
     */
    enum class CreateMode { DISPLAY, NO_DISPLAY, MANUAL }

    /**
     * Everything parsed out of (or defaulted by) a create command.
     *
     * @property resolution Output resolution (default second).
     * @property mode Placement mode (default [CreateMode.DISPLAY]).
     * @property at Explicit coordinates, or null.
     * @property facing Facing of the display block, or null.
     */
    data class CreateSpec(
        val resolution: OutputResolution = DEFAULT_RESOLUTION,
        val mode: CreateMode = CreateMode.DISPLAY,
        val at: CoordinateInput? = null,
        val facing: LayoutAxis? = null,
    )

    /**
     * `CHECK` is also produced when `update` has no argument.
     */
    enum class UpdateAction { CHECK, DOWNLOAD }

    /**
     * `List` is produced only when `cleanup` has no argument. `Retry` and `Dismiss` keep the
     * reference as typed; it is not normalized.
     */
    sealed interface CleanupAction {
        data object List : CleanupAction
        data class Retry(val reference: String) : CleanupAction
        data class Dismiss(val reference: String) : CleanupAction
    }

    /**
     * Removed verbs are checked before the `when`, so they never fall through to `ShowDevice`. For
     * example, `/rtime INFO` yields `Removed("info", …)`, while `/rtime Lobby x` yields
     * `ShowDevice("Lobby")`.
     */
    fun parse(args: Array<String>): Invocation {
        if (args.isEmpty()) return Invocation.Overview

        // `Locale.ROOT` keeps case mapping independent of the server's default locale.
        val verb = args[0].lowercase(Locale.ROOT)
        val rest = args.drop(1)
        REMOVED_VERBS[verb]?.let { return Invocation.Removed(verb, it) }
        return when (verb) {
            CREATE -> parseCreate(rest)
            ON, OFF -> parseToggle(verb, rest)
            PLACE -> parsePlace(rest)
            REMOVE -> parseName(verb, rest) { Invocation.Remove(it) }
            // `status` and `reload` accept no arguments. Anything extra produces the usage
            // message.
            STATUS -> if (rest.isEmpty()) Invocation.Status else usage(STATUS)
            CLEANUP -> parseCleanup(rest)
            UPDATE -> parseUpdate(rest)
            HELP -> parseHelp(rest)
            RELOAD -> if (rest.isEmpty()) Invocation.Reload else usage(RELOAD)
            else -> Invocation.ShowDevice(args[0])
        }
    }

    private fun parseToggle(verb: String, rest: List<String>): Invocation =
        parseName(verb, rest) { Invocation.Toggle(it, enabled = verb == ON) }

    /**
     * No argument gives `Help`, and more than one gives usage. A removed verb answers with its
     * replacement. An unknown verb is echoed back in its original case.
     */
    private fun parseHelp(rest: List<String>): Invocation {
        val token = rest.firstOrNull() ?: return Invocation.Help
        if (rest.size != 1) return usage(HELP)
        val verb = token.lowercase(Locale.ROOT)
        REMOVED_VERBS[verb]?.let { return Invocation.Removed(verb, it) }
        if (verb in VERBS) return Invocation.HelpVerb(verb)

        return Invocation.Invalid(
            key = "command.help.unknown",
            placeholders = mapOf("verb" to token),
            usageKey = SYNTAX_KEYS[HELP],
        )
    }

    /**
     * Requires exactly one token after the verb. The name is not checked against reserved names or
     * length here; only `parseCreate` does that.
     */
    private fun parseName(
        verb: String,
        rest: List<String>,
        build: (String) -> Invocation,
    ): Invocation {
        if (rest.size != 1) return usage(verb)

        return build(rest.single())
    }

    /**
     * Validates the name first, then walks the option tokens. Example:
     * `["lobby","nodisplay","at","~","64","~-2"]` sets mode `NO_DISPLAY` at index 1. At index 2,
     * `at` consumes three axes (Relative(0), Absolute(64), Relative(-2)), which moves index to
     * 2+1+3 = 6, ending the loop.
     */
    private fun parseCreate(rest: List<String>): Invocation {
        val name = rest.firstOrNull() ?: return usage(CREATE)
        // The reserved check ignores case, so "Create" or "INFO" is refused as a device name.
        if (name.lowercase(Locale.ROOT) in RESERVED_NAMES) {
            return Invocation.Invalid("command.create.reserved-name", mapOf("name" to name))
        }

        // The forbidden characters include space and tab.
        if (name.length > MAX_NAME_LENGTH || name.any { it in INVALID_NAME_CHARS }) {
            return Invocation.Invalid("command.create.invalid-name", mapOf("name" to name, "max" to MAX_NAME_LENGTH.toString()))
        }

        // Trailing options: a repeated option is an error
        var resolution: OutputResolution? = null
        // `manual` and `nodisplay` may repeat without error. Unlike the other options they have no
        // duplicate check.
        var mode = CreateMode.DISPLAY
        var at: CoordinateInput? = null
        var facing: LayoutAxis? = null

        // Starts at 1 because `rest[0]` is the name.
        var index = 1
        while (index < rest.size) {
            when (val token = rest[index].lowercase(Locale.ROOT)) {
                // Tokens are lowercased first, so a resolution token matches only when its
                // lowercase form equals the `configValue`.
                OutputResolution.MINUTE.configValue, OutputResolution.SECOND.configValue -> {
                    if (resolution != null) {
                        return Invocation.Invalid("command.create.duplicate-option", mapOf("value" to rest[index]))
                    }

                    resolution = OutputResolution.fromConfig(token)
                    index += 1
                }
                "manual" -> {
                    mode = CreateMode.MANUAL // manual takes precedence over nodisplay
                    index += 1
                }
                "nodisplay" -> {
                    // `nodisplay` after `manual` leaves `MANUAL`, so the order of these two
                    // options does not matter.
                    if (mode != CreateMode.MANUAL) mode = CreateMode.NO_DISPLAY
                    index += 1
                }
                "at" -> {
                    if (at != null) return Invocation.Invalid("command.create.duplicate-option", mapOf("value" to rest[index]))
                    val tail = rest.drop(index + 1)
                    // The error is chosen by how many tokens follow `at`. `at 1 x` reports missing
                    // coordinates, while `at 1 x 3` reports the invalid value "1 x 3".
                    val parsed = parseCoordinates(tail) ?: return if (tail.size >= 3) {
                        Invocation.Invalid("command.create.invalid-coordinate", mapOf("value" to tail.take(3).joinToString(" ")))
                    } else {
                        Invocation.Invalid("command.create.missing-coordinates")
                    }
                    at = parsed.first
                    // `parsed.second` is always 3, so this skips `at` plus its three axes.
                    index += 1 + parsed.second
                }
                "facing" -> {
                    if (facing != null) return Invocation.Invalid("command.create.duplicate-option", mapOf("value" to rest[index]))
                    // The facing value is passed on as typed, and error messages echo it in that
                    // case.
                    val value = rest.getOrNull(index + 1) ?: return Invocation.Invalid("command.create.missing-facing")

                    facing = LayoutAxis.fromFacing(value) ?: return Invocation.Invalid("command.create.invalid-facing", mapOf("value" to value))
                    index += 2
                }
                else -> return Invocation.Invalid("command.create.unknown-option", mapOf("value" to rest[index]))
            }
        }

        // `resolution` stays nullable until here so that an explicit token can be told apart from
        // the default for duplicate detection.
        return Invocation.Create(name, CreateSpec(resolution ?: DEFAULT_RESOLUTION, mode, at, facing))
    }

    /** `/rtime place <name> <slot> [<x> <y> <z>]`. */
    private fun parsePlace(rest: List<String>): Invocation {
        // Accepts exactly 2 tokens (name, slot) or 5 (name, slot, x, y, z).
        val name = rest.firstOrNull() ?: return usage(PLACE)
        val slotToken = rest.getOrNull(1) ?: return usage(PLACE)
        val slot = slotToken.toIntOrNull() ?: return Invocation.Invalid(
            key = "command.place.invalid-slot",
            placeholders = mapOf("value" to slotToken),
        )

        // The placeholder is the parsed number, so "-03" is reported as "-3". "-0" parses to 0 and
        // is accepted.
        if (slot < 0) {
            return Invocation.Invalid(
                key = "command.place.invalid-slot",
                placeholders = mapOf("value" to slot.toString()),
            )
        }

        // Three, four, or more than five tokens fall to usage.
        val input = when (rest.size) {
            2 -> null
            // Exactly three tokens remain here, so `parseCoordinates` consumes all of them.
            5 -> parseCoordinates(rest.drop(2))?.first
                ?: return Invocation.Invalid(
                    key = "command.place.invalid-coordinates",
                    placeholders = mapOf("value" to rest.drop(2).joinToString(" ")),
                )
            else -> return usage(PLACE)
        }

        return Invocation.Place(name, slot, input)
    }

    private fun parseUpdate(rest: List<String>): Invocation =
        when (rest.size) {
            0 -> Invocation.Update(UpdateAction.CHECK)
            1 -> when (rest[0].lowercase(Locale.ROOT)) {
                UPDATE_CHECK -> Invocation.Update(UpdateAction.CHECK)
                UPDATE_DOWNLOAD -> Invocation.Update(UpdateAction.DOWNLOAD)
                else -> usage(UPDATE)
            }
            else -> usage(UPDATE)
        }

    /**
     * Checks run in order: action, then reference, then argument count. `retry zz extra` therefore
     * reports an invalid id, but `retry abcd extra` reports usage. `cleanup list` gives usage,
     * because only the bare command lists.
     */
    private fun parseCleanup(rest: List<String>): Invocation {
        val action = rest.firstOrNull()?.lowercase(Locale.ROOT)
            ?: return Invocation.Cleanup(CleanupAction.List)

        if (action != "retry" && action != "dismiss") return usage(CLEANUP)

        val reference = rest.getOrNull(1)
        if (reference == null || !isCleanupReference(reference)) {
            // A missing reference is reported as an invalid id with an empty "id" placeholder.
            return Invocation.Invalid("command.cleanup.invalid-id", mapOf("id" to (reference ?: "")))
        }

        if (rest.size != 2) return usage(CLEANUP)

        // The action was already limited to retry or dismiss, so anything that is not retry is
        // dismiss.
        return Invocation.Cleanup(
            if (rest[0].equals("retry", ignoreCase = true)) CleanupAction.Retry(reference) else CleanupAction.Dismiss(reference),
        )
    }

    /**
     * Returns the parsed input together with the number of tokens consumed (always 3). Tokens
     * beyond the third are left for the caller. Any missing or unparsable axis yields null.
     */
    private fun parseCoordinates(tokens: List<String>): Pair<CoordinateInput, Int>? {
        val x = parseAxis(tokens.getOrNull(0)) ?: return null
        val y = parseAxis(tokens.getOrNull(1)) ?: return null
        val z = parseAxis(tokens.getOrNull(2)) ?: return null
        return CoordinateInput(x, y, z) to 3
    }

    /**
     * "~5" gives Relative(5) and "~-3" gives Relative(-3). "~~", a non-number, or a value outside
     * the Int range gives null.
     */
    private fun parseAxis(token: String?): Axis? = when {
        token == null -> null
        token == "~" -> Axis.Relative(0)
        token.startsWith("~") -> Axis.Relative((token.drop(1).toIntOrNull() ?: return null))
        else -> Axis.Absolute(token.toIntOrNull() ?: return null)
    }

    /**
     * `on` and `off` map to the same toggle syntax key.
     */
    private fun usage(verb: String) = Invocation.Invalid(key = "command.usage", usageKey = SYNTAX_KEYS[verb])

    /**
     * The closest known verb when an unknown first token looks like a typo, or
     * null when nothing is plausibly close. Candidates must share the first
     * letter and lie within edit distance 2.
     */
    fun suggestVerbFor(token: String): String? {
        // Tokens shorter than three characters get no suggestion. Example: "relod" is compared
        // with `remove` (distance 3, filtered out) and `reload` (distance 1), so `reload` is
        // returned.
        val lower = token.lowercase(Locale.ROOT)
        if (lower.length < 3) return null

        return VERBS
            .filter { it[0] == lower[0] }
            .map { it to editDistance(lower, it) }
            .filter { it.second <= 2 }
            .minByOrNull { it.second }
            ?.first
    }

    // Levenshtein distance with two rolling rows.
    private fun editDistance(left: String, right: String): Int {
        // Row j starts as the cost of building the first j characters of `right` from nothing. An
        // empty `left` therefore returns `right.length`.
        var previous = IntArray(right.length + 1) { it }
        var current = IntArray(right.length + 1)

        for (i in left.indices) {
            // Turning the first i+1 characters of `left` into an empty string costs i+1 deletions.
            current[0] = i + 1
            for (j in right.indices) {
                val substitution = previous[j] + if (left[i] == right[j]) 0 else 1

                // Takes the minimum of deletion (from the row above), insertion (from the cell to
                // the left), and substitution. For example, "stauts" against "status" ends at 2:
                // two substitutions.
                current[j + 1] = minOf(previous[j + 1] + 1, current[j] + 1, substitution)
            }

            // Swapping the rows reuses both arrays. The old row is fully overwritten on the next
            // pass.
            val temp = previous

            previous = current
            current = temp
        }

        // After the swap, `previous` holds the last computed row, so its final cell is the full
        // distance.
        return previous[right.length]
    }
}
