/*
 * Runs the research, achievement and friend features against one Host booted once for the whole
 * class, so every test shares its world, its research service and its saved files. Because of
 * that, each test uses its own player names and its own block positions along z 4, so tests give
 * the same results in any order. Helpers open a machine by right-clicking its hit box and return
 * what opened, read an item's plain name, and poll until asynchronous loading is done.
 */
package io.corefactory.jobs;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.research.ResearchService;
import io.corefactory.paper.gui.AchievementGui;
import io.corefactory.paper.machine.MachineMenu;
import io.corefactory.paper.research.ResearchConsoleUi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 25-29: research at the console, research gates and loading, /cf research, achievements, friends. */
class ProgressionJobsTest {

    @TempDir
    static Path dir;
    private static Host host;
    private static ResearchService research;
    private static World world;

    @BeforeAll
    static void boot() {
        // Booted once. Every test after this acts on the same server.
        host = server(dir);
        // Cached so tests can query research state directly, without commands.
        research = core().research();
        world = host.world();
    }

    @AfterAll
    static void stop() {
        // Runs once after all tests, stopping the one shared server.
        host.stop();
    }

    /** Job 25: place the console, open it, put packs in its slots and click a node. */
    @Test
    void researchNodeAtTheConsole() {
        Player ada = newcomer(host, "Ada");
        assertFalse(place(ada, "research_console", world.getBlockAt(4, 64, 4)).isCancelled());
        // assertInstanceOf also casts, giving the console UI with its layout.
        ResearchConsoleUi console = assertInstanceOf(ResearchConsoleUi.class, open(ada, 4, 64, 4));

        // The layout's first input slot. Its index is read rather than fixed, so the test does not
        // depend on slot numbers.
        int input = console.layout().inputSlots().get(0);
        ada.setItemOnCursor(item("research_pack_basic", 6));
        click(ada, input, ClickType.LEFT, InventoryAction.PLACE_ALL);
        assertEquals(6, console.getInventory().getItem(input).getAmount());
        // Slot 1 is the node button. The click is cancelled, so the button stays in place and the
        // node runs instead.
        InventoryClickEvent node = click(ada, 1, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        assertTrue(node.isCancelled());
        // tail returns her last two messages in the order they were sent.
        assertEquals(List.of("Achievement unlocked: Researched: Automation", "Research finished: Automation"), tail(ada, 2));
        assertTrue(research.isFinished(ada.getUniqueId(), "automation"));
        host.tick(5);
        // The node takes four of the six packs, leaving 2.
        assertEquals(2, console.getInventory().getItem(input).getAmount(), "only the four packs the node takes go");
        // Lime concrete in the button slot marks the node as done.
        assertEquals(Material.LIME_CONCRETE, console.getInventory().getItem(1).getType());

        // The next node needs packs the slots no longer hold enough of.
        click(ada, 2, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        // Only the 2 remaining packs go in, recorded as partial progress.
        assertEquals("Fed 2 pack(s) into Metallurgy.", last(ada));
        assertEquals(2, research.progressOf(ada.getUniqueId(), "metallurgy").get("research_pack_basic"));
    }

    /** Job 26: a gated machine is refused until its node is done; research is dropped on quit and read back on join. */
    @Test
    void researchGatesAndLoadingOnJoinAndQuit() {
        Player cy = newcomer(host, "Cy");
        // Refused while metallurgy is unfinished, with the message checked next.
        assertTrue(place(cy, "roaster", world.getBlockAt(8, 64, 4)).isCancelled());
        assertEquals("Requires research: Metallurgy. Finish the earlier nodes at a Research Console.", last(cy));
        host.run(host.console(), "/cf research grant metallurgy Cy");
        assertFalse(place(cy, "roaster", world.getBlockAt(8, 64, 4)).isCancelled());

        host.quit(cy);
        // Quitting drops her research from memory.
        assertFalse(research.isFinished(cy.getUniqueId(), "metallurgy"), "forgotten on quit");
        Player back = host.join("Cy");
        // Loading on join is asynchronous. waitFor polls for up to 5 seconds.
        assertTrue(waitFor(() -> research.isFinished(back.getUniqueId(), "metallurgy")), "loaded on join");
        assertFalse(place(back, "roaster", world.getBlockAt(10, 64, 4)).isCancelled());
    }

    /** Job 27: /cf research nodes, grant (an offline player, with the nodes it needs), max, and the refusals. */
    @Test
    void researchAdminCommand() {
        CommandSender console = host.console();
        host.run(console, "/cf research nodes");
        assertEquals("Nodes: automation metallurgy petroleum ballistics nuclear_fission high_energy antimatter", last(console));

        Player dee = newcomer(host, "Dee");
        // Dee goes offline, so the grant must work by name for a player who is not online.
        host.quit(dee);
        host.run(console, "/cf research grant ballistics Dee");
        // Ballistics needs three earlier nodes, and all of them are granted with it.
        assertEquals("Finished ballistics and 3 earlier node(s) for Dee.", last(console));
        host.run(console, "/cf research grant warp Dee");
        assertEquals("Unknown research node: warp. See /cf research nodes.", last(console));
        host.run(console, "/cf research max Nobody");
        assertEquals("No player named Nobody has joined this server.", last(console));

        // Rejoining reads back the grants made while she was offline.
        dee = newcomer(host, "Dee");
        UUID id = dee.getUniqueId();
        assertTrue(research.isFinished(id, "automation") && research.isFinished(id, "ballistics"));
        assertFalse(research.isFinished(id, "nuclear_fission"));
        // Needed only because the command now comes from a player, not the console.
        dee.standInGrant("corefactory.research.admin");
        host.run(dee, "/cf research max");
        assertEquals("Finished all 7 research nodes for Dee.", last(dee));
        assertTrue(research.isFinished(id, "antimatter"));
    }

    /** Job 28: placing a machine unlocks an achievement, saved to achievements.yml on quit and shown by /cf achievements. */
    @Test
    void achievementsAreTrackedSavedAndShown() throws IOException {
        Player eve = newcomer(host, "Eve");
        assertFalse(place(eve, "crusher", world.getBlockAt(12, 64, 4)).isCancelled());
        assertEquals("Achievement unlocked: First Machine", last(eve));
        // Quitting writes her achievements to achievements.yml, read next.
        host.quit(eve);
        String saved = Files.readString(data(host, "achievements.yml"));
        assertTrue(saved.contains(eve.getUniqueId().toString()) && saved.contains("place_machine:"), saved);

        eve = newcomer(host, "Eve");
        host.run(eve, "/cf achievements");
        AchievementGui gui = assertInstanceOf(AchievementGui.class, eve.getOpenInventory().getTopInventory().getHolder());
        // Slot 49 holds the summary item, whose name starts with the count.
        String summary = plain(gui.getInventory().getItem(49));
        // Only the prefix is checked, so the total number of achievements is not fixed here.
        assertTrue(summary.startsWith("Eve: 1/"), summary);
    }

    /** Job 29: only the owner's friends may open a machine; /cf friends add, list and remove, kept in friends.yml. */
    @Test
    void friendsMayUseTheOwnersMachines() throws IOException {
        Player fay = newcomer(host, "Fay");
        Player gus = newcomer(host, "Gus");
        assertFalse(place(fay, "crusher", world.getBlockAt(16, 64, 4)).isCancelled());
        // A stranger gets no machine menu.
        assertFalse(open(gus, 16, 64, 4) instanceof MachineMenu);
        assertEquals("Only the owner or a friend of the owner can use this machine.", last(gus));

        host.run(fay, "/cf friends add Gus");
        assertEquals("Added Gus to your friends.", last(fay));
        assertInstanceOf(MachineMenu.class, open(gus, 16, 64, 4));
        host.run(fay, "/cf friends");
        assertEquals(List.of("Your friends (1):", "- Gus"), tail(fay, 2));
        assertTrue(Files.readString(data(host, "friends.yml")).contains(gus.getUniqueId().toString()));

        // Closed so the next open starts with no menu showing.
        gus.closeInventory();
        host.run(fay, "/cf friends remove Gus");
        assertEquals("Removed Gus from your friends.", last(fay));
        // Once removed, Gus is refused again.
        assertFalse(open(gus, 16, 64, 4) instanceof MachineMenu);
    }

    // ---- helpers ----

    /** Right-clicks the machine's hit box with an empty hand; returns the holder of what opened. */
    private static Object open(Player player, int x, int y, int z) {
        // Ticks run before each click, as the restart test also does before it uses a hit box.
        host.tick(41);
        interact(player, null, interactionAt(world, x, y, z));
        // Returns null when nothing is open, instead of throwing.
        Inventory top = player.getOpenInventory() == null ? null : player.getOpenInventory().getTopInventory();
        return top == null ? null : top.getHolder();
    }

    private static String plain(ItemStack item) {
        // Drops formatting from the display name, so tests compare plain text.
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about 5 seconds, and it stops early once the condition
        // holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on.
                Thread.currentThread().interrupt();
            }
        }
        // A last check, so a condition that became true during the final sleep still counts.
        return done.getAsBoolean();
    }
}
