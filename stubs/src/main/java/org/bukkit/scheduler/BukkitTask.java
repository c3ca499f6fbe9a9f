// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
