// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();

    boolean isLeashed();

    void setRemoveWhenFarAway(boolean remove);
}
