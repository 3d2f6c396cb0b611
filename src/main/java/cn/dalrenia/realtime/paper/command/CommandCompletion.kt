/*
 * Computes tab-completion suggestions for the plugin command from the typed words, the known
 * devices, the cleanup job ids and a permission check. The last word is treated as the partial
 * word being typed and the earlier words as context. With no context, the top-level words the
 * sender may use are offered. Otherwise the lowercased first word picks a branch that builds
 * candidates, with create keywords handled by createCandidates. Every branch ends in a
 * case-insensitive prefix filter against the partial word, and nothing is stored between calls.
 */
package cn.dalrenia.realtime.paper.command

import cn.dalrenia.realtime.core.device.OutputResolution

/**
 * Context-aware tab-completion for the plugin command. Suggestions are limited to what the caller
 * holds the permission for, so a subcommand the sender cannot run is never offered.
 */
object CommandCompletion {
    private val FACINGS = listOf("north", "south", "east", "west")

    private const val AT = "at"
    private const val RELATIVE = "~"
    private const val FACING = "facing"
    private const val MANUAL = "manual"
    private const val NO_DISPLAY = "nodisplay"
    private const val RETRY = "retry"
    private const val DISMISS = "dismiss"

    fun complete(
        args: Array<String>,
        devices: List<CompletionDevice>,
        cleanupJobIds: List<String>,
        hasPermission: (String) -> Boolean,
    ): List<String> {
        if (args.isEmpty()) return emptyList()
        // Example: ["place","clock",""] gives raw "" and context ["place","clock"], so slot
        // numbers for device clock are suggested.
        val raw = args[args.lastIndex]
        val context = args.dropLast(1)

        if (context.isEmpty()) {
            return matching(
                raw,
                buildList {
                    if (hasPermission("realtime.device.view")) addAll(devices.map { it.name })
                    if (hasPermission("realtime.device.edit")) {
                        add("create")
                        add("place")
                    }
                    if (hasPermission("realtime.device.toggle")) {
                        add("on")
                        add("off")
                    }
                    if (hasPermission("realtime.device.retire")) add("remove")
                    if (hasPermission("realtime.device.view")) {
                        add("status")
                        add("cleanup")
                    }
                    if (hasPermission("realtime.update")) add("update")
                    if (hasPermission("realtime.admin")) add("reload")
                    // help is offered with no permission check, so every sender gets at least this
                    // one suggestion.
                    add("help")
                },
            )
        }

        return when (context[0].lowercase()) {
            "create" ->
                if (hasPermission("realtime.device.edit")) {
                    createCandidates(context.drop(1), raw) { matching(raw, it) }
                } else {
                    emptyList()
                }
            "on", "off" ->
                if (context.size == 1 && hasPermission("realtime.device.toggle")) {
                    matching(raw, devices.map { it.name })
                } else {
                    emptyList()
                }
            "remove" ->
                if (context.size == 1 && hasPermission("realtime.device.retire")) {
                    matching(raw, devices.map { it.name })
                } else {
                    emptyList()
                }
            "place" ->
                when {
                    !hasPermission("realtime.device.edit") -> emptyList()
                    context.size == 1 -> matching(raw, devices.map { it.name })
                    // Context size 2 means the slot index is being typed; sizes 3 to 5 mean a
                    // coordinate is being typed, so only "~" is offered; anything after that gets
                    // no suggestions.
                    context.size in 3..5 -> matching(raw, listOf(RELATIVE))
                    context.size > 5 -> emptyList()
                    else -> {
                        // The device name is matched case-insensitively, and an unknown name
                        // yields no suggestions.
                        val device = devices.firstOrNull { it.name.equals(context[1], ignoreCase = true) }
                            ?: return emptyList()
                        val unplaced = (0 until device.slots).filter { it !in device.placedSlots }
                        // When every slot is already placed, all slot indices are offered again.
                        // For example, with 3 slots and placed {0,2} only "1" is offered, but with
                        // placed {0,1,2} "0", "1" and "2" are offered.
                        val candidates = unplaced.ifEmpty { (0 until device.slots).toList() }
                        matching(raw, candidates.map { it.toString() })
                    }
                }
            "cleanup" ->
                when {
                    !hasPermission("realtime.device.view") -> emptyList()
                    context.size == 1 -> matching(raw, listOf(RETRY, DISMISS))
                    context.size == 2 &&
                        (
                            context[1].equals(RETRY, ignoreCase = true) ||
                                context[1].equals(DISMISS, ignoreCase = true)
                        ) -> {
                        // Job ids need the retire permission in addition to the view permission
                        // checked above.
                        if (hasPermission("realtime.device.retire")) {
                            matching(raw, cleanupJobIds)
                        } else {
                            emptyList()
                        }
                    }
                    else -> emptyList()
                }
            "update" ->
                if (context.size == 1 && hasPermission("realtime.update")) {
                    matching(raw, listOf("check", "download"))
                } else {
                    emptyList()
                }
            else -> emptyList()
        }
    }

    private fun createCandidates(
        rest: List<String>,
        raw: String,
        matching: (List<String>) -> List<String>,
    ): List<String> {
        // The first word of rest is the device name, so nothing is offered while it is being
        // typed, and keywords skips it.
        if (rest.isEmpty()) return emptyList()
        val keywords = rest.drop(1).map { it.lowercase() }
        // The last "at" counts, so for keywords ["second","at","1","2"] at is 1 and only two
        // values follow, which offers "~".
        val at = keywords.lastIndexOf(AT)
        // Fewer than three values after "at" means a coordinate is still being typed.
        if (at >= 0 && keywords.size - at - 1 < 3) return matching(listOf(RELATIVE))
        // Right after "facing" only the four directions are offered.
        if (keywords.lastOrNull() == FACING) return matching(FACINGS)
        val present = keywords.toSet()
        // Once the minute or second value is present, no resolution values are offered; each other
        // keyword is offered only until it appears.
        val positional = present.any { it == OutputResolution.MINUTE.configValue || it == OutputResolution.SECOND.configValue }
        return matching(
            buildList {
                if (!positional) addAll(OutputResolution.entries.map { it.configValue })
                if (MANUAL !in present) add(MANUAL)
                if (NO_DISPLAY !in present) add(NO_DISPLAY)
                if (AT !in present) add(AT)
                if (FACING !in present) add(FACING)
            },
        )
    }

    /**
     * An empty raw matches every option, so all candidates are returned when nothing has been
     * typed yet.
     */
    private fun matching(
        raw: String,
        options: List<String>,
    ): List<String> = options.filter { it.startsWith(raw, ignoreCase = true) }
}
