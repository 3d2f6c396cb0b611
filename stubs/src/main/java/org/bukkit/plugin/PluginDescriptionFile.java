// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The parsed plugin.yml. */
public class PluginDescriptionFile {
    private final Map<?, ?> values;

    public PluginDescriptionFile(InputStream stream) {
        Object document = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        values = document instanceof Map ? (Map<?, ?>) document : Map.of();
        if (getName() == null || getMain() == null || getVersion() == null) {
            // Bukkit throws the checked InvalidDescriptionException here instead.
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
    }

    public String getName() {
        return text("name");
    }

    public String getVersion() {
        return text("version");
    }

    public String getMain() {
        return text("main");
    }

    /** Command names with their aliases. */
    public Map<String, java.util.List<String>> getCommands() {
        Map<String, java.util.List<String>> commands = new LinkedHashMap<>();
        if (values.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, body) -> {
                java.util.List<String> aliases = new java.util.ArrayList<>();
                // Aliases are read only as a list; Bukkit also accepts one alias written as a
                // plain string.
                if (body instanceof Map<?, ?> entry && entry.get("aliases") instanceof java.util.List<?> list) {
                    list.forEach(alias -> aliases.add(String.valueOf(alias)));
                }
                commands.put(String.valueOf(name), aliases);
            });
        }
        return commands;
    }

    private String text(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
