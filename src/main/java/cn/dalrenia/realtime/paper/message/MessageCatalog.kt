/*
 * Turns configured message templates into chat text. A key resolves to its template, or to the key
 * itself if absent. {name} placeholders are filled in, and '&' color codes are applied. render
 * yields a legacy-colored string, while component builds an Adventure Component that inserts
 * placeholder values as plain text. renderComponent adds a click-to-suggest action and hover hint
 * on top of component.
 */
package cn.dalrenia.realtime.paper.message

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextReplacementConfig
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.ChatColor

class MessageCatalog(
    private val messages: Map<String, String>,
) {
    fun render(key: String, placeholders: Map<String, String> = emptyMap()): String {
        // A missing key falls back to the key itself as the template, so unknown keys show up in
        // the output.
        val template = messages[key] ?: key
        // The prefix is seeded first so that a caller-supplied "prefix" entry overrides it. For
        // example, passing "prefix" to "X" makes {prefix} render as X.
        val values = linkedMapOf("prefix" to (messages["prefix"] ?: ""))
        values += placeholders
        // Names with no value keep their braces, so "{who}" with nothing supplied stays "{who}".
        val rendered = PLACEHOLDER.replace(template) { match ->
            values[match.groupValues[1]] ?: match.value
        }
        // Colors are translated after substitution, so '&' codes inside placeholder values also
        // become colors here, unlike in component.
        return ChatColor.translateAlternateColorCodes('&', rendered)
    }

    /**
     * Returns null only when the key is absent from messages; an existing but empty entry still
     * renders.
     */
    fun optional(key: String, placeholders: Map<String, String> = emptyMap()): String? =
        if (messages.containsKey(key)) render(key, placeholders) else null

    fun renderComponent(
        key: String,
        placeholders: Map<String, String> = emptyMap(),
        suggest: String? = null,
    ): Component {
        val component = component(key, placeholders)
        // Without suggest, the component is returned with no click or hover events.
        if (suggest == null) return component
        return component
            .clickEvent(ClickEvent.suggestCommand(suggest))
            .hoverEvent(HoverEvent.showText(Component.text("点击填入 $suggest", NamedTextColor.GRAY)))
    }

    fun component(key: String, placeholders: Map<String, String> = emptyMap()): Component {
        // Supplied placeholders other than the prefix are wrapped in sentinels so that their values
        // are inserted as plain text after legacy color parsing; unknown ones stay as written.
        val template = PLACEHOLDER.replace(messages[key] ?: key) { match ->
            if (match.groupValues[1] == "prefix") {
                // Unlike render, the prefix here always comes from messages even when placeholders
                // has a "prefix" entry, and it is parsed for color codes.
                messages["prefix"] ?: ""
            } else if (match.groupValues[1] in placeholders) {
                "$SENTINEL${match.groupValues[1]}$SENTINEL"
            } else {
                match.value
            }
        }
        var component: Component = LEGACY.deserialize(template)
        // Each supplied name swaps its sentinel pair for a plain text component, so a value such
        // as "&c" stays literal.
        for ((name, value) in placeholders) {
            component = component.replaceText(
                TextReplacementConfig.builder()
                    .matchLiteral("$SENTINEL$name$SENTINEL")
                    .replacement(Component.text(value))
                    .build(),
            )
        }
        return component
    }

    private companion object {
        val LEGACY = LegacyComponentSerializer.legacyAmpersand()
        val PLACEHOLDER = Regex("\\{([a-zA-Z0-9_-]+)\\}")
        const val SENTINEL = "\u0000"
    }
}
