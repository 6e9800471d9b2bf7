package io.corefactory.paper.scanner;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.deposit.Deposit;
import io.corefactory.core.deposit.DepositFilter;
import io.corefactory.core.deposit.DepositScan;
import io.corefactory.core.deposit.DepositSettings;
import io.corefactory.core.deposit.DepositStore;
import io.corefactory.core.deposit.DepositText;
import io.corefactory.core.deposit.ScannerSettings;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.text.Text;
import io.corefactory.paper.TickScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The pocket scanner: a per-player ore filter, a waypoint and a
 * scrollable map.
 *
 * <p>Right-click scans and lists the nearest deposits; sneak-right-click
 * moves the filter to the next ore; sneak-left-click scans with a survey
 * line for each deposit found. Every scan outlines the nearest deposits.
 */
public final class DepositScanner implements Listener {
    /** The item component this class answers to. */
    public static final String ITEM = "ore_density_scanner";
    /** Deposits fetched per scan and listed by a survey. */
    static final int LISTED = 10;
    /** Deposits listed in chat by a plain scan. */
    static final int CHAT_NEAREST = 5;
    /** Deposits outlined per scan. */
    static final int OUTLINED = 8;
    /** How long the scan result keeps the waypoint readout off the
     *  action bar. */
    static final long ACTION_BAR_HOLD_TICKS = 60L;
    /** Deposits fetched for the map: three pages. */
    static final int MAP_LIMIT = 54;

    private final CoreFactoryCore core;
    private final DepositStore store;
    private final int maxRadius;
    private final ScannerSettings settings;
    private final WaypointService waypoints;
    private final DepositOutline outline;

    /** Empty string is all ores; absent is the same. */
    private final Map<UUID, String> filters = new HashMap<>();
    private final Map<UUID, Long> lastScan = new HashMap<>();

    public DepositScanner(TickScheduler ticks, CoreFactoryCore core, DepositStore store,
                          DepositSettings depositSettings, ScannerSettings settings) {
        this.core = core;
        this.store = store;
        this.maxRadius = depositSettings.maxRadius();
        this.settings = settings;
        this.waypoints = new WaypointService(ticks, core);
        this.outline = new DepositOutline(ticks);
    }

