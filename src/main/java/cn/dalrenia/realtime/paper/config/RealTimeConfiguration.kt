package cn.dalrenia.realtime.paper.config

import java.time.ZoneId
import java.util.Locale

/**
 * 插件的不可变运行参数集合。
 */
data class RealTimeConfiguration(
    val generalEnabled: Boolean,
    val zoneId: ZoneId,
    val locale: Locale,
    val debugLogging: Boolean,
    val commandFormat: String,
    val messages: Map<String, String>,
    val migratedMessages: List<String> = emptyList(),
)
