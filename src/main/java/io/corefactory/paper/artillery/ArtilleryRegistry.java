/*
 * Keeps the in-memory index of artillery pieces and manages the item display and interaction
 * entities that show each one in the world. Saved pieces enter through load as a pending list, and
 * materializePending moves those whose world now exists into the id and block maps. spawnEntities
 * fills in missing layer displays and the interaction only while the piece's chunk is loaded, also
 * filling byInteraction. applyPose and applyBarrel push transformations from transformationOf,
 * which folds body yaw, barrel pitch and the running recoil into one transform, and refresh is the
 * per-tick driver. unloaded only forgets entity handles, destroyEntities also removes the
 * entities, and sweep deletes marked entities that no live piece lists.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.item.ItemFactory;
import io.corefactory.paper.chunks.ChunkKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The loaded artillery pieces: which blocks hold one and the display and interaction entities each
 * one owns. Pieces whose world is not available yet are kept in <em>pending</em> until it is.
 */
public final class ArtilleryRegistry {

  /** Interpolation ticks for a pose change. */
  static final int TURN_TICKS = 20;

  private final CoreFactoryCore core;
  private final ArtillerySettings settings;
  private final Logger log;
  /**
   * Insertion-ordered, so all(), snapshot(), chunkKeys() and the per-piece loops visit pieces in
   * the order they were registered.
   */
  private final Map<String, ArtilleryDevice> byId = new LinkedHashMap<>();
  /**
   * Keyed by key(world, x, y, z), e.g. world uuid then ":10:64:-3"; written by addDevice and
   * cleared by remove, and at() reads it.
   */
  private final Map<String, ArtilleryDevice> byBlock = new HashMap<>();
  /**
   * Interaction entity UUID to piece; filled when spawnEntities spawns an interaction, emptied by
   * releaseEntities or when a vanished interaction is replaced.
   */
  private final Map<UUID, ArtilleryDevice> byInteraction = new HashMap<>();
  /**
   * Item ids already warned about in modelOf, so a missing definition is logged once per id rather
   * than on every spawn attempt.
   */
  private final Set<String> reportedMissingItem = new HashSet<>();
  /** Pieces that were busy on the last refresh; the barrel levels when one stops being busy. */
  private final Set<String> reloading = new HashSet<>();
  /** Ticks since each barrel's recoil began, under the piece id. */
  private final Map<String, Integer> recoilTicks = new HashMap<>();
  /**
   * Pieces whose world was absent at the last materializePending; still returned by snapshot() so
   * they keep being saved.
   */
  private List<ArtilleryDevice> pending = List.of();

  public ArtilleryRegistry(CoreFactoryCore core, ArtillerySettings settings, Logger log) {
    this.core = core;
    this.settings = settings;
    this.log = log;
  }

  public void load(List<ArtilleryDevice> saved) {
    // Replaces any earlier pending list; List.copyOf detaches it from the caller's list and
    // rejects null elements.
    pending = List.copyOf(saved);
    // Pieces whose world is loaded are only indexed here; no entities are spawned until
    // spawnEntities runs, e.g. through ensureEntities.
    materializePending();
  }

  /** Registers whatever can be built now; the rest waits for its world to exist. */
  public void materializePending() {
    List<ArtilleryDevice> waiting = new ArrayList<>();
    for (ArtilleryDevice piece : pending) {
      if (Bukkit.getWorld(piece.world()) == null) {
        waiting.add(piece);
      } else if (!byId.containsKey(piece.id())) {
        addDevice(piece);
      }
    }
    pending = List.copyOf(waiting);
  }

  public ArtilleryDevice add(ArtilleryDevice piece) {
    // Indexed before spawning, so the piece is registered even when its chunk is unloaded and
    // spawnEntities returns without making anything.
    addDevice(piece);
    spawnEntities(piece);
    return piece;
  }

  /** Removes a piece and its entities. */
  public void remove(ArtilleryDevice piece) {
    byId.remove(piece.id());
    reloading.remove(piece.id());
    recoilTicks.remove(piece.id());
    // Must build the same key as addDevice, or at() would keep finding the removed piece at its
    // old block.
    byBlock.remove(key(piece.world(), piece.pos().x(), piece.pos().y(), piece.pos().z()));
    destroyEntities(piece);
  }

