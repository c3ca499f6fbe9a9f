package net.sytevio.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

/**
 * Security signals for the scan: operator count, whitelist state, the installed
 * permission plugin, powerful permissions that default to true for everyone,
 * and risky signatures found in other plugins' jars.
 */
final class SecurityFacts {
  // Powerful permission nodes. Regex matched after a default=true check.
  private static final Pattern POWERFUL =
      Pattern.compile(
          "^(\\*|.+\\.\\*)$"
              + "|^(minecraft|bukkit)\\.command\\.(op|deop|stop|reload|ban|ban-ip"
              + "|pardon|pardon-ip|kick|gamemode|give|setblock|fill|execute"
              + "|whitelist|save-off|save-all|summon|kill)$"
              + "|^(luckperms|essentials)\\.(admin|\\*)$",
          Pattern.CASE_INSENSITIVE);

  /**
   * Checked in this order. Only the first installed one is reported.
   */
  private static final String[] PERMISSION_PLUGINS = {
    "LuckPerms", "PermissionsEx", "GroupManager", "UltraPermissions", "zPermissions", "bPermissions"
  };

  // Jar risk scan limits: larger jars are skipped, and one scan round stops
  // once its time budget is spent.
  private static final long JAR_LIMIT_BYTES = 80L * 1024 * 1024;
  /**
   * Shared by all jars in one round and passed down to each jar scan.
   */
  private static final long SCAN_BUDGET_MS = 20_000;

  private record JarResult(long modified, List<String> flags) {}

  // Keyed by plugin name; a cached result is reused while the jar's mtime is unchanged.
  private final Map<String, JarResult> jarCache = new HashMap<>();
  /**
   * Replaced as a whole after each round, so readers see either the old array or the new one.
   */
  private volatile JsonArray jarRisks = new JsonArray();
  private volatile long scannedAt = 0L;

  /** main-thread section of the scan payload. */
  JsonObject mainThreadFacts() {
    JsonObject security = new JsonObject();
    security.addProperty("opCount", Bukkit.getOperators().size());
    security.addProperty("whitelistEnabled", Bukkit.hasWhitelist());

    for (String pluginName : PERMISSION_PLUGINS) {
      if (Bukkit.getPluginManager().getPlugin(pluginName) != null) {
        security.addProperty("permissionPlugin", pluginName);
        break;
      }
    }

    JsonArray open = new JsonArray();
    // At most 40 names are reported.
    int cap = 40;
    for (Permission p : Bukkit.getPluginManager().getPermissions()) {
      // Only nodes granted to everyone count. OP-default nodes are not listed.
      if (p.getDefault() != PermissionDefault.TRUE) {
        continue;
      }
      if (!POWERFUL.matcher(p.getName()).matches()) {
        continue;
      }
      open.add(p.getName());
      if (--cap <= 0) {
        break;
      }
    }
    security.add("openPermissions", open);
    security.add("jarRisks", jarRisks);
    return security;
  }

  /** Re-scan installed jars if the cached result is older than 30 minutes. */
  void refreshJarRisks() {
    // The window is 1,800,000 ms. scannedAt starts at 0, so the first call always scans.
    if (System.currentTimeMillis() - scannedAt < 30 * 60_000) {
      return;
    }
    long deadline = System.currentTimeMillis() + SCAN_BUDGET_MS;
    JsonArray risks = new JsonArray();
    for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
      if (System.currentTimeMillis() > deadline) {
        break; // budget spent; the rest stay unscanned this round
      }
      if (p.getName().equals("Sytevio")) {
        continue; // skip this plugin itself
      }
      try {
        CodeSource src = p.getClass().getProtectionDomain().getCodeSource();
        if (src == null) {
          continue;
        }
        Path jar = Path.of(URI.create(src.getLocation().toString().replace(" ", "%20")));
        if (!Files.isRegularFile(jar) || Files.size(jar) > JAR_LIMIT_BYTES) {
          continue;
        }
        long modified = Files.getLastModifiedTime(jar).toMillis();
        JarResult cached = jarCache.get(p.getName());
        List<String> flags;
        // A rescan happens only when the jar's modification time differs from the cached one.
        if (cached != null && cached.modified() == modified) {
          flags = cached.flags();
        } else {
          flags = scanJar(jar, deadline);
          // A scan cut short by the budget is not cached, so a later round scans the jar again.
          if (System.currentTimeMillis() < deadline) {
            jarCache.put(p.getName(), new JarResult(modified, flags));
          }
        }
        if (!flags.isEmpty()) {
          JsonObject entry = new JsonObject();
          entry.addProperty("plugin", p.getName());
          JsonArray flagArr = new JsonArray();
          flags.forEach(flagArr::add);
          entry.add("flags", flagArr);
          risks.add(entry);
        }
      } catch (Exception | LinkageError ignored) {
        // a broken jar must not stop the scan
      }
    }
    jarRisks = risks;
    // Set even when the round stopped early on the time budget.
    scannedAt = System.currentTimeMillis();
  }

  /** Scan one jar's class entries for the two narrow signature pairs. */
  private static List<String> scanJar(Path jar, long deadline) throws IOException {
    boolean shell = false;
    boolean evasive = false;
    try (JarFile file = new JarFile(jar.toFile())) {
      Enumeration<JarEntry> entries = file.entries();
      // The shared deadline can also stop a single jar partway through.
      while (entries.hasMoreElements() && System.currentTimeMillis() < deadline) {
        JarEntry entry = entries.nextElement();
        // An entry of unknown size reports -1, so it is not skipped here.
        if (!entry.getName().endsWith(".class") || entry.getSize() > 4_000_000) {
          continue;
        }
        byte[] bytes;
        try (InputStream in = file.getInputStream(entry)) {
          bytes = in.readAllBytes();
        }
        // ISO-8859-1 maps every byte to one character. This allows plain substring search over
        // class-file bytes without decoding errors.
        String body = new String(bytes, StandardCharsets.ISO_8859_1);
        // ProcessBuilder alone, or Runtime together with getRuntime and exec,
        // counts as running system commands.
        if (body.contains("java/lang/ProcessBuilder")
            || (body.contains("java/lang/Runtime") && body.contains("exec") && body.contains("getRuntime"))) {
          shell = true;
        }
        if (body.contains("java/net/URLClassLoader") && body.contains("java/net/URL")) {
          evasive = true;
        }
        if (shell && evasive) {
          break; // both flags already latched, nothing more to learn
        }
      }
    }
    List<String> flags = new ArrayList<>();
    if (shell) flags.add("runs system commands");
    if (evasive) flags.add("loads remote code");
    return flags;
  }
}
