package net.sytevio.plugin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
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

/**
 * Admin actions: clearing old dropped items, thinning out a crowded chunk, unloading chunks no
 * player is near, saving the worlds, and requesting a garbage collection.
 *
 * <p>Every action reports back what it actually changed as a JSON object with a readable
 * "message".
 */
final class ServerActions {

  /** Hard ceiling on removals per call. */
  private static final int MAX_REMOVALS = 5000;

  /** A dropped item must have lived this long before it is removed (~10 seconds). */
  private static final long ITEM_MIN_AGE_TICKS = 200;

  /**
   * Execute one action. Throws IllegalArgumentException for an unknown action, a missing
   * argument, or a world that does not exist.
   */
  static JsonObject run(String action, JsonObject args) {
    // A missing "keep" defaults to 20, but a missing x or z throws; a missing "world" reaches
    // clear-items and unload-chunks as null, meaning every world.
    return switch (action) {
      case "clear-items" -> clearItems(str(args, "world"));
      case "clean-chunk" -> cleanChunk(str(args, "world"), num(args, "x"), num(args, "z"),
          args.has("keep") ? num(args, "keep") : 20);
      case "unload-chunks" -> unloadChunks(str(args, "world"));
      case "save-world" -> saveWorld();
      case "run-gc" -> runGc();
      default -> throw new IllegalArgumentException("Unknown action");
    };
  }

  /**
   * Returns null both when the key is absent and when it holds JSON null, so callers see one "no
   * value" case.
   */
  private static String str(JsonObject a, String key) {
    return a != null && a.has(key) && !a.get(key).isJsonNull() ? a.get(key).getAsString() : null;
  }

  private static int num(JsonObject a, String key) {
    if (a != null && a.has(key)) return a.get(key).getAsInt();
    throw new IllegalArgumentException("Missing " + key);
  }

  /**
   * A null name means every world; a name that matches no world throws rather than quietly acting
   * on nothing.
   */
  private static List<World> worlds(String name) {
    if (name == null) return Bukkit.getWorlds();
    World w = Bukkit.getWorld(name);
    if (w == null) throw new IllegalArgumentException("World " + name + " does not exist");
    return List.of(w);
  }

  /** Remove dropped items older than ITEM_MIN_AGE_TICKS, in one world or in all of them. */
  private static JsonObject clearItems(String worldName) {
    int removed = 0;
    for (World w : worlds(worldName)) {
      for (Item it : w.getEntitiesByClass(Item.class)) {
        // This break leaves only the inner loop, but the next world's loop hits the same check on
        // its first item, so the total never passes MAX_REMOVALS.
        if (removed >= MAX_REMOVALS) break;
        // At the normal 20 ticks per second, 200 ticks is the ten seconds.
        if (it.getTicksLived() < ITEM_MIN_AGE_TICKS) continue; // freshly dropped — leave it.
        it.remove();
        removed++;
      }
    }
    JsonObject out = new JsonObject();
    out.addProperty("removed", removed);
    out.addProperty(
        "message", removed == 0
            ? "There were no old dropped items to remove."
            : "Removed " + removed + " dropped item" + (removed == 1 ? "" : "s") + ".");
    return out;
  }

  /**
   * Thin out one loaded chunk: remove old dropped items, and of every mob type keep only the
   * first {@code keep} (clamped to 1..200) unprotected mobs, removing the rest.
   */
  @SuppressWarnings("deprecation")
  private static JsonObject cleanChunk(String worldName, int cx, int cz, int keep) {
    // Unlike the other actions, a null world is rejected here, because a chunk needs exactly one
    // world.
    World w = worldName == null ? null : Bukkit.getWorld(worldName);
    if (w == null) throw new IllegalArgumentException("World " + worldName + " does not exist");
    // Checked first because getChunkAt would load the chunk just to thin it out.
    if (!w.isChunkLoaded(cx, cz)) {
      JsonObject out = new JsonObject();
      out.addProperty("removed", 0);
      out.addProperty("message", "That chunk is not loaded right now, so there was nothing to thin out.");
      return out;
    }
    Chunk chunk = w.getChunkAt(cx, cz);
    // For example, keep 0 becomes 1 and keep 500 becomes 200, so one mob of each type always
    // survives.
    int keepClamped = Math.max(1, Math.min(keep, 200));

    Map<EntityType, Integer> seen = new HashMap<>();
    Map<EntityType, Integer> removedByType = new HashMap<>();
    int removed = 0;

    // Which mobs count as the "first" ones kept depends on the order getEntities returns them in.
    for (Entity e : chunk.getEntities()) {
      if (removed >= MAX_REMOVALS) break;
      if (e instanceof Player) continue; // never touch a real player.
      // Items are removed by age alone and never count toward the per-type keep limit.
      if (e instanceof Item it) {
        if (it.getTicksLived() >= ITEM_MIN_AGE_TICKS) {
          it.remove();
          removed++;
          removedByType.merge(EntityType.ITEM, 1, Integer::sum);
        }
        continue;
      }
      if (!(e instanceof LivingEntity living)) continue; // leave boats, minecarts, falling blocks be.
      if (!(e instanceof Mob mob)) continue; // only mobs are counted.
      // Protected mobs are skipped before counting, so they neither use up a keep slot nor get
      // removed.
      if (!removable(living, mob)) continue;
      // merge returns the new running count. With keep 20, the 21st unprotected zombie and every
      // one after it are removed.
      int count = seen.merge(e.getType(), 1, Integer::sum);
      if (count > keepClamped) {
        e.remove();
        removed++;
        removedByType.merge(e.getType(), 1, Integer::sum);
      }
    }

    JsonObject out = new JsonObject();
    out.addProperty("removed", removed);
    List<String> parts = new ArrayList<>();
    // HashMap order is not fixed, so the types in the message may appear in any order.
    removedByType.forEach(
        (type, amt) -> parts.add(amt + " " + type.name().toLowerCase().replace('_', ' ')));
    out.addProperty(
        "message", removed == 0
            ? "The chunk had no more than " + keepClamped + " of any mob, so nothing was removed."
            : "Removed " + removed + " from chunk " + cx + ", " + cz + ": " + String.join(", ", parts) + ".");
    return out;
  }

