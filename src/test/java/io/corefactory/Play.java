package io.corefactory;

import io.corefactory.api.CoreFactoryProvider;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.water.Face;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.GeneratorDevice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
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
import org.bukkit.plugin.java.JavaPlugin;

import standin.Console;
import standin.Host;

/** What the tests do on the stand-in server as players would, and what they read back from the plug-in. */
public final class Play {

    private Play() {
    }

    /** A stand-in server in {@code dir}/server with the plug-in and the {@code others} enabled. */
    public static Host server(Path dir, JavaPlugin... others) {
        try {
            return Host.boot(dir.resolve("server"), others);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The running plug-in's core. */
    public static CoreFactoryCore core() {
        return (CoreFactoryCore) CoreFactoryProvider.get();
    }

    /** A private field of {@code owner}, such as one of the plug-in's services. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** A file in the plug-in's data folder. */
    public static Path data(Host host, String file) {
        return host.plugin().getDataFolder().toPath().resolve(file);
    }

    /** A player who joined and whose research is loaded. */
    public static Player newcomer(Host host, String name) {
        Player player = host.join(name);
        core().research().load(player.getUniqueId()).join();
        return player;
    }

    /** A player who joined and has finished every research node. */
    public static Player researcher(Host host, String name) {
        Player player = newcomer(host, name);
        core().research().tree().nodes().forEach(node -> core().research().grant(player.getUniqueId(), node.id()));
        return player;
    }

    /** A pylon with generators of one kind, each wired to it and, if it burns items, filled with fuel. */
    public static void power(EnergyService energy, Location pylonAt, int level, GeneratorKind kind,
            Location... generators) {
        EnergyDevice pylon = energy.addPylon(pylonAt, level);
        UUID wirer = UUID.randomUUID();
        for (Location at : generators) {
            GeneratorDevice generator = energy.addGenerator(at, kind, Face.NORTH);
            while (generator.addFuel()) {
                // up to a full stack
            }
            energy.clickWire(wirer, pylon, false);
            energy.clickWire(wirer, generator, false);
        }
    }

    public static ItemStack item(String id, int amount) {
        return core().items().component(core().componentDefinitions().get(id), amount);
    }

    public static Block stone(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.STONE);
        return block;
    }

    /** Turns the block into a container of the type holding the items. */
    public static Inventory container(Block block, Material type, ItemStack... items) {
        block.setType(type);
        Inventory inventory = ((Container) block.getState()).getInventory();
        inventory.addItem(items);
        return inventory;
    }

    /** Puts the item's block down on stone and fires the placement as the server does; a cancelled one is undone. */
    public static BlockPlaceEvent place(Player who, ItemStack item, Block block) {
        Block below = block.getRelative(BlockFace.DOWN);
        below.setType(Material.STONE);
        who.getInventory().setItemInMainHand(item);
        block.setType(item.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, block.getState(), below, item, who, true,
                EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return event;
    }

    public static BlockPlaceEvent place(Player who, String id, Block block) {
        return place(who, item(id, 1), block);
    }

    /** Right-clicks a face of the block holding the item. */
    public static PlayerInteractEvent use(Player who, ItemStack held, Block clicked, BlockFace face) {
        who.getInventory().setItemInMainHand(held);
        PlayerInteractEvent event = new PlayerInteractEvent(who, Action.RIGHT_CLICK_BLOCK, held, clicked, face,
                EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    public static PlayerInteractEvent use(Player who, String id, Block clicked, BlockFace face) {
        return use(who, item(id, 1), clicked, face);
    }

    /** Right-clicks an entity, such as a device's hit box, holding the item, or with a bare hand for null. */
    public static PlayerInteractEntityEvent interact(Player who, ItemStack held, Entity entity) {
        who.getInventory().setItemInMainHand(held);
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(who, entity, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Hits an entity with a bare hand. */
    public static void hit(Player who, Entity entity) {
        who.getInventory().setItemInMainHand(null);
        Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(who, entity,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
    }

    /** Clicks a raw slot of the open view. */
    public static InventoryClickEvent click(Player who, int raw, ClickType type, InventoryAction action) {
        InventoryClickEvent event = new InventoryClickEvent(who.getOpenInventory(), raw, type, action);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Puts the stack on the cursor and left-clicks it into a raw slot of the open view. */
    public static InventoryClickEvent put(Player who, ItemStack cursor, int raw) {
        who.getOpenInventory().setCursor(cursor);
        return click(who, raw, ClickType.LEFT, InventoryAction.PLACE_ALL);
    }

    /** The interaction entity standing in a block, which a player clicks or hits. */
    public static Entity interactionAt(World world, int x, int y, int z) {
        return world.getEntities().stream().filter(entity -> entity instanceof Interaction
                && entity.getLocation().getBlockX() == x && entity.getLocation().getBlockY() == y
                && entity.getLocation().getBlockZ() == z).findFirst().orElseThrow();
    }

    public static int count(ItemStack stack, String id) {
        boolean same = stack != null && core().items().componentId(stack).filter(id::equals).isPresent();
        return same ? stack.getAmount() : 0;
    }

    public static int count(Inventory inventory, String id) {
        int count = 0;
        for (ItemStack stack : inventory.getContents()) {
            count += count(stack, id);
        }
        return count;
    }

    public static int count(Inventory inventory, Material type) {
        int count = 0;
        for (ItemStack stack : inventory.getContents()) {
            count += stack != null && stack.getType() == type ? stack.getAmount() : 0;
        }
        return count;
    }

    /** How many dropped items of the kind lie in the world. */
    public static int dropped(World world, Predicate<ItemStack> kind) {
        return world.getEntities().stream().filter(Item.class::isInstance).map(drop -> ((Item) drop).getItemStack())
                .filter(kind).mapToInt(ItemStack::getAmount).sum();
    }

    public static int dropped(World world, String id) {
        return dropped(world, stack -> count(stack, id) > 0);
    }

    /** Everything the player or console was told, as sent. */
    public static List<String> told(CommandSender who) {
        return who instanceof Player player ? player.standInMessages() : ((Console) who).standInMessages();
    }

    /** The last {@code n} messages, without the "[CoreFactory] " prefix. */
    public static List<String> tail(CommandSender who, int n) {
        List<String> told = told(who);
        return told.subList(Math.max(0, told.size() - n), told.size()).stream()
                .map(line -> line.replace("[CoreFactory] ", "")).toList();
    }

    /** The last message, without the "[CoreFactory] " prefix, or "" for none. */
    public static String last(CommandSender who) {
        List<String> last = tail(who, 1);
        return last.isEmpty() ? "" : last.get(0);
    }

    /** Keeps the records the logger passes on at the returned handler's level (all, unless set). */
    public static Handler capture(Logger log, List<LogRecord> into) {
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    into.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        log.addHandler(handler);
        return handler;
    }
}