  public List<ArtilleryDevice> all() {
    return List.copyOf(byId.values());
  }

  public Optional<ArtilleryDevice> byId(String id) {
    return Optional.ofNullable(byId.get(id));
  }

  public Optional<ArtilleryDevice> at(Location location) {
    // A Location may carry no world; such a lookup finds nothing instead of failing on getUID.
    if (location.getWorld() == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(byBlock.get(key(location.getWorld().getUID(),
        location.getBlockX(), location.getBlockY(), location.getBlockZ())));
  }

  public Optional<ArtilleryDevice> byInteraction(UUID entity) {
    return Optional.ofNullable(byInteraction.get(entity));
  }

  public boolean isLoaded(ArtilleryDevice piece) {
    World world = Bukkit.getWorld(piece.world());
    // Shifting right by 4 turns a block coordinate into its chunk coordinate and floors negatives,
    // e.g. x = 17 gives chunk 1 and x = -1 gives chunk -1.
    return world != null && world.isChunkLoaded(piece.pos().x() >> 4, piece.pos().z() >> 4);
  }

  /** The block position of a piece, or null while its world is absent. */
  public Location blockOf(ArtilleryDevice piece) {
    World world = Bukkit.getWorld(piece.world());
    return world == null ? null
        : new Location(world, piece.pos().x(), piece.pos().y(), piece.pos().z());
  }

  public Set<ChunkKey> chunkKeys() {
    Set<ChunkKey> keys = new HashSet<>();
    for (ArtilleryDevice piece : byId.values()) {
      // Several pieces in one chunk collapse to one key; pending pieces are not included.
      keys.add(ChunkKey.of(piece.world(), piece.pos().x(), piece.pos().z()));
    }
    return keys;
  }

  /** Re-creates display/interaction entities for loaded pieces whose entities went away. */
  public void ensureEntities() {
    for (ArtilleryDevice piece : byId.values()) {
      // spawnEntities skips layers whose entity still exists, so this only replaces what is
      // missing.
      if (isLoaded(piece)) {
        spawnEntities(piece);
      }
    }
  }

  /** Starts the barrel's recoil from a shot and re-sends the pose. */
  public void recoil(ArtilleryDevice piece) {
    // Setting 0 also restarts a recoil already in progress; refresh advances the count each tick.
    recoilTicks.put(piece.id(), 0);
    applyPose(piece);
  }

  /**
   * Per-tick update: tracks whether the piece is busy, levels the barrel when it stops being busy,
   * re-sends the pose when it changed and advances a running recoil. Returns true on the tick the
   * piece stops being busy.
   */
  public boolean refresh(ArtilleryDevice piece, boolean busy) {
    // reloading holds the ids that were busy on the previous call, so comparing against it detects
    // the busy-to-idle edge.
    boolean wasBusy = reloading.contains(piece.id());
    if (busy) {
      reloading.add(piece.id());
    } else {
      reloading.remove(piece.id());
    }
    // e.g. busy on one tick and not on the next gives true exactly once; idle on both ticks gives
    // false.
    boolean ready = wasBusy && !busy;
    if (ready) {
      // Leveling the barrel makes the pose check below see shownPitch differ, unless 0 was already
      // shown, so the new pitch is sent this tick.
      piece.setBarrelPitch(0.0);
    }
    // Exact comparison with what applyPose last recorded; any difference at all triggers a full
    // pose send.
    boolean poseChanged = piece.shownYaw() != piece.bodyYaw()
        || piece.shownPitch() != piece.barrelPitch();
    Integer kick = recoilTicks.get(piece.id());
    if (kick != null) {
      int next = kick + 1;
      // When the count reaches TOTAL_TICKS the entry is dropped before the barrel is sent, so that
      // last frame uses tick 0 through getOrDefault in transformationOf.
      if (next >= ArtilleryRecoil.TOTAL_TICKS) {
        recoilTicks.remove(piece.id());
      } else {
        recoilTicks.put(piece.id(), next);
      }
      // While the recoil runs, the barrel is re-sent every tick on a short interpolation.
      if (poseChanged) {
        // A full pose send also carries the recoil offset, because transformationOf reads
        // recoilTicks for the barrel layer.
        applyPose(piece);
      } else {
        applyBarrel(piece, ArtilleryRecoil.INTERPOLATION_TICKS);
      }
    } else if (poseChanged) {
      applyPose(piece);
    }
    return ready;
  }

  /** Removes marked entities in a loaded chunk that no registered piece owns. */
  public void sweep(Chunk chunk) {
    // Built once per sweep from live pieces only; pieces still in pending add nothing, so their
    // marked entities in this chunk are removed as well.
    Set<UUID> owned = ownedEntities();
    for (Entity entity : chunk.getEntities()) {
      // Only entities carrying the MARK tag set at spawn are candidates; untagged entities are
      // never touched.
      if (entity.getPersistentDataContainer().has(ArtilleryIds.MARK, PersistentDataType.STRING)
          && !owned.contains(entity.getUniqueId())) {
        entity.remove();
      }
    }
  }

  public void sweepLoaded() {
    for (World world : Bukkit.getWorlds()) {
      for (Chunk chunk : world.getLoadedChunks()) {
        sweep(chunk);
      }
    }
  }

  /** A chunk went away: drop the in-memory handles, leaving the persistent entity to return. */
  public void unloaded(Chunk chunk) {
    // Same chunk test as isLoaded: the piece's block coordinates shifted right by 4 compared with
    // the chunk's.
    for (ArtilleryDevice piece : byId.values()) {
      if (piece.world().equals(chunk.getWorld().getUID())
          && piece.pos().x() >> 4 == chunk.getX()
          && piece.pos().z() >> 4 == chunk.getZ()) {
        // With the handles cleared, a later spawnEntities for this piece makes new entities rather
        // than reusing the ones stored in the chunk.
        releaseEntities(piece);
      }
    }
  }

  public void releaseAll() {
    // Removes the entities of every live piece while keeping the pieces registered.
    for (ArtilleryDevice piece : byId.values()) {
      destroyEntities(piece);
    }
  }

  /** The pending and the live pieces, for saving. */
  public List<ArtilleryDevice> snapshot() {
    // Pending pieces come first, then live ones in insertion order.
    List<ArtilleryDevice> pieces = new ArrayList<>(pending);
    pieces.addAll(byId.values());
    return pieces;
  }

  private void addDevice(ArtilleryDevice piece) {
    byId.put(piece.id(), piece);
    byBlock.put(key(piece.world(), piece.pos().x(), piece.pos().y(), piece.pos().z()), piece);
  }

  private void spawnEntities(ArtilleryDevice piece) {
    Location block = blockOf(piece);
    // Nothing is spawned while the world is missing or the piece's chunk is unloaded.
    if (block == null || !isLoaded(piece)) {
      return;
    }
    World world = block.getWorld();
    boolean made = false;
    for (ArtilleryDisplays.Layer layer : ArtilleryDisplays.layers(piece.level())) {
      UUID current = displayOf(piece, layer.part());
      // A stored UUID that still resolves to an entity keeps that layer, so repeated calls only
      // fill gaps.
      if (current != null && Bukkit.getEntity(current) != null) {
        continue;
      }
      Optional<ItemStack> item = modelOf(piece.level(), layer.model());
      // Without an item definition the layer is skipped and does not count toward made.
      if (item.isPresent()) {
        setDisplayOf(piece, layer.part(), spawnDisplay(world, block, piece, item.get(), layer));
        made = true;
      }
    }
    // New displays take the piece's current pose.
    if (made) {
      // applyPose also records the shown pose through setShown, so refresh does not treat the
      // fresh displays as stale.
      applyPose(piece);
    }
    // Replaced when absent or when the stored UUID no longer resolves; the stale UUID leaves
    // byInteraction first so it no longer maps to this piece.
    if (piece.interaction() == null || Bukkit.getEntity(piece.interaction()) == null) {
      if (piece.interaction() != null) {
        byInteraction.remove(piece.interaction());
      }
      UUID interaction = spawnInteraction(world, block, piece);
      piece.setInteraction(interaction);
      byInteraction.put(interaction, piece);
    }
  }

  private Optional<ItemStack> modelOf(ArtilleryLevel level, String model) {
    ComponentDefinition definition = core.componentDefinitions().get(ArtilleryIds.itemOf(level));
    if (definition == null) {
      if (reportedMissingItem.add(ArtilleryIds.itemOf(level))) {
        log.warning("No item is defined for " + ArtilleryIds.itemOf(level)
            + ", so no display is shown for the piece.");
      }
      return Optional.empty();
    }
    ItemStack item = core.items().machine(definition);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      // The level's machine item is reused as the display stack; only its model is swapped for the
      // layer's display model in the corefactory namespace.
      meta.setItemModel(new NamespacedKey("corefactory", ItemFactory.displayKey(model)));
      item.setItemMeta(meta);
    }
    return Optional.of(item);
  }

