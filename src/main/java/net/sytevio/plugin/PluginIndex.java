package net.sytevio.plugin;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Maps a class name to the Bukkit plugin that ships it by scanning each plugin jar
 * and indexing its package prefixes. If one package is shipped by two plugins it is
 * treated as ambiguous and resolved to nothing rather than risk a wrong blame.
 */
final class PluginIndex {
    /**
     * Marks a package shipped by more than one plugin. This differs from a missing entry, which
     * means the package was never indexed.
     */
    private static final String AMBIGUOUS = "?";

    private final JavaPlugin plugin;
    private final Map<String, String> packageOwner = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();

    PluginIndex(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Rebuilds the index from the jars of all loaded plugins. */
    synchronized void rebuild() {
        packageOwner.clear();
        cache.clear();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            try {
                CodeSource source = p.getClass().getProtectionDomain().getCodeSource();
                if (source == null) continue;
                // Spaces are escaped because URI.create rejects them in the location string.
                Path jar = Path.of(URI.create(source.getLocation().toString().replace(" ", "%20")));
                if (!Files.isRegularFile(jar)) continue;
                try (JarFile jf = new JarFile(jar.toFile())) {
                    Enumeration<JarEntry> en = jf.entries();
                    while (en.hasMoreElements()) {
                        String name = en.nextElement().getName();
                        if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
                        int last = name.lastIndexOf('/');
                        // Classes in the default package have no slash and are not indexed.
                        if (last <= 0) continue;
                        String pkg = name.substring(0, last).replace('/', '.');
                        // The first plugin to ship a package claims it. Repeats from the same
                        // plugin change nothing. Any other plugin turns the package ambiguous, and
                        // it stays ambiguous because "?" never equals a plugin name.
                        String prev = packageOwner.putIfAbsent(pkg, p.getName());
                        if (prev != null && !prev.equals(p.getName())) {
                            packageOwner.put(pkg, AMBIGUOUS);
                        }
                    }
                }
            } catch (Exception e) {
                // A jar that fails to index is skipped, and the remaining plugins are still
                // indexed.
                plugin.getLogger().fine("Could not index plugin " + p.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * The plugin shipping this class, or null if no single plugin owns its package
     * or any parent package.
     */
    synchronized String ownerOf(String className) {
        int lastDot = className.lastIndexOf('.');
        // A class in the default package, or a name starting with a dot, has no owner.
        if (lastDot <= 0) return null;
        String pkg = className.substring(0, lastDot);
        // Null results are cached too, which is why containsKey is checked. The cache is cleared
        // on rebuild.
        if (cache.containsKey(pkg)) return cache.get(pkg);

        String result = null;
        String key = pkg;
        // Walks up parent packages, for example com.a.b, then com.a, then com. The nearest entry
        // decides, so an ambiguous package does not fall through to a parent owner.
        while (true) {
            String o = packageOwner.get(key);
            if (o != null) {
                result = AMBIGUOUS.equals(o) ? null : o;
                break;
            }
            int dot = key.lastIndexOf('.');
            if (dot <= 0) break;
            key = key.substring(0, dot);
        }
        cache.put(pkg, result);
        return result;
    }
}
