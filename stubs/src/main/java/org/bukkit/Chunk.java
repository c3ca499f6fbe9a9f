// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    BlockState[] getTileEntities(boolean useSnapshot);

    Entity[] getEntities();

    boolean isForceLoaded();

    boolean unload(boolean save);
}