    public void openMap(Player player) {
        DepositMap.open(this, player, 0);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() == EquipmentSlot.OFF_HAND || !isScanner(event.getItem())) {
            return;
        }
        Action action = event.getAction();
        boolean rightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        boolean leftClick = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        if (!rightClick && !leftClick) {
            return;
        }
        // The scanner's clicks never act on the world.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (rightClick && player.isSneaking()) {
            cycleFilter(player);
        } else if (rightClick) {
            scan(player, false);
        } else if (player.isSneaking()) {
            scan(player, true);
        }
    }

    /** Survival breaks blocks on a held left click. */
    @EventHandler(ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        if (isScanner(event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        filters.remove(id);
        lastScan.remove(id);
        waypoints.clear(id);
        outline.cancel(id);
    }

    void scan(Player player, boolean survey) {
        UUID id = player.getUniqueId();
        long now = core.currentTick();
        Long last = lastScan.get(id);
        if (last != null && now - last < settings.scanCooldownTicks()) {
            // A refusal is not a scan; it must not restart the cooldown.
            ActionBars.send(player, "&7Scanner recharging");
            return;
        }
        lastScan.put(id, now);

        int radius = settings.scannerRadius();
        Location at = player.getLocation();
        int x = at.getBlockX();
        int z = at.getBlockZ();
        String filter = filterOf(id);
        String label = filterLabel(filter);

        List<Deposit> near = nearby(player, filter, LISTED);
        // Keep the waypoint readout from overwriting the scan result.
        waypoints.holdActionBar(id, now + ACTION_BAR_HOLD_TICKS);

        player.sendMessage(Text.parse(
                "&6Deposits within &f" + radius + " &6blocks&7, filter: &f" + label));
        if (near.isEmpty()) {
            String none = filter.isEmpty()
                    ? "No deposits within " + radius + " blocks"
                    : "No " + label + " deposits within " + radius + " blocks";
            ActionBars.send(player, "&7" + none);
            player.sendMessage(Text.parse("&7" + none + "."));
            outline.cancel(id);
            return;
        }
        // The nearest deposit goes to the action bar for both kinds of scan.
        Deposit nearest = near.get(0);
        ActionBars.send(player, "&7Filter: &f" + label + " &8| "
                + DepositText.actionLine(oreName(nearest.ore()), nearest, x, z));

        if (survey) {
            for (Deposit deposit : near) {
                player.sendMessage(Text.parse(DepositText.surveyLine(oreName(deposit.ore()), deposit)));
            }
            if (near.size() == LISTED) {
                player.sendMessage(Text.parse("&7Showing the nearest " + LISTED + "."));
            }
        } else {
            for (Deposit deposit : near.subList(0, Math.min(CHAT_NEAREST, near.size()))) {
                player.sendMessage(Text.parse(DepositText.listLine(oreName(deposit.ore()), deposit, x, z)));
            }
            if (near.size() > CHAT_NEAREST) {
                player.sendMessage(Text.parse("&8Sneak and left-click for the centre and radius of each."));
            }
        }

        // Outline the nearest deposits, replacing any earlier rings.
        List<Deposit> outlined = near.subList(0, Math.min(OUTLINED, near.size()));
        outline.show(player, outlined.stream()
                .map(deposit -> new DepositOutline.Ring(deposit.world(), deposit.centreX(),
                        deposit.centreZ(), deposit.radius(), DepositOutline.colourOf(oreName(deposit.ore()))))
                .toList(), settings.outlineSeconds());
    }

    void cycleFilter(Player player) {
        UUID id = player.getUniqueId();
        String filter = DepositFilter.next(filterOf(id), core.ores().stream().map(OreDefinition::id).toList());
        filters.put(id, filter);
        String label = filterLabel(filter);
        ActionBars.send(player, "&7Scanner filter: &f" + label);
        player.sendMessage(Text.parse("&7Scanner filter set to &f" + label + "&7."));
    }

    void setWaypoint(Player player, Deposit deposit) {
        String name = oreName(deposit.ore());
        waypoints.set(player.getUniqueId(), deposit, name);
        Location at = player.getLocation();
        player.sendMessage(Text.parse("&6Waypoint set to &f" + name + "&6, "
                + DepositText.place(deposit, at.getBlockX(), at.getBlockZ())
                + "&6. It lasts two minutes."));
    }

    void clearWaypoint(Player player) {
        waypoints.clear(player.getUniqueId());
        player.sendMessage(Text.parse("&7Waypoint cleared."));
    }

    /**
     * Nearest-first, within the scanner's radius. The store is asked out to
     * the largest radius a deposit can have so a big deposit whose edge is in
     * range is never missed for having a distant centre, then the cut back
     * is to the scanner's radius.
     */
    List<Deposit> nearby(Player player, String filter, int limit) {
        Location at = player.getLocation();
        int radius = settings.scannerRadius();
        List<Deposit> found = store.overlapping(at.getWorld().getName(), at.getBlockX(), at.getBlockZ(),
                Math.max(radius, maxRadius));
        return DepositScan.nearest(found, at.getBlockX(), at.getBlockZ(), radius, filter, limit);
    }

    String filterOf(UUID player) {
        return filters.getOrDefault(player, "");
    }

    String filterLabel(String filter) {
        // The filter is an ore id; the ore's name is how it reads.
        return filter.isEmpty() ? "all ores" : oreName(filter);
    }

    String oreName(String id) {
        for (OreDefinition ore : core.ores()) {
            if (ore.id().equals(id)) {
                return ore.name();
            }
        }
        return id;
    }

    int radius() {
        return settings.scannerRadius();
    }

    CoreFactoryCore core() {
        return core;
    }

    WaypointService waypoints() {
        return waypoints;
    }

    private boolean isScanner(ItemStack item) {
        return item != null && core.items().componentId(item).filter(ITEM::equals).isPresent();
    }
}
