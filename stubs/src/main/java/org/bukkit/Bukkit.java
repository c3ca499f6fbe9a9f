// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.sytevio.stubs.StubServer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Every call goes to the running stand-in server. */
public final class Bukkit {
    private Bukkit() {}

    private static StubServer s() { return StubServer.current(); }

    public static String getName() { return StubServer.NAME; }

    public static String getVersion() { return StubServer.NAME + " " + StubServer.VERSION + " (MC: " + StubServer.MC_VERSION + ")"; }

    public static String getBukkitVersion() { return StubServer.MC_VERSION + "-R0.1-SNAPSHOT"; }

    public static String getMinecraftVersion() { return StubServer.MC_VERSION; }

    public static Collection<? extends Player> getOnlinePlayers() { return s().getOnlinePlayers(); }

    public static Set<OfflinePlayer> getOperators() { return s().getOperators(); }

    public static boolean hasWhitelist() { return s().hasWhitelist(); }

    public static boolean getOnlineMode() { return s().getOnlineMode(); }

    public static int getMaxPlayers() { return s().getMaxPlayers(); }

    public static int getViewDistance() { return s().getViewDistance(); }

    public static int getSimulationDistance() { return s().getSimulationDistance(); }

    public static List<World> getWorlds() { return s().getWorlds(); }

    public static World getWorld(String name) { return s().getWorld(name); }

    public static World createWorld(WorldCreator creator) { return s().createWorld(creator); }

    public static boolean unloadWorld(World world, boolean save) { return s().unloadWorld(world, save); }

    public static File getWorldContainer() { return s().getWorldContainer(); }

    public static void savePlayers() { s().savePlayers(); }

    public static PluginManager getPluginManager() { return s().pluginManager; }

    public static BukkitScheduler getScheduler() { return s().scheduler; }

    public static ConsoleCommandSender getConsoleSender() { return s().console; }

    public static int broadcastMessage(String message) { return s().broadcastMessage(message); }

    /** Ticks per second over the last 1, 5 and 15 minutes, from the real tick start times. */
    public static double[] getTPS() { return s().getTPS(); }

    /** The mean of getTickTimes(), in milliseconds. */
    public static double getAverageTickTime() { return s().getAverageTickTime(); }

    /** How long each of the last 100 ticks worked, in nanoseconds. */
    public static long[] getTickTimes() { return s().getTickTimes(); }
}
