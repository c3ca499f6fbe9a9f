// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit;

/** Every world the stand-in server makes is flat and has no structures, so it keeps only the name. */
public class WorldCreator {
    private final String name;

    public WorldCreator(String name) { this.name = name; }

    public WorldCreator type(WorldType type) { return this; }

    public WorldCreator generateStructures(boolean generate) { return this; }

    public String name() { return name; }
}
