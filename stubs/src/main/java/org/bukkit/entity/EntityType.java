// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true), ITEM(false), MINECART(false), ARMOR_STAND(true), COW(true), SHEEP(true), PIG(true),
    CHICKEN(true), WOLF(true), ZOMBIE(true), VILLAGER(true), WANDERING_TRADER(true), WITHER(true);

    private final boolean alive;

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }
}
