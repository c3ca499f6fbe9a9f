package net.sytevio.plugin;

import com.google.gson.JsonObject;

import java.util.List;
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
  private final java.util.Map<String, JarResult> jarCache = new java.util.HashMap<>();
  /**
   * Replaced as a whole after each round, so readers see either the old array or the new one.
   */
  private volatile com.google.gson.JsonArray jarRisks = new com.google.gson.JsonArray();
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

    com.google.gson.JsonArray open = new com.google.gson.JsonArray();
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
    com.google.gson.JsonArray risks = new com.google.gson.JsonArray();
    for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
      if (System.currentTimeMillis() > deadline) {
        break; // budget spent; the rest stay unscanned this round
      }
      if (p.getName().equals("Sytevio")) {
        continue; // skip this plugin itself
      }
      try {
        java.security.CodeSource src = p.getClass().getProtectionDomain().getCodeSource();
        if (src == null) {
          continue;
        }
        java.nio.file.Path jar =
            java.nio.file.Path.of(
                java.net.URI.create(src.getLocation().toString().replace(" ", "%20")));
        if (!java.nio.file.Files.isRegularFile(jar)
            || java.nio.file.Files.size(jar) > JAR_LIMIT_BYTES) {
          continue;
        }
        long modified = java.nio.file.Files.getLastModifiedTime(jar).toMillis();
        JarResult cached = jarCache.get(p.getName());
        java.util.List<String> flags;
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
          com.google.gson.JsonArray flagArr = new com.google.gson.JsonArray();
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
  private static java.util.List<String> scanJar(
      java.nio.file.Path jar, long deadline) throws java.io.IOException {
    boolean shell = false;
    boolean evasive = false;
    try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar.toFile())) {
      java.util.Enumeration<java.util.jar.JarEntry> entries = file.entries();
      // The shared deadline can also stop a single jar partway through.
      while (entries.hasMoreElements() && System.currentTimeMillis() < deadline) {
        java.util.jar.JarEntry entry = entries.nextElement();
        // An entry of unknown size reports -1, so it is not skipped here.
        if (!entry.getName().endsWith(".class") || entry.getSize() > 4_000_000) {
          continue;
        }
        byte[] bytes;
        try (java.io.InputStream in = file.getInputStream(entry)) {
          bytes = in.readAllBytes();
        }
        // ISO-8859-1 maps every byte to one character. This allows plain substring search over
        // class-file bytes without decoding errors.
        String body = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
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
    java.util.List<String> flags = new java.util.ArrayList<>();
    if (shell) flags.add("runs system commands");
    if (evasive) flags.add("loads remote code");
    return flags;
  }
}
