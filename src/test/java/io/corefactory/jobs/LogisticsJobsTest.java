package io.corefactory.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.water.Face;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.logistics.LogisticsDevice;
import io.corefactory.paper.logistics.LogisticsService;
import io.corefactory.paper.logistics.SplitterFilter;
import io.corefactory.paper.logistics.SplitterMenu;
import io.corefactory.paper.vertical.VerticalMenu;
import io.corefactory.paper.vertical.VerticalService;
import io.corefactory.paper.vertical.VerticalStore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 45-46: belts, pickers and splitters placed by clicks, and vertical belt towers. */
class LogisticsJobsTest {

    @TempDir
    static Path dir;
    private static Host host;
    private static CoreFactoryCore core;
    private static World world;
    private static LogisticsService logistics;
    private static VerticalService vertical;
    private static Player player;

    @BeforeAll
    static void boot() throws IOException, ReflectiveOperationException {
        host = Host.boot(dir.resolve("server"));
        CoreFactoryPlugin plugin = (CoreFactoryPlugin) host.plugin();
        core = plugin.core();
        world = host.world();
        logistics = field(plugin, "logistics");
        vertical = field(plugin, "vertical");
        player = host.join("Belter");
        core.research().load(player.getUniqueId()).join();
        core.research().tree().nodes().forEach(node -> core.research().grant(player.getUniqueId(), node.id()));
        // A wind generator wired to a large pylon powers the belts.
        EnergyService energy = field(plugin, "energy");
        EnergyDevice pylon = energy.addPylon(new Location(world, 10, 110, 10), 4);
        EnergyDevice wind = energy.addGenerator(new Location(world, 13, 110, 10), GeneratorKind.WIND, Face.NORTH);
        UUID wirer = UUID.randomUUID();
        energy.clickWire(wirer, pylon, false);
        energy.clickWire(wirer, wind, false);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void beltsPickerAndSplitterPlacedByClicksMoveItemsAndBreak() throws IOException {
        // chest(10) <- picker(11) -> belt(12) -> belt(13) -> chest(14), all flowing east; the player looks west.
        Inventory from = chest(10, 100, 0, new ItemStack(Material.IRON_INGOT, 3));
        Inventory to = chest(14, 100, 0);
        player.teleport(new Location(world, 16.5, 100, 0.5, 90f, 0f));
        click("belt_1", stone(12, 99, 0), BlockFace.UP);
        click("belt_1", stone(13, 99, 0), BlockFace.UP);
        click("picker_1", world.getBlockAt(10, 100, 0), BlockFace.EAST);
        assertEquals(3, logistics.all().size(), player.standInMessages().toString());
        host.tick(400);
        assertEquals(0, count(from, Material.IRON_INGOT));
        assertEquals(3, count(to, Material.IRON_INGOT));

        // A splitter clicked onto the end of a belt, then its filter menu opened with a bare hand.
        click("belt_1", stone(12, 99, 4), BlockFace.UP);
        LogisticsDevice belt = logistics.at(new Location(world, 12, 100, 4)).orElseThrow();
        host.tick(20);
        player.teleport(new Location(world, 15.5, 100, 4.5, 90f, 0f));
        interact("splitter_1", belt.interaction());
        LogisticsDevice splitter = logistics.at(new Location(world, 13, 100, 4)).orElseThrow();
        host.tick(20);
        interact(null, splitter.interaction());
        SplitterMenu menu = assertInstanceOf(SplitterMenu.class, player.getOpenInventory().getTopInventory().getHolder());
        player.getOpenInventory().setCursor(new ItemStack(Material.GOLD_INGOT));
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(),
                SplitterFilter.slots(SplitterFilter.Side.LEFT)[0], ClickType.LEFT, InventoryAction.PLACE_ALL));
        assertTrue(last().startsWith("Added to the left list"), last());
        assertTrue(Files.readString(data("logistics.yml")).contains("GOLD_INGOT"));
        player.getOpenInventory().setCursor(null);
        player.closeInventory();
        assertTrue(menu.getInventory().getViewers().isEmpty());

        // A bare-handed hit breaks the belt and drops its item.
        hit(belt.interaction());
        assertTrue(logistics.at(new Location(world, 12, 100, 4)).isEmpty());
        assertTrue(dropped("belt_1"));
    }

    @Test
    void verticalBeltsStackCarryUpAndTurnThroughTheirMenu() {
        Inventory bottom = chest(20, 100, 20, new ItemStack(Material.COPPER_INGOT, 2));
        player.teleport(new Location(world, 20.5, 104, 20.5, 0f, 90f));
        click("vertical_belt_1", world.getBlockAt(20, 100, 20), BlockFace.UP);
        UUID first = vertical.at(new Location(world, 20, 101, 20)).orElseThrow().interaction();
        // Looking down onto the belt with another in hand stacks it on top.
        interact("vertical_belt_1", first);
        assertTrue(vertical.at(new Location(world, 20, 102, 20)).isPresent(), player.standInMessages().toString());
        Inventory top = chest(20, 103, 20);
        host.tick(200);
        assertEquals(0, count(bottom, Material.COPPER_INGOT));
        assertEquals(2, count(top, Material.COPPER_INGOT));

        interact(null, first);
        assertInstanceOf(VerticalMenu.class, player.getOpenInventory().getTopInventory().getHolder());
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), 15, ClickType.LEFT,
                InventoryAction.PICKUP_ALL));
        assertEquals("The tower now carries down.", last());
        player.closeInventory();

        hit(first);
        assertTrue(vertical.at(new Location(world, 20, 101, 20)).isEmpty());
        assertTrue(dropped("vertical_belt_1"));
        List<VerticalStore.Saved> saved = new VerticalStore(data("vertical.yml").toFile(), Logger.getGlobal()).read().belts();
        assertEquals(List.of(102), saved.stream().map(belt -> belt.pos().y()).toList());
    }

    private static void click(String id, Block clicked, BlockFace face) {
        ItemStack held = core.items().component(core.componentDefinitions().get(id), 1);
        player.getInventory().setItemInMainHand(held);
        Bukkit.getPluginManager().callEvent(
                new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held, clicked, face, EquipmentSlot.HAND));
    }

    /** Right-clicks an interaction entity holding one {@code id}, or a bare hand for null. */
    private static void interact(String id, UUID entity) {
        player.getInventory().setItemInMainHand(id == null ? null
                : core.items().component(core.componentDefinitions().get(id), 1));
        Bukkit.getPluginManager().callEvent(
                new PlayerInteractEntityEvent(player, Bukkit.getEntity(entity), EquipmentSlot.HAND));
    }

    private static void hit(UUID entity) {
        player.getInventory().setItemInMainHand(null);
        Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(player, Bukkit.getEntity(entity),
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
    }

    private static boolean dropped(String id) {
        return world.getEntities().stream().anyMatch(entity -> entity instanceof Item item
                && id.equals(core.items().componentId(item.getItemStack()).orElse(null)));
    }

    private static Inventory chest(int x, int y, int z, ItemStack... items) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.CHEST);
        Inventory inventory = ((Container) block.getState()).getInventory();
        inventory.addItem(items);
        return inventory;
    }

    private static Block stone(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.STONE);
        return block;
    }

    private static int count(Inventory inventory, Material type) {
        int total = 0;
        for (ItemStack stack : inventory.getContents()) {
            total += stack != null && stack.getType() == type ? stack.getAmount() : 0;
        }
        return total;
    }

    private static String last() {
        List<String> told = player.standInMessages();
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    private static Path data(String file) {
        return host.plugin().getDataFolder().toPath().resolve(file);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
