/*
 * Builds the placeholder expansion from the plugin version and state suppliers and registers it.
 * It hands back an untyped handle, which unregister accepts.
 */
package cn.dalrenia.realtime.paper.placeholder

import cn.dalrenia.realtime.paper.command.RuntimeState
import cn.dalrenia.realtime.paper.update.UpdateStatus

object PlaceholderApiBridge {
    fun register(
        pluginVersion: String,
        stateProvider: () -> RuntimeState,
        updateStatus: () -> UpdateStatus = { UpdateStatus.Idle },
    ): Any? {
        val expansion = RealTimePlaceholderExpansion(pluginVersion, stateProvider, updateStatus)
        // A failed registration yields null, so only a non-null handle should be passed to
        // unregister.
        return if (expansion.register()) expansion else null
    }

    /**
     * Any object that is not the expansion type is ignored silently.
     */
    fun unregister(expansion: Any) {
        (expansion as? RealTimePlaceholderExpansion)?.unregister()
    }
}
