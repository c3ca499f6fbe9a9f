// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    boolean teleport(Location location);

    int getTicksLived();

    String getCustomName();

    boolean isInsideVehicle();

    List<Entity> getPassengers();

    boolean isInvulnerable();

    void setPersistent(boolean persistent);

    void remove();
}
