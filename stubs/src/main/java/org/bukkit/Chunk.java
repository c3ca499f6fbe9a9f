// Stand-in for the Bukkit API (see stubs/README in the project README): only the members Sytevio calls.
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