  /**
   * A mob may be removed only if it is not protected: named mobs, tamed pets, leashed or mounted
   * mobs, mobs carrying passengers, villagers and wandering traders, bosses, armor stands,
   * invulnerable mobs and anything holding an item in its main hand are left alone.
   */
  private static boolean removable(LivingEntity living, Mob mob) {
    if (living.getCustomName() != null) return false;
    if (living instanceof Tameable t && t.isTamed()) return false;
    if (mob.isLeashed()) return false;
    if (living.isInsideVehicle() || !living.getPassengers().isEmpty()) return false;
    if (living instanceof Villager || living instanceof WanderingTrader) return false;
    if (living instanceof Boss) return false;
    if (living instanceof ArmorStand) return false;
    if (living.isInvulnerable()) return false;
    EntityEquipment eq = living.getEquipment();
    // An empty hand reads as air, so this rejects only mobs actually holding something.
    if (eq != null && eq.getItemInMainHand().getType().isItem() && !eq.getItemInMainHand().getType().isAir()) {
      return false;
    }
    return living instanceof Ageable || living.getType().isAlive();
  }

  /**
   * Unload chunks with no player near enough to matter. Keeps a margin of the view distance plus
   * two chunks around each player, skips force-loaded chunks, and stops after 2000 unloads.
   */
  private static JsonObject unloadChunks(String worldName) {
    int unloaded = 0;
    for (World w : worlds(worldName)) {
      // With a view distance of 10, the margin is 12, so a square 25 chunks wide stays loaded
      // around each player.
      int margin = Math.max(w.getViewDistance(), Bukkit.getViewDistance()) + 2;
      List<Player> players = w.getPlayers();
      for (Chunk chunk : w.getLoadedChunks()) {
        // The counter is shared across worlds, so 2000 is the cap for the whole call.
        if (unloaded >= 2000) break;
        if (chunk.isForceLoaded()) continue; // a plugin asked for this one to stay.
        boolean nearPlayer = false;
        for (Player p : players) {
          // The shift turns a block coordinate into a chunk coordinate and rounds toward minus
          // infinity: block -1 is in chunk -1, block 16 is in chunk 1.
          int px = p.getLocation().getBlockX() >> 4;
          int pz = p.getLocation().getBlockZ() >> 4;
          if (Math.abs(px - chunk.getX()) <= margin && Math.abs(pz - chunk.getZ()) <= margin) {
            nearPlayer = true;
            break;
          }
        }
        if (nearPlayer) continue;
        // save=true writes the chunk to disk before unloading it.
        if (chunk.unload(true)) unloaded++;
      }
    }
    JsonObject out = new JsonObject();
    out.addProperty("unloaded", unloaded);
    out.addProperty(
        "message", unloaded == 0
            ? "Every loaded chunk is near a player or force-loaded, so nothing was unloaded."
            : "Unloaded " + unloaded + " chunk" + (unloaded == 1 ? "" : "s") + " that nobody was near.");
    return out;
  }

  /** Flush every player and every world to disk. */
  private static JsonObject saveWorld() {
    Bukkit.savePlayers();
    for (World w : Bukkit.getWorlds()) w.save();
    JsonObject out = new JsonObject();
    out.addProperty("message", "Saved all worlds and players.");
    return out;
  }

  /**
   * Ask the JVM to collect garbage, and report the used heap before and after. The JVM may ignore
   * the request, and a start script that disables explicit GC makes it a no-op.
   */
  private static JsonObject runGc() {
    Runtime rt = Runtime.getRuntime();
    // Whole megabytes, truncated, so changes under 1 MB may not show.
    long before = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    System.gc();
    long after = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    JsonObject out = new JsonObject();
    // Clamped at zero because the heap can grow between the two readings.
    out.addProperty("freedMb", Math.max(0, before - after));
    out.addProperty(
        "message",
        "Garbage collection ran: heap went from " + before + " MB to " + after + " MB. "
            + "(If the start command has -XX:+DisableExplicitGC, Java ignores this.)");
    return out;
  }
}
