// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/** The fields of a plugin.yml, as SnakeYAML read them. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) { this.yml = yml; }

    public String getName() { return String.valueOf(yml.get("name")); }

    public String getVersion() { return String.valueOf(yml.get("version")); }

    public String getMain() { return String.valueOf(yml.get("main")); }

    public String getAPIVersion() { return yml.containsKey("api-version") ? String.valueOf(yml.get("api-version")) : null; }

    public List<String> getDepend() { return list("depend"); }

    public List<String> getSoftDepend() { return list("softdepend"); }

    public List<String> getLoadBefore() { return list("loadbefore"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
    }

    /** Each node of the permissions section; a missing default is OP, as on a real server. */
    @SuppressWarnings("unchecked")
    public List<Permission> getPermissions() {
        List<Permission> out = new ArrayList<>();
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((name, node) -> {
            String def = String.valueOf(node == null ? "op" : node.getOrDefault("default", "op")).toLowerCase();
            out.add(new Permission(name, switch (def) {
                case "true" -> PermissionDefault.TRUE;
                case "false" -> PermissionDefault.FALSE;
                case "notop", "not op", "!op" -> PermissionDefault.NOT_OP;
                default -> PermissionDefault.OP;
            }));
        });
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object v = yml.get(key);
        return v instanceof List<?> l ? new ArrayList<>((List<String>) l) : new ArrayList<>();
    }
}
