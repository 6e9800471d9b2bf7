/*
 * Drives the Research Console menu, which shows node tiles beside the machine's pack input slots.
 * Opening the menu, or clicking a tile, redraws every tile from the player's research state. A
 * click first syncs the slots into the machine. It then hands the summed packs to
 * ResearchService.feed, removes only what feed reports as consumed, and messages the player. The
 * order list is built once from the tree, with prerequisites first, and fixes each node's
 * position. nodeAt maps tile slots to node ids and is rebuilt on every redraw, so clicks always
 * match the tiles last drawn.
 */
package io.corefactory.paper.research;

import io.corefactory.api.TntDefinition;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.engine.Visuals;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Machine;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.process.Stack;
import io.corefactory.core.research.Progression;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.core.text.Text;
import io.corefactory.paper.machine.MachineLayout;
import io.corefactory.paper.machine.MachineMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The Research Console menu: a grid of research nodes beside the pack input
 * slots.
 *
 * <p>It accepts only research packs as input (through {@link #accepts}).
 * Clicking a node feeds the packs in the slots to that node through
 * {@link ResearchService#feed}; only the packs it consumed are taken, the rest
 * stay in the slots.
 */
public final class ResearchConsoleUi extends MachineMenu {

    /** Node tiles laid out row by row: {@code NODE_ROWS} rows of {@code NODE_COLUMNS}. */
    private static final int NODE_ROWS = 5;
    /**
     * Tiles fill columns 1 to 7 of each 9-wide chest row, and the tile redraw never touches
     * columns 0 and 8. With 5 rows, at most 35 nodes get a tile.
     */
    private static final int NODE_COLUMNS = 7;

    /**
     * An ITEM whose id starts with this prefix counts as a research pack; isPack applies the
     * check, and accepts and offered both rely on it.
     */
    private static final String PACK_PREFIX = "research_pack_";

    private final CoreFactoryCore core;
    private final ResearchService research;
    private final Visuals visuals;
    /** Node ids in display order, fixed for the life of the console. */
    private final List<String> order;
    /** Menu slot to node id, rebuilt on every redraw. */
    private final Map<Integer, String> nodeAt = new HashMap<>();

    public ResearchConsoleUi(
            CoreFactoryCore core,
            ProcessCatalog catalog,
            Machine machine,
            MachineLayout layout,
            Location site,
            ResearchService research,
            Visuals visuals) {
        super(core, catalog, machine, layout, site);
        this.core = core;
        this.research = research;
        this.visuals = visuals;
        // Display order is computed once here; refreshNodes uses it to place tiles and, through
        // nodeAt, to resolve clicks.
        this.order = lineOf(research.tree());
    }

    @Override
    public void open(Player player) {
        // Tiles are drawn before the parent opens the inventory, so the first view already shows
        // this player's state.
        refreshNodes(player);
        super.open(player);
    }

    @Override
    public boolean accepts(ItemRef ref, MachineLayout.Kind kind) {
        // Packs go only into INPUT slots; any other item, or any other slot kind, is refused.
        return kind == MachineLayout.Kind.INPUT && isPack(ref);
    }

    @Override
    public void slotClick(InventoryClickEvent event, Player player) {
        int raw = event.getRawSlot();
        // Raw slots at or past the menu size belong to the player's own inventory, so the range
        // check keeps them from matching a tile slot number.
        String node = raw >= 0 && raw < getInventory().getSize() ? nodeAt.get(raw) : null;
        if (node != null) {
            // Cancelling keeps the tile item from being picked up or moved.
            event.setCancelled(true);
            // Reconcile the pack slots into the machine before reading them.
            sync();
            feed(player, node);
            return;
        }
        // Other slots behave as in any machine menu.
        super.slotClick(event, player);
    }

    private void feed(Player player, String nodeId) {
        // If the id no longer resolves in the tree, the click is ignored with no message and no
        // redraw.
        ResearchTree.Node node = research.tree().node(nodeId).orElse(null);
        if (node == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // feed works on the offered counts only; the slots are changed afterwards by take, so
        // packs it did not consume stay where they were.
        Progression.Result result = research.feed(uuid, nodeId, offered());
        take(result.consumed());
        // Messages are chosen in order: finished, some packs consumed, already finished, an
        // unfinished requirement, and otherwise no usable packs. If nothing was consumed for a
        // node with open requirements, the player is told the first unfinished one.
        if (result.finished()) {
            player.sendMessage(Text.parse("&aResearch finished: " + node.name()));
            // The effect is skipped when there is no site. The 0.5, 1.0, 0.5 offset moves it from
            // the site's corner to the middle of the block above it.
            if (site() != null) {
                visuals.play("research_complete", site().clone().add(0.5, 1.0, 0.5), 1.5);
            }
        } else if (!result.consumed().isEmpty()) {
            player.sendMessage(Text.parse(
                    "&7Fed " + total(result.consumed()) + " pack(s) into " + node.name() + "&7."));
        } else if (research.isFinished(uuid, nodeId)) {
            player.sendMessage(Text.parse("&7" + node.name() + " is already finished."));
        } else if (!requirementsDone(uuid, node)) {
            player.sendMessage(Text.parse("&cRequires research: " + prerequisite(uuid, node)));
        } else {
            player.sendMessage(
                    Text.parse("&7Put the packs for " + node.name() + " &7in the slots first."));
        }
        // Every tile is redrawn, not just the clicked one, because finishing one node can turn
        // other tiles from gray to yellow.
        refreshNodes(player);
    }

    /** Research packs currently in the input slots, summed by id. */
    private Map<String, Integer> offered() {
        Map<String, Integer> offered = new HashMap<>();
        for (Stack slot : inputs()) {
            ItemRef ref = slot.ref();
            if (ref != null && isPack(ref)) {
                // Stacks of the same pack in several slots are summed, e.g. 16 and 48 of one pack
                // offer 64; empty slots and non-pack items are skipped.
                offered.merge(ref.name(), slot.count(), Integer::sum);
            }
        }
        return offered;
    }

    /** Removes the consumed packs from the input slots. */
    private void take(Map<String, Integer> consumed) {
        for (Map.Entry<String, Integer> part : consumed.entrySet()) {
            ItemRef ref = ItemRef.item(part.getKey());
            int left = part.getValue();
            for (Stack slot : inputs()) {
                if (left == 0) {
                    break;
                }
                if (!ref.equals(slot.ref())) {
                    continue;
                }
                // Each consumed amount is drained from matching slots in slot order. For example,
                // 20 consumed from two slots of 16 leaves 0 and 12.
                int taken = Math.min(left, slot.count());
                slot.set(ref, slot.count() - taken);
                left -= taken;
            }
        }
    }

    /** Redraws every node tile from current research state. */
    private void refreshNodes(Player player) {
        Inventory inventory = getInventory();
        // Clearing drops the mappings from the previous draw, so a slot that no longer holds a
        // node stops being clickable.
        nodeAt.clear();
        for (int row = 0; row < NODE_ROWS; row++) {
            for (int column = 1; column <= NODE_COLUMNS; column++) {
                // Every tile slot is blanked first, so positions past the last node show filler
                // glass instead of an old tile.
                inventory.setItem(row * 9 + column, blank());
            }
        }
        for (int i = 0; i < order.size() && i < NODE_ROWS * NODE_COLUMNS; i++) {
            // Index i goes to row i / 7 and column 1 + i % 7. For example, i = 9 gives row 1,
            // column 3, slot 12. Nodes past the 35th get no tile.
            int slot = (i / NODE_COLUMNS) * 9 + 1 + (i % NODE_COLUMNS);
            nodeAt.put(slot, order.get(i));
            inventory.setItem(slot, nodeItem(player.getUniqueId(), order.get(i)));
        }
    }

    private ItemStack nodeItem(UUID player, String nodeId) {
        // Ids come from order, which was built from the tree, so the lookup is expected to
        // succeed; an id missing from the tree would throw here.
        ResearchTree.Node node = research.tree().node(nodeId).orElseThrow();
        boolean finished = research.isFinished(player, nodeId);
        boolean available = !finished && requirementsDone(player, node);
        // Lime means finished. Yellow means every requirement is finished but this node is not.
        // Gray means at least one requirement is unfinished.
        Material material = finished ? Material.LIME_CONCRETE
                : available ? Material.YELLOW_CONCRETE : Material.GRAY_CONCRETE;

        List<String> lore = new ArrayList<>();
        lore.add("&8" + node.description());
        lore.add("");
        if (finished) {
            lore.add("&aFinished.");
            if (node.unlocks().isEmpty()) {
                lore.add("&7It unlocks nothing.");
            } else {
                lore.add("&7Unlocks:");
                for (String unlock : node.unlocks()) {
                    lore.add("&f - " + unlockName(unlock));
                }
            }
        } else {
            if (available) {
                lore.add("&eAvailable. Click to feed the packs in the slots.");
            } else {
                lore.add("&8Locked. Requires: " + prerequisite(player, node));
            }
            // Unfinished nodes, available or locked, list their cost with the amount fed so far.
            lore.addAll(costLines(player, node));
        }

        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(node.name()));
            meta.lore(Text.lore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** One "fed/required" line per pack in the node's cost, sorted by pack id. */
    private List<String> costLines(UUID player, ResearchTree.Node node) {
        List<String> lines = new ArrayList<>();
        Map<String, Integer> fed = research.progressOf(player, node.id());
        // Copying into a TreeMap sorts the lines by pack id, so the order is stable across
        // redraws. A pack not yet fed shows 0.
        for (Map.Entry<String, Integer> part : new TreeMap<>(node.cost()).entrySet()) {
            lines.add("&7" + packName(part.getKey()) + " &f"
                    + fed.getOrDefault(part.getKey(), 0) + "&7/&f" + part.getValue());
        }
        return lines;
    }

    private boolean requirementsDone(UUID player, ResearchTree.Node node) {
        // A node with no requirements counts as ready, since allMatch on an empty stream is true.
        return node.requires().stream().allMatch(required -> research.isFinished(player, required));
    }

    private String prerequisite(UUID player, ResearchTree.Node node) {
        // Names the first unfinished requirement in list order. The text is "nothing" if every
        // requirement is finished, or if that first unfinished id is not in the tree.
        return node.requires().stream()
                .filter(required -> !research.isFinished(player, required))
                .findFirst()
                .flatMap(required -> research.tree().node(required))
                .map(ResearchTree.Node::name)
                .orElse("nothing");
    }

    private String packName(String pack) {
        // Falls back to the raw pack id when no component definition has that id.
        return core.componentDefinitions().containsKey(pack)
                ? core.componentDefinitions().get(pack).displayName() : pack;
    }

    /** Display name for a component or TNT, falling back to the id. */
    private String unlockName(String id) {
        if (core.componentDefinitions().containsKey(id)) {
            return core.componentDefinitions().get(id).displayName();
        }
        // Component definitions are checked before TNT definitions, so an id found in both shows
        // the component's name; an id found in neither shows as is.
        return core.definition(id).map(TntDefinition::displayName).orElse(id);
    }

    private static boolean isPack(ItemRef ref) {
        return ref.kind() == ItemRef.Kind.ITEM && ref.name().startsWith(PACK_PREFIX);
    }

    private static ItemStack blank() {
        // The filler pane gets a single-space name, so hovering it shows no readable title.
        ItemStack item = new ItemStack(Material.BLUE_STAINED_GLASS_PANE, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(" "));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Nodes in an order that never shows a node before one it requires.
     *
     * <p>The tree may list a prerequisite after what needs it, so display order
     * is derived. Nodes whose requirements can never be placed are left out.
     */
    private static List<String> lineOf(ResearchTree tree) {
        List<String> ordered = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        boolean progress = true;
        // Each pass places every node whose requirements are all placed. Nodes listed C, B, A,
        // where C needs B and B needs A, take three passes. The loop ends when all nodes are
        // placed or a pass adds nothing. Nodes in a requirement cycle, or needing an id absent
        // from the tree, are never placed.
        while (progress && ordered.size() < tree.nodes().size()) {
            progress = false;
            for (ResearchTree.Node node : tree.nodes()) {
                if (!placed.contains(node.id()) && placed.containsAll(node.requires())) {
                    ordered.add(node.id());
                    placed.add(node.id());
                    progress = true;
                }
            }
        }
        return ordered;
    }

    private static int total(Map<String, Integer> counts) {
        // Sums every count for the "Fed n pack(s)" message, e.g. {a=2, b=3} gives 5.
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }
}
