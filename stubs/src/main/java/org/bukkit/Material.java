// Stand-in for the Bukkit API (see stubs/README in the project README): only the members Sytevio calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, OAK_PLANKS, CHEST, HOPPER, FURNACE;

    public boolean isAir() { return this == AIR; }

    public boolean isItem() { return this != AIR; }
}
