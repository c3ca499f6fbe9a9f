// Stand-in for the Bukkit API (see stubs/README in the project README): only the members Sytevio calls.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();

    boolean isLeashed();

    void setRemoveWhenFarAway(boolean remove);
}
