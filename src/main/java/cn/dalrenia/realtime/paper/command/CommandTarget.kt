package cn.dalrenia.realtime.paper.command

import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

/**
 * The narrow slice of the command sender surface the handlers actually use.
 */
interface CommandTarget {
    val actorName: String

    /** UUID of the sender, if it has one. */
    val actorId: UUID?

    fun hasPermission(permission: String): Boolean

    /**
     * The primitive every message reaches; the Component overload funnels into it.
     */
    fun sendMessage(message: String)

    /**
     * Placement input (exact position, facing, look target) for senders that can place devices;
     * null by default.
     */
    val placement: PlayerPlacement?
        get() = null

    /** Runs work on behalf of the sender's owner; the default runs it immediately. */
    fun runOnOwner(action: () -> Unit) = action()

    /** Sends a component by flattening it to the legacy section-sign text the plain-string surface takes. */
    fun sendMessage(message: Component) {
        // Formatting is kept only as far as section-sign codes can express it, so implementers
        // need only the String overload.
        val legacy = LegacyComponentSerializer.legacySection().serialize(message)
        sendMessage(legacy)
    }
}
