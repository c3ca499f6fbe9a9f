// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public class PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<Listener, Plugin>> listeners = new CopyOnWriteArrayList<>();

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** Every permission that the loaded plugins declare in their plugin.yml. */
    public Set<Permission> getPermissions() {
        Set<Permission> out = new LinkedHashSet<>();
        for (Plugin p : plugins) { out.addAll(p.getDescription().getPermissions()); }
        return out;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(new AbstractMap.SimpleEntry<>(listener, plugin));
    }

    /** For the stand-in host: a plugin it has loaded. */
    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    /** For the stand-in host: hands an event to every @EventHandler of an enabled plugin that takes it. */
    public void callEvent(Object event) {
        for (Map.Entry<Listener, Plugin> l : listeners) {
            if (!l.getValue().isEnabled()) { continue; }
            for (Method m : l.getKey().getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(l.getKey(), event);
                    } catch (ReflectiveOperationException e) {
                        System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + l.getValue().getName());
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