  private UUID spawnDisplay(World world, Location block, ArtilleryDevice piece,
      ItemStack item, ArtilleryDisplays.Layer layer) {
    // Spawned at the block centre; the consumer configures the entity during the spawn, and the
    // MARK tag with the piece id lets sweep recognise it.
    ItemDisplay display =
        world.spawn(block.clone().add(0.5, 0.5, 0.5), ItemDisplay.class, entity -> {
          entity.setItemStack(item);
          entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
          entity.setTransformation(transformationOf(piece, layer));
          // Transform changes then interpolate over TURN_TICKS unless showLayer sets another
          // duration.
          entity.setInterpolationDuration(TURN_TICKS);
          entity.setInterpolationDelay(0);
          entity.setPersistent(true);
          entity.getPersistentDataContainer().set(
              ArtilleryIds.MARK, PersistentDataType.STRING, piece.id());
        });
    return display.getUniqueId();
  }

  /**
   * One layer's placement: turned with the body and, for the barrel, tipped to its pitch, placed on
   * the trunnion and moved back by the running recoil.
   */
  private Transformation transformationOf(ArtilleryDevice piece, ArtilleryDisplays.Layer layer) {
    float scale = core.settings().displayScale();
    Quaternionf left =
        new Quaternionf().rotationY((float) Math.toRadians(ArtilleryPose.displayYaw(piece.bodyYaw())));
    Vector3f translation;
    if (layer.part() == ArtilleryDisplays.Part.BARREL) {
      // rotateX after rotationY applies the pitch to the model first and the yaw after, so the
      // barrel tips about its own axis before the whole layer turns.
      left.rotateX((float) Math.toRadians(piece.barrelPitch()));
      // Subtracting 0.5 makes the trunnion height relative to the display origin, which
      // spawnDisplay places 0.5 above the block base.
      double[] moved = ArtilleryPose.barrelTranslation(layer.translationBlocks(),
          layer.trunnionBlocks() - 0.5, scale, piece.bodyYaw(), piece.barrelPitch());
      // The recoil offset is added to the barrel's placement in the same transformation.
      double back = ArtilleryRecoil.displacement(
          recoilTicks.getOrDefault(piece.id(), 0), settings.presentation().recoilBlocks());
      double[] kick = ArtilleryPose.recoil(piece.bodyYaw(), piece.barrelPitch(), back);
      translation = new Vector3f(
          (float) (moved[0] + kick[0]), (float) (moved[1] + kick[1]), (float) (moved[2] + kick[2]));
    } else {
      // Body and top layers are only lifted by their offset; their facing comes from the yaw
      // rotation alone.
      translation = new Vector3f(0f, (float) layer.translationBlocks(), 0f);
    }
    // Scale is uniform on all axes and the right rotation is identity.
    return new Transformation(translation, left, new Vector3f(scale, scale, scale), new Quaternionf());
  }

