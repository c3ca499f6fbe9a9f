// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private WorldType type = WorldType.NORMAL;
    private boolean structures = true;

    public WorldCreator(String name) { this.name = name; }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.structures = generate;
        return this;
    }

    public String name() { return name; }

    public WorldType type() { return type; }

    public boolean generateStructures() { return structures; }
}
