package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.paper.energy.EnergyLevels;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The choices behind the shell-selection UI, and how they are reported.
 *
 * <p>Shells and tiers that cannot currently be used are warned about, not
 * hidden.</p>
 */
public final class ShellMenu {

    /** One line of the shell menu. */
    public record ShellRow(ArtilleryShell shell, String name,
            boolean warn, String reason) { }

    /** One line of the tier menu. */
    public record TierRow(ChargeTier tier, String name,
            boolean warn, String reason) { }

    private ShellMenu() { }

    /**
     * The shells in menu order: by level, then by their position in the
     * enum.
     */
    public static List<ArtilleryShell> ordered() {
        // Shells of equal level keep their enum order, so reordering the enum changes the menu.
        return Arrays.stream(ArtilleryShell.values())
                .sorted(Comparator.comparingInt(
                        (ArtilleryShell shell) -> shell.minimumLevel().number())
                        .thenComparingInt(Enum::ordinal))
                .toList();
    }

    /**
     * Shell rows for the given highest connected level.
     *
     * @param highestLevel the network's highest connected level, or 0 when
     *                     it has no part at all.  At 0 no shell is warned
     *                     about: warning about every shell would only be
     *                     noise.
     */
    public static List<ShellRow> shells(int highestLevel) {
        return ordered().stream().map(shell -> {
            // A shell is warned about only when it needs more than the highest level; needing
            // exactly that level is fine.
            boolean warn = highestLevel > 0
                    && shell.minimumLevel().number() > highestLevel;
            String reason = warn
                    ? "needs level "
                            + EnergyLevels.roman(shell.minimumLevel().number())
                            + "; the highest connected piece is level "
                            + EnergyLevels.roman(highestLevel)
                    : "";
            return new ShellRow(shell, shellName(shell), warn, reason);
        }).toList();
    }

    /**
     * Tier rows for the charges actually loaded on the network.
     *
     * <p>A tier is warned about when some charges are loaded but not this
     * one; with nothing loaded at all, no row is warned about.</p>
     */
    public static List<TierRow> tiers(Set<ChargeTier> loaded) {
        return Arrays.stream(ChargeTier.values()).map(tier -> {
            // An empty set warns about nothing, like highestLevel 0 in shells().
            boolean warn = !loaded.isEmpty() && !loaded.contains(tier);
            String reason = warn ? "no connected piece has this charge loaded" : "";
            return new TierRow(tier, "Tier " + tierNumeral(tier), warn, reason);
        }).toList();
    }

    /** "Cluster enriched uranium" from CLUSTER_ENRICHED_URANIUM. */
    public static String shellName(ArtilleryShell shell) {
        String words = shell.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        // Enum constant names are never empty, so the first character always exists.
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** The tier's roman numeral, sharing EnergyLevels so they read the same. */
    public static String tierNumeral(ChargeTier tier) {
        // The first tier reads I; reordering ChargeTier renumbers every tier.
        return EnergyLevels.roman(tier.ordinal() + 1);
    }

    /**
     * The label a button carries: selection marked, warning tinted.
     *
     * @return a MiniMessage fragment; colour is the caller's business
     */
    public static String label(String name, boolean chosen, boolean warn) {
        String text = chosen ? "> " + name : name;
        // A warning takes the place of the accent; a chosen row that is warned about keeps its ">
        // " marker but not the accent.
        if (warn) {
            return "<warn>" + text + "</warn>";
        }
        return chosen ? "<accent>" + text + "</accent>" : text;
    }

    /** What the summary line reports: the chosen shell and tier. */
    public static String selection(ArtilleryShell shell, ChargeTier tier) {
        // Only the shell may be null; the tier is always dereferenced.
        String name = shell == null ? "no shell chosen" : shellName(shell);
        return name + ", tier " + tierNumeral(tier);
    }
}
