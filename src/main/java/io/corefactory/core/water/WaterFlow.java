package io.corefactory.core.water;

import io.corefactory.core.energy.Pos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The water network in one tick: pumps supplying, consumers drawing.
 *
 * <p>A running pump pushes its level's full rate, a stopped one nothing. A
 * consumer gets everything it asked for when the supply covers it, and a fair
 * share otherwise.
 */
public final class WaterFlow {

  /**
   * Not instantiable; only the static methods are used.
   */
  private WaterFlow() {}

  /**
   * What one pump is handing the network this tick.
   *
   * @param level 1 or more, indexes the rate table you pass to {@link #solve}
   * @param running whether the pump runs this tick. A pump that is not running
   *     contributes nothing.
   */
  public record PumpSupply(int level, boolean running) {
    /**
     * Only the lower bound is checked here; solve rejects levels past the end of the rate table.
     */
    public PumpSupply {
      if (level < 1) {
        throw new IllegalArgumentException("pump level starts at 1, got " + level);
      }
    }
  }

  /**
   * The outcome of one tick.
   *
   * @param consumerDelivered what each consumer received, never more than asked
   * @param pumpOutput what each pump pushed
   * @param networkSupply supply per {@link WaterGrid} network, by network id
   * @param networkDelivered delivered per network, by network id
   */
  public record Result(
      Map<Pos, Double> consumerDelivered,
      Map<Pos, Double> pumpOutput,
      List<Double> networkSupply,
      List<Double> networkDelivered) {

    public Result {
      // Copies make the result unmodifiable; Map.copyOf and List.copyOf throw on null keys or
      // values.
      consumerDelivered = Map.copyOf(consumerDelivered);
      pumpOutput = Map.copyOf(pumpOutput);
      networkSupply = List.copyOf(networkSupply);
      networkDelivered = List.copyOf(networkDelivered);
    }

    public double deliveredIn(int networkId) {
      // networkId indexes the list, so an id outside the grid's networks throws.
      return networkDelivered.get(networkId);
    }
  }

  /**
   * Resolve one tick.
   *
   * @param grid the topology
   * @param flowByLevel water units per tick at each level, index {@code level - 1}
   * @param pumps state keyed by position; a pump with no state is not running
   * @param requests what each consumer asked for, in the same units
   */
  public static Result solve(
      WaterGrid grid,
      double[] flowByLevel,
      Map<Pos, PumpSupply> pumps,
      Map<Pos, Double> requests) {
    Objects.requireNonNull(grid, "grid");
    Objects.requireNonNull(flowByLevel, "flow table");
    Objects.requireNonNull(pumps, "pumps");
    Objects.requireNonNull(requests, "requests");
    // All input is checked before any work, so a bad entry fails the whole call and no partial
    // result comes out.
    for (var e : pumps.entrySet()) {
      requireKind(grid, e.getKey(), WaterKind.PUMP);
      // A table of length 5 accepts levels 1 to 5.
      if (e.getValue().level() > flowByLevel.length) {
        throw new IllegalArgumentException("no flow for pump level " + e.getValue().level());
      }
    }
    for (var e : requests.entrySet()) {
      requireKind(grid, e.getKey(), WaterKind.CONSUMER);
      var units = e.getValue();
      // The negated test also rejects NaN, since NaN compares false with everything.
      if (!(units >= 0.0) || Double.isInfinite(units)) {
        throw new IllegalArgumentException("request must be a finite amount, got " + units);
      }
    }

    var consumerDelivered = new HashMap<Pos, Double>();
    var pumpOutput = new HashMap<Pos, Double>();
    var supplies = new ArrayList<Double>();
    var delivered = new ArrayList<Double>();

    for (var pipes : grid.networks()) {
      var pumpPositions = new ArrayList<Pos>();
      var consumerPositions = new ArrayList<Pos>();
      for (var pos : pipes) {
        // Network positions come from the grid's own nodes, so this lookup always finds one.
        var kind = grid.node(pos).orElseThrow().kind();
        if (kind == WaterKind.PUMP) {
          pumpPositions.add(pos);
        } else if (kind == WaterKind.CONSUMER) {
          consumerPositions.add(pos);
        }
      }

      var rates = new double[pumpPositions.size()];
      var supply = 0.0;
      for (var i = 0; i < rates.length; i++) {
        var state = pumps.get(pumpPositions.get(i));
        // A pump with no state, or a stopped one, has rate 0 and is still credited, with 0.
        if (state != null && state.running()) {
          rates[i] = flowByLevel[state.level() - 1];
          supply += rates[i];
        }
      }

      var asked = new double[consumerPositions.size()];
      for (var i = 0; i < asked.length; i++) {
        // A consumer with no request asks for 0 and still gets an entry in the result.
        asked[i] = requests.getOrDefault(consumerPositions.get(i), 0.0);
      }
      var granted = shareWater(supply, asked);

      var wasDelivered = 0.0;
      for (var i = 0; i < granted.length; i++) {
        consumerDelivered.put(consumerPositions.get(i), granted[i]);
        wasDelivered += granted[i];
      }
      // Each pump is credited with the delivered water in proportion to its rate.
      for (var i = 0; i < rates.length; i++) {
        // For example, rates 2 and 6 with 4 delivered are credited 1 and 3. A supply of 0 credits
        // 0 and avoids dividing by zero.
        var share = supply > 0.0 ? wasDelivered * rates[i] / supply : 0.0;
        pumpOutput.put(pumpPositions.get(i), share);
      }

      // Networks are visited in id order, so list index equals network id.
      supplies.add(supply);
      delivered.add(wasDelivered);
    }

    return new Result(consumerDelivered, pumpOutput, supplies, delivered);
  }

  /**
   * Split {@code supply} across {@code requested}: all of it if it will reach,
   * otherwise water-fill, so a consumer asking for less than an equal share
   * keeps its ask and the rest is split among the ones asking for more.
   */
  static double[] shareWater(double supply, double[] requested) {
    var total = 0.0;
    for (var r : requested) {
      total += r;
    }
    // Every ask is met; the clone keeps callers from changing the caller's array through the
    // result.
    if (total <= supply) {
      return requested.clone();
    }
    var order = new Integer[requested.length];
    for (var i = 0; i < order.length; i++) {
      order[i] = i;
    }
    // Ascending asks let the small ones settle first, raising the share left for the rest.
    Arrays.sort(order, Comparator.comparingDouble(i -> requested[i]));
    var given = new double[requested.length];
    var remaining = supply;
    var left = requested.length;
    for (var k = 0; k < order.length; k++) {
      var i = order[k];
      // The share is recomputed after each fully served ask. For example, supply 9 with asks 1, 5
      // and 6: share 3 serves 1, then share 4 is below 5, so 5 and 6 both get 4.
      var share = remaining / left;
      if (requested[i] <= share) {
        given[i] = requested[i];
        remaining -= requested[i];
        left--;
      } else {
        // Every later ask is at least this one, so all of them get the same share.
        for (var m = k; m < order.length; m++) {
          given[order[m]] = share;
        }
        return given;
      }
    }
    return given;
  }

  private static void requireKind(WaterGrid grid, Pos pos, WaterKind kind) {
    var node =
        grid.node(pos)
            .orElseThrow(() -> new IllegalArgumentException("no water block at " + pos));
    if (node.kind() != kind) {
      throw new IllegalArgumentException(pos + " is " + node.kind() + ", not " + kind);
    }
  }
}
