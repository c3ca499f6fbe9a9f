// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public interface World {
    /**
     * Unlike Bukkit's World.Environment, this enum has no CUSTOM constant, so code run against
     * this stub never sees a custom environment.
     */
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();

    Environment getEnvironment();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    List<Player> getPlayers();

    Collection<Chunk> getForceLoadedChunks();

    void setChunkForceLoaded(int x, int z, boolean forced);

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    File getWorldFolder();

    int getViewDistance();

    void save();

    void setDifficulty(Difficulty difficulty);

    <T> boolean setGameRule(GameRule<T> rule, T value);

    void setTime(long time);

    void setAutoSave(boolean autoSave);

    int getHighestBlockYAt(int x, int z);

    Entity spawnEntity(Location location, EntityType type);

    Block getBlockAt(int x, int y, int z);

    Location getSpawnLocation();
}
