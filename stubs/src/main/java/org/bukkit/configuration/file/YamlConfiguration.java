// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A YAML document addressed by dotted paths ("limits.max-devices") through nested maps. */
public class YamlConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    public void load(File file) throws IOException, InvalidConfigurationException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Object document;
        try {
            document = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (document != null && !(document instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        root = new LinkedHashMap<>();
        // Only top-level keys become strings here. Nested keys such as 1 stay Integers, so
        // get("a.1") misses them, while Bukkit turns keys into strings at every level.
        if (document != null) {
            ((Map<?, ?>) document).forEach((key, value) -> root.put(String.valueOf(key), value));
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        String text = new Yaml(new Representer(options), options).dump(root);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    public Object get(String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            // Nested sections stay plain Maps here, so get on a section path returns a Map;
            // Bukkit's load turns them into ConfigurationSection objects.
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof Map ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                section.put(parts[i], next);
            }
            section = (Map<String, Object>) next;
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }
}
