package io.corefactory.paper.geology;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositScan;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.deposit.DepositStore;
import io.corefactory.core.deposit.DepositText;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.text.Text;
import io.corefactory.paper.command.Style;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The player-facing deposit lookup. It never scans the world: the {@link DepositStore} answers every
 * nearest-search.
 */
public final class GeologyCommand {

    public static final String PERMISSION = "corefactory.geology";

    /** The radius used when a lookup names none. */
    public static final int DEFAULT_RADIUS = 64;

    /** The largest radius a lookup may ask for. */
    public static final int MAX_RADIUS = 512;

    private final CoreFactoryCore core;
    private final DepositStore store;
    private final DepositSettings settings;

    public GeologyCommand(CoreFactoryCore core, DepositStore store, DepositSettings settings) {
        this.core = core;
        this.store = store;
        this.settings = settings;
    }

    public void usage(CommandSender sender) {
        sender.sendMessage(Style.TITLE.of("Geology commands:"));
        sender.sendMessage(Style.usage("/cf geology deposits", "[radius]",
                "the deposits within radius blocks of you (default " + DEFAULT_RADIUS + ", up to " + MAX_RADIUS + ")"));
    }

    /** The deposits within {@code radius} of the player, nearest first. */
    public void deposits(CommandSender sender, int radius) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(core.messages().get("player-only"));
            return;
        }
        // A radius outside 1 to 512 shows the usage instead of searching.
        if (radius < 1 || radius > MAX_RADIUS) {
            usage(sender);
            return;
        }
        int x = player.getLocation().getBlockX();
        int z = player.getLocation().getBlockZ();
        String world = player.getWorld().getName();
        // Search the store at least as far as the largest deposit radius, then narrow to the asked radius.
        int reach = Math.max(radius, settings.maxRadius());
        // A deposit centred beyond the asked radius can still overlap it. With radius 64 and a
        // largest deposit radius of 100, the store is searched to 100.
        List<Deposit> found = DepositScan.nearest(store.overlapping(world, x, z, reach), x, z, radius, "", Integer.MAX_VALUE);
        sender.sendMessage(Text.parse(
                "&6Deposits within &f" + radius + " &6blocks of you in &f" + Text.escape(world) + "&6: &f" + found.size()));
        if (found.isEmpty()) {
            sender.sendMessage(Text.parse("&7None. Try a larger radius."));
            return;
        }
        for (Deposit deposit : found) {
            sender.sendMessage(Text.parse(DepositText.listLine(nameOf(deposit.ore()), deposit, x, z)));
        }
    }

    /**
     * This scans the ores in order, and the first match gives the name. An unknown id is shown as
     * itself.
     */
    private String nameOf(String id) {
        for (OreDefinition ore : core.ores()) {
            if (ore.id().equals(id)) {
                return ore.name();
            }
        }
        return id;
    }
}