  /** Turns the whole assembly to where the piece faces, and tips the gun to its lay. */
  private void applyPose(ArtilleryDevice piece) {
    for (ArtilleryDisplays.Layer layer : ArtilleryDisplays.layers(piece.level())) {
      showLayer(piece, layer, TURN_TICKS);
    }
    // Records what was just sent so refresh's poseChanged compares against it.
    piece.setShown(piece.bodyYaw(), piece.barrelPitch());
  }

  /** Re-sends only the barrel's transformation, for the recoil's frames. */
  private void applyBarrel(ArtilleryDevice piece, int interpolationTicks) {
    for (ArtilleryDisplays.Layer layer : ArtilleryDisplays.layers(piece.level())) {
      if (layer.part() == ArtilleryDisplays.Part.BARREL) {
        showLayer(piece, layer, interpolationTicks);
      }
    }
  }

  private void showLayer(ArtilleryDevice piece, ArtilleryDisplays.Layer layer,
      int interpolationTicks) {
    UUID id = displayOf(piece, layer.part());
    // A null UUID or an entity that can no longer be found is skipped silently, e.g. while its
    // chunk is unloaded.
    Entity entity = id == null ? null : Bukkit.getEntity(id);
    if (entity instanceof ItemDisplay display) {
      display.setInterpolationDuration(interpolationTicks);
      display.setTransformation(transformationOf(piece, layer));
    }
  }

