package io.corefactory.core.drill;

import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.hologram.HologramText;

import java.util.List;
import java.util.Locale;

/**
 * The drill's display text, kept free of Bukkit.
 */
public final class DrillText {

  private static final long THOUSAND = 1_000;

  private static final long MILLION = 1_000_000;

    private static final long TEN_THOUSAND = 10_000;

  private static final long TEN_MILLION = 10_000_000;

  private DrillText() {
  }

    /** The drill's rate line: items per second and per minute. */
    public static String rate(double itemsPerSecond) {
        // A negative rate shows as 0. Locale.ROOT keeps the "." decimal point whatever the server
        // locale. 0.5 shows as "0.50/s  (30.0/min)".
        double perSecond = Math.max(0D, itemsPerSecond);
        return String.format(Locale.ROOT, "%.2f/s  (%.1f/min)", perSecond, perSecond * 60);
    }

    /** The drill's power line: the grid share as a percent. */
    public static String power(double efficiency) {
        return "grid " + HologramText.percent(efficiency);
    }

  /** A count with a suffix — raw up to 999, then {@code 1.2k}, {@code 12k}, {@code 1.2M}, {@code 12M}. */
  public static String amount(long amount) {
      // Negative counts show as 0.
      long value = Math.max(0L, amount);
    if (value < THOUSAND) {
      return Long.toString(value);
    }
    // 1,000 to 9,999 get one decimal, rounded down, so 1,299 shows as "1.2k". Up to 999,999 whole
    // thousands are shown, so 12,999 shows as "12k".
    if (value < TEN_THOUSAND) {
        return tenths(value, THOUSAND) + "k";
    }
    if (value < MILLION) {
        return (value / THOUSAND) + "k";
    }
    // 1,234,567 shows as "1.2M". From 10,000,000 up, whole millions are shown.
    if (value < TEN_MILLION) {
        return tenths(value, MILLION) + "M";
    }
    return (value / MILLION) + "M";
  }

    /** A distance in blocks — in metres up to 999, in km with one decimal beyond. */
    public static String distance(long blocks) {
        long value = Math.max(0L, blocks);
        if (value < THOUSAND) {
            return value + " m";
        }
        // 1,550 blocks shows as "1.5 km".
        return tenths(value, THOUSAND) + " km";
    }

  /** A deposit's share left as a percent — zero when its initial amount is zero. */
  public static String share(Deposit deposit) {
      // A zero initial amount is caught here, because double division by zero would give NaN or
      // infinity.
      if (deposit.initialAmount() == 0L) {
        return HologramText.percent(0D);
      }
      return HologramText.percent((double) deposit.remaining() / deposit.initialAmount());
  }

  /** A deposit's amount left as {@code remaining / initial (share)}. */
  public static String remaining(Deposit deposit) {
        return amount(deposit.remaining()) + " / " + amount(deposit.initialAmount())
              + " (" + share(deposit) + ")";
  }

    /**
     * The deposit line: the ore's name and what is left, or a red "none in range" when there is no
     * deposit.
     */
    public static String deposit(String oreName, Deposit deposit) {
        if (deposit == null) {
            return "&7Deposit &cnone in range";
        }
        return "&7Deposit &f" + oreName + " &7" + remaining(deposit);
    }

    /**
     * The drill's info lines: level, area, depth, status (green when running, red otherwise), rate,
     * the deposit line, power and the fixed notes.
     *
     * @param efficiency the drill's grid share
     * @param deposit    the deposit line to show, as made by {@link #deposit}
     */
    public static List<String> infoLines(DrillKind kind, DrillSpec spec, double efficiency,
                                         DrillStatus status, double itemsPerSecond, String deposit) {
        // Only RUNNING is green and shows the rate; every other status shows "stopped" instead.
        boolean running = status == DrillStatus.RUNNING;
        return List.of("&7Level &f" + spec.level(),
                "&7Area &f" + spec.area() + "x" + spec.area(),
                "&7Depth &f" + spec.depth() + " blocks",
                "&7Status " + (running ? "&a" : "&c") + status.text(kind),
                "&7Rate " + (running ? "&f" + rate(itemsPerSecond) : "&cstopped"),
                deposit,
                "&7Power: &f" + power(efficiency),
                "&7Powered by: &fthe energy network",
                "&8A pylon in range links the drill to the grid.",
                "&8It runs at the share of its demand the grid gives it.");
    }

    /** A value in its unit with one decimal, rounded down. */
    private static String tenths(long value, long unit) {
        // Integer division rounds down: 1,299 × 10 / 1,000 is 12, which shows as "1.2".
        long tenths = value * 10 / unit;
        return (tenths / 10) + "." + (tenths % 10);
    }
}
