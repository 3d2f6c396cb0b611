/*
 * Exposes one call that returns a snapshot of redstone device diagnostics.
 */
package cn.dalrenia.realtime.paper.device

interface DeviceDiagnostics {
    fun snapshot(): RedstoneDiagnosticsSnapshot
}
