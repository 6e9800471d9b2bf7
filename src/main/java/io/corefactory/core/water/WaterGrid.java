package io.corefactory.core.water;

import io.corefactory.core.energy.Pos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The topology of a pipe network: which water blocks connect, and which
 * networks they form.
 */
public final class WaterGrid {

  /**
   * x, then y, then z gives a fixed order that hash maps do not.
   */
  private static final Comparator<Pos> ORDER =
      Comparator.comparingInt(Pos::x).thenComparingInt(Pos::y).thenComparingInt(Pos::z);

  private final Map<Pos, WaterNode> nodes;
  private final Map<Pos, Set<Face>> connected;
  private final Map<Pos, Integer> networkIds;
  private final List<List<Pos>> networks;

  private WaterGrid(Map<Pos, WaterNode> byPos) {
    // Map.copyOf throws on a null key or value.
    nodes = Map.copyOf(byPos);
    var joined = new HashMap<Pos, Set<Face>>();
    for (var node : nodes.values()) {
      var faces = EnumSet.noneOf(Face.class);
      for (var face : Face.values()) {
        var neighbour = nodes.get(face.step(node.pos()));
        if (neighbour != null && WaterRules.connects(node, face, neighbour)) {
          faces.add(face);
        }
      }
      joined.put(node.pos(), Collections.unmodifiableSet(faces));
    }
    connected = Map.copyOf(joined);

    // Networks are flood fills over the connection map, started in position
    // order so network ids are stable.
    var ids = new HashMap<Pos, Integer>();
    var found = new ArrayList<List<Pos>>();
    // Starts run in position order, so network 0 holds the smallest position.
    for (var start : nodes.keySet().stream().sorted(ORDER).toList()) {
      if (ids.containsKey(start)) {
        continue;
      }
      var id = found.size();
      var component = new ArrayList<Pos>();
      var queue = new ArrayDeque<Pos>();
      // Positions are marked when queued, not when polled, so each is queued only once.
      ids.put(start, id);
      queue.add(start);
      while (!queue.isEmpty()) {
        var pos = queue.poll();
        component.add(pos);
        for (var face : connected.get(pos)) {
          var next = face.step(pos);
          // putIfAbsent both tests and marks, so a block reached from two sides is queued once.
          if (ids.putIfAbsent(next, id) == null) {
            queue.add(next);
          }
        }
      }
      // Positions are sorted so networks() lists each network in ORDER, whatever order the flood
      // reached them.
      component.sort(ORDER);
      found.add(List.copyOf(component));
    }
    networks = List.copyOf(found);
    networkIds = Map.copyOf(ids);
  }

  /** Build the topology over the given water blocks. */
  public static WaterGrid of(Collection<WaterNode> blocks) {
    Objects.requireNonNull(blocks, "blocks");
    var byPos = new HashMap<Pos, WaterNode>();
    for (var node : blocks) {
      // Two blocks at one position throw rather than one replacing the other.
      if (byPos.putIfAbsent(node.pos(), node) != null) {
        throw new IllegalArgumentException("two water blocks at " + node.pos());
      }
    }
    return new WaterGrid(byPos);
  }

  /** The water block at {@code pos}, if there is one. */
  public Optional<WaterNode> node(Pos pos) {
    return Optional.ofNullable(nodes.get(pos));
  }

  /** Faces of {@code pos} connected to the water block on the far side. */
  public Set<Face> connectedFaces(Pos pos) {
    // A position with no block has no connected faces.
    return connected.getOrDefault(pos, Set.of());
  }

  /** The network a water block belongs to, or {@code -1} where there is none. */
  public int networkOf(Pos pos) {
    // Every block, even an unconnected one, has an id; -1 is only for positions with no block.
    return networkIds.getOrDefault(pos, -1);
  }

  /** Networks as sorted position lists. Index is network id. */
  public List<List<Pos>> networks() {
    return networks;
  }

  /** Whether a pipe is connected to the block at {@code pos}. */
  public boolean pipeAttached(Pos pos) {
    for (var face : connectedFaces(pos)) {
      var neighbour = nodes.get(face.step(pos));
      // Only a PIPE counts; a connected pump, splitter or consumer does not.
      if (neighbour != null && neighbour.kind() == WaterKind.PIPE) {
        return true;
      }
    }
    return false;
  }
}
