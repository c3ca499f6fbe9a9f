// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, OAK_PLANKS, CHEST, HOPPER, FURNACE;

    public boolean isAir() { return this == AIR; }

    public boolean isItem() { return this != AIR; }
}
