/*
 * When a player joins, tells them about an available or downloaded update if they hold the
 * realtime.update permission and updates and player notices are enabled. The update status and
 * runtime state are read through the supplied functions on every join, so each join sees their
 * current values. Each player is told at most once until reset clears the record.
 */
package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.paper.command.RuntimeState
import java.util.Collections
import java.util.UUID
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

class UpdateNotifier(
    private val status: () -> UpdateStatus,
    private val pluginVersion: String,
    private val stateProvider: () -> RuntimeState?,
) : Listener {
    // Players already told about the current update, so each is notified at most once.
    private val notified = Collections.synchronizedSet(linkedSetOf<UUID>())

    /**
     * Empties the record so every permitted player can be told again on their next join.
     */
    fun reset() {
        notified.clear()
    }

    @EventHandler
    fun onPlayerJoin(event: PlayerJoinEvent) {
        // A null runtime state skips the join entirely.
        val state = stateProvider() ?: return
        if (!state.updateConfiguration.enabled || !state.updateConfiguration.notifyPlayers) {
            return
        }
        val player = event.player
        if (!player.hasPermission("realtime.update")) {
            return
        }
        // Only Available and Downloaded statuses produce a message; any other status returns
        // before the player is recorded.
        val message =
            when (val current = status()) {
                is UpdateStatus.Available ->
                    state.messages.render(
                        "command.update.available",
                        mapOf(
                            "version" to current.manifest.version.normalized(),
                            "current" to pluginVersion,
                            "source" to current.manifest.source.configValue,
                        ),
                    )

                is UpdateStatus.Downloaded ->
                    state.messages.render(
                        "command.update.pending",
                        mapOf(
                            "version" to current.manifest.version.normalized(),
                            "file" to current.file.toString(),
                        ),
                    )

                else -> return
            }
        // The player is recorded only after a message exists, so a join under another status does
        // not use up their one notice; add returns false on a repeat.
        if (!notified.add(player.uniqueId)) {
            return
        }
        player.sendMessage(message)
    }
}
