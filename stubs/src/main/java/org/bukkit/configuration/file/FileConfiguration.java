// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file of top-level keys, read and written with SnakeYAML. */
public class FileConfiguration {
    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) { this.values = values; }

    /** For the stand-in host: the file's keys, or none when it is absent. */
    public static FileConfiguration load(File file) throws IOException {
        if (!file.isFile()) { return new FileConfiguration(new LinkedHashMap<>()); }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> map = new Yaml().load(in);
            return new FileConfiguration(map == null ? new LinkedHashMap<>() : map);
        }
    }

    public String getString(String path, String def) {
        Object v = values.get(path);
        return v == null ? def : String.valueOf(v);
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public void set(String path, Object value) { values.put(path, value); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }
}
