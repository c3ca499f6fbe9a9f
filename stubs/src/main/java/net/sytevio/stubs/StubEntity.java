// Stand-in (not a game engine): an entity of the stand-in server. It holds a place, an age and a
// chunk; it has no AI. The nested classes only give each type the Bukkit interfaces it answers to.
package net.sytevio.stubs;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class StubEntity implements Entity {
    EntityType type;
    UUID id = UUID.randomUUID();
    StubWorld world;
    StubWorld.StubChunk chunk;
    double x, y, z;
    int ticksLived;
    boolean persistent, removeWhenFarAway = true;

    static StubEntity create(EntityType type) {
        StubEntity e = switch (type) {
            case PLAYER -> new Human();
            case ITEM -> new Dropped();
            case ARMOR_STAND -> new Stand();
            case COW, SHEEP, PIG, CHICKEN -> new Animal();
            case ZOMBIE -> new Monster();
            case WOLF -> new Pet();
            case VILLAGER -> new Trader();
            case WANDERING_TRADER -> new Wanderer();
            case WITHER -> new Wither();
            case MINECART -> new StubEntity();
        };
        e.type = type;
        return e;
    }

    @Override
    public EntityType getType() { return type; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    /** Moves the entity to the chunk (and world) of the location, loading it. */
    @Override
    public boolean teleport(Location to) {
        if (chunk != null) { chunk.entities.remove(this); }
        world = (StubWorld) to.getWorld();
        x = to.getX();
        y = to.getY();
        z = to.getZ();
        chunk = world.chunk(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        chunk.entities.add(this);
        return true;
    }

    @Override
    public int getTicksLived() { return ticksLived; }

    /**
     * Always null in this stub, while Bukkit returns whatever custom name has been set on the
     * entity.
     */
    @Override
    public String getCustomName() { return null; }

    /**
     * Always false here, and getPassengers is always empty, while Bukkit reports the entity's real
     * vehicle and riders.
     */
    @Override
    public boolean isInsideVehicle() { return false; }

    @Override
    public List<Entity> getPassengers() { return List.of(); }

    @Override
    public boolean isInvulnerable() { return false; }

    /**
     * Only stored: chunk saving here writes every non-player entity whatever this flag says, while
     * Bukkit does not save an entity that is not persistent.
     */
    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override
    public void remove() {
        if (chunk != null) { chunk.entities.remove(this); }
        chunk = null;
    }

    public EntityEquipment getEquipment() { return () -> new ItemStack(Material.AIR); }

    public boolean isLeashed() { return false; }

    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }

    public boolean isTamed() { return false; }

    static final class Dropped extends StubEntity implements Item {
    }

    static final class Stand extends StubEntity implements ArmorStand {
    }

    static final class Animal extends StubEntity implements Ageable {
    }

    static final class Monster extends StubEntity implements Mob {
    }

    static final class Pet extends StubEntity implements Tameable {
    }

    static final class Trader extends StubEntity implements Villager {
    }

    static final class Wanderer extends StubEntity implements WanderingTrader {
    }

    static final class Wither extends StubEntity implements Mob, Boss {
    }

    /** A player joined from the console: a name and a ping; messages to it go to the console. */
    static final class Human extends StubEntity implements Player {
        String name;
        int ping;

        @Override
        public String getName() { return name; }

        @Override
        public int getPing() { return ping; }

        @Override
        public void sendMessage(String message) { StubServer.current().console("(to " + name + ") " + message); }
    }
}
