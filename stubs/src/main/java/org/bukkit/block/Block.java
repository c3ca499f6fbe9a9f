// Stand-in for the Bukkit API (see stubs/README in the project README): only the members Sytevio calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    void setType(Material type, boolean applyPhysics);
}