  private static UUID displayOf(ArtilleryDevice piece, ArtilleryDisplays.Part part) {
    return switch (part) {
      case BODY -> piece.display();
      case BARREL -> piece.barrelDisplay();
      case TOP -> piece.topDisplay();
    };
  }

  private static void setDisplayOf(ArtilleryDevice piece, ArtilleryDisplays.Part part, UUID id) {
    switch (part) {
      case BODY -> piece.setDisplay(id);
      case BARREL -> piece.setBarrelDisplay(id);
      case TOP -> piece.setTopDisplay(id);
    }
  }

  private UUID spawnInteraction(World world, Location block, ArtilleryDevice piece) {
    // The hitbox is at least one block tall, e.g. a configured 0.6 becomes 1.0 and 2.5 stays 2.5.
    float height = (float) Math.max(1.0, settings.heightOf(piece.level()));
    Interaction interaction =
        world.spawn(block.clone().add(0.5, 0.0, 0.5), Interaction.class, entity -> {
          entity.setInteractionWidth(1.0f);
          entity.setInteractionHeight(height);
          entity.setResponsive(true);
          entity.setPersistent(true);
          entity.getPersistentDataContainer().set(
              ArtilleryIds.MARK, PersistentDataType.STRING, piece.id());
        });
    return interaction.getUniqueId();
  }

  private void releaseEntities(ArtilleryDevice piece) {
    if (piece.interaction() != null) {
      byInteraction.remove(piece.interaction());
    }
    // Only in-memory handles are cleared; the entities themselves are left in the world.
    piece.setDisplay(null);
    piece.setBarrelDisplay(null);
    piece.setTopDisplay(null);
    piece.setInteraction(null);
  }

  private void destroyEntities(ArtilleryDevice piece) {
    // removeEntity skips null UUIDs and entities that cannot be found, so partially spawned pieces
    // are handled.
    removeEntity(piece.display());
    removeEntity(piece.barrelDisplay());
    removeEntity(piece.topDisplay());
    removeEntity(piece.interaction());
    releaseEntities(piece);
  }

  private static void removeEntity(UUID id) {
    if (id == null) {
      return;
    }
    Entity entity = Bukkit.getEntity(id);
    if (entity != null) {
      entity.remove();
    }
  }

  private Set<UUID> ownedEntities() {
    Set<UUID> owned = new HashSet<>();
    for (ArtilleryDevice piece : byId.values()) {
      if (piece.display() != null) {
        owned.add(piece.display());
      }
      if (piece.barrelDisplay() != null) {
        owned.add(piece.barrelDisplay());
      }
      if (piece.topDisplay() != null) {
        owned.add(piece.topDisplay());
      }
      if (piece.interaction() != null) {
        owned.add(piece.interaction());
      }
    }
    return owned;
  }

  private static String key(UUID world, int x, int y, int z) {
    return world + ":" + x + ":" + y + ":" + z;
  }
}
