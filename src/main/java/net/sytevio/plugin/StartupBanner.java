package net.sytevio.plugin;

import java.net.URI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The Sytevio startup banner — printed once at enable, straight to the server console.
 * A compact, color-coded readout: which server it watches, which dashboard it reports to,
 * whether it is linked, and which features are on.
 */
final class StartupBanner {

  /**
   * The § codes color the console text; §8 is the frame and §a§l the bold name.
   */
  private static final String PREFIX = "§8[§a§lSytevio§8] ";

  private static final String RULE = "§8" + "─".repeat(44);

  private StartupBanner() {}

  /** Print the banner unless startup-banner is turned off. */
  static void print(SytevioPlugin plugin, String version, FileConfiguration config, String normalizedUrl) {
    // The banner is on when the key is absent.
    if (!config.getBoolean("startup-banner", true)) return;

    // A token that is only whitespace counts as not linked.
    boolean linked = !config.getString("token", "").trim().isEmpty();
    String mc;
    try {
      // Not every server build has this method; Throwable also catches the resulting
      // NoSuchMethodError.
      mc = Bukkit.getMinecraftVersion();
    } catch (Throwable t) {
      // Keeps the part before the first dash, e.g. "1.20.4-R0.1-SNAPSHOT" gives "1.20.4".
      mc = Bukkit.getBukkitVersion().split("-")[0];
    }

    final String on = "§bon";
    final String off = "§8off";
    String status = linked
        ? "§bconnected §8· §7first sample within " + config.getInt("interval-seconds", 30) + "s"
        : "§enot linked §8· §7run §f/sytevio link";

    log("");
    log("§a§l▌ SYTEVIO §r§8· §7v" + version);
    log(RULE);
    row("Server", "§f" + Bukkit.getName() + " " + mc);
    // Show only the scheme and host of the resolved dashboard address.
    row("Dashboard", "§f" + site(normalizedUrl));
    row("Status", status);
    row("Features",
        "§7world stats " + (config.getBoolean("world-stats", true) ? on : off)
            + " §8· §7freeze catcher " + (config.getBoolean("lag-spike-catcher", true) ? on : off)
            + " §8· §7snapshot " + (config.getBoolean("share-snapshot", true) ? on : off));
    log(RULE);
    log("§bPlugin build by: rowan™ || Developer");
    log("");
  }

  /**
   * Reduce the resolved endpoint to just the dashboard site for display: keep only
   * scheme + host + port; if it will not parse, show it as is.
   */
  private static String site(String normalizedUrl) {
    try {
      URI u = URI.create(normalizedUrl);
      if (u.getScheme() == null || u.getAuthority() == null) return normalizedUrl;
      return u.getScheme() + "://" + u.getAuthority();
    } catch (IllegalArgumentException e) {
      return normalizedUrl;
    }
  }

  /** One aligned label/value row. Labels are short, so the values always line up in one column. */
  private static void row(String label, String value) {
    // Values start at column 11: "Server" gets 5 spaces, "Dashboard" 2, and a longer label still
    // gets 1.
    String pad = " ".repeat(Math.max(1, 11 - label.length()));
    log("§3" + label + pad + value);
  }

  private static void log(String rawLine) {
    // Blank lines are sent without the prefix.
    Bukkit.getConsoleSender().sendMessage(rawLine.isEmpty() ? "" : PREFIX + "§r" + rawLine);
  }
}
