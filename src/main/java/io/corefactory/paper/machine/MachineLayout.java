package io.corefactory.paper.machine;

import io.corefactory.core.text.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One machine's menu layout, declared in one place.
 *
 * <p>Built with {@link #builder(String, int)}. Every slot that is not claimed
 * by a kind is filled with the frame material, optionally overridden by
 * declared decor. The builder throws early on out-of-range slots and on slots
 * that are used twice.</p>
 */
public final class MachineLayout {

    /**
     * DECOR is never stored in kinds. It is what kindAt reports for any slot no builder call
     * claimed.
     */
    public enum Kind { INPUT, OUTPUT, FUEL, PROGRESS, STATUS, INFO, FIREBOX, BUTTON, DECOR }

    private final Component title;
    private final int size;
    /**
     * Holds only claimed slots. Frame and decor slots are absent and read back as DECOR.
     */
    private final Map<Integer, Kind> kinds;
    /** Slot to its list index, for input, output and fuel slots. */
    private final Map<Integer, Integer> indexes;
    private final Map<Integer, Material> decor;
    private final List<Integer> inputs;
    private final List<Integer> outputs;
    private final List<Integer> fuel;
    private final List<Integer> progress;
    /**
     * Each single-slot field stays -1 when its builder method was never called.
     */
    private final int status;
    private final int info;
    private final int firebox;
    private final int button;
    /** What the button leads to, shown in its lore. */
    private final String buttonHint;
    private final List<String> inputHints;
    private final List<String> outputHints;
    private final List<String> fuelHints;
    private final Material progressFill;
    private final Material progressEmpty;

    private MachineLayout(Builder b) {
        this.title = b.title;
        this.size = b.size;
        this.kinds = Map.copyOf(b.kinds);
        this.indexes = Map.copyOf(b.indexes);
        this.inputs = List.copyOf(b.inputs);
        this.outputs = List.copyOf(b.outputs);
        this.fuel = List.copyOf(b.fuel);
        this.progress = List.copyOf(b.progress);
        this.status = b.status;
        this.info = b.info;
        this.firebox = b.firebox;
        this.button = b.button;
        this.buttonHint = b.buttonHint;
        this.inputHints = List.copyOf(b.inputHints);
        this.outputHints = List.copyOf(b.outputHints);
        this.fuelHints = List.copyOf(b.fuelHints);
        this.progressFill = b.progressFill;
        this.progressEmpty = b.progressEmpty;
        Map<Integer, Material> decorMap = new LinkedHashMap<>();
        // Frame goes in first and declared decor is laid over it, so decor wins. The two never
        // share a claimed slot, because claim and decor each reject a slot the other already
        // holds.
        for (int slot = 0; slot < size; slot++) {
            if (!kinds.containsKey(slot)) {
                decorMap.put(slot, b.frame);
            }
        }
        decorMap.putAll(b.decorItems);
        // Map.copyOf does not keep the insertion order. That is harmless here, since every slot
        // appears at most once and decorate paints each one on its own.
        this.decor = Map.copyOf(decorMap);
    }

    /**
     * A layout with {@link Material#GRAY_STAINED_GLASS_PANE} frame and lime
     * progress cells by default.
     */
    public static Builder builder(String title, int size) {
        return new Builder(title, size);
    }

    public Component title() {
        return title;
    }

    public int size() {
        return size;
    }

    public List<Integer> inputSlots() {
        return inputs;
    }

    public List<Integer> outputSlots() {
        return outputs;
    }

    public List<Integer> fuelSlots() {
        return fuel;
    }

    public List<Integer> progressSlots() {
        return progress;
    }

    public int statusSlot() {
        return status;
    }

    public int infoSlot() {
        return info;
    }

    public int fireboxSlot() {
        return firebox;
    }

    /** The decor material at {@code slot}, or null if the slot has none. */
    public Material decorAt(int slot) {
        return decor.get(slot);
    }

    /**
     * The firebox icon for the declared {@link #fireboxSlot()}, its material
     * chosen by {@link Firebox#material(boolean)}.
     *
     * @param lit whether the machine is burning fuel now
     */
    public ItemStack firebox(boolean lit) {
        ItemStack icon = new ItemStack(Firebox.material(lit), 1);
        ItemMeta meta = icon.getItemMeta();
        // Without meta the icon keeps its plain material look, with no name or lore.
        if (meta != null) {
            meta.displayName(Text.item("&6Firebox: lit while the kiln burns fuel"));
            meta.lore(Text.lore(List.of(lit
                ? "&7Lit: the kiln is burning fuel now."
                : "&8Unlit: no fuel is burning.")));
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * The button's face: a book whose lore shows the hint declared at
     * {@link Builder#button}.
     */
    public ItemStack buttonItem() {
        ItemStack icon = new ItemStack(Material.BOOK, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item("&bResources"));
            meta.lore(Text.lore(List.of("&7" + buttonHint)));
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /** The kind declared for {@code slot}, falling back to {@link Kind#DECOR}. */
    public Kind kindAt(int slot) {
        // Slots outside the menu also fall back to DECOR, as they are never in kinds.
        return kinds.getOrDefault(slot, Kind.DECOR);
    }

    /** The slot's index among its kind's slots, or -1 for unindexed slots. */
    public int indexAt(int slot) {
        // Only input, output and fuel slots have an index. Progress, status, info, firebox, button
        // and unclaimed slots all give -1.
        return indexes.getOrDefault(slot, -1);
    }

    /**
     * Paints frame decor, empty progress cells and the button, if declared,
     * onto the inventory.
     */
    public void decorate(Inventory inventory) {
        for (Map.Entry<Integer, Material> entry : decor.entrySet()) {
            inventory.setItem(entry.getKey(), decorItem(entry.getValue()));
        }
        // Progress slots are claimed, so they carry no decor. Without this loop they would stay
        // empty until the machine first draws progress.
        for (int slot : progress) {
            inventory.setItem(slot, progressCell(false));
        }
        // A button of -1 was never declared and is left unpainted.
        if (button >= 0) {
            inventory.setItem(button, buttonItem());
        }
    }

    /**
     * The slot's hint pane: a stained-glass pane coloured by the slot's kind
     * (blue input, orange output, red fuel), carrying the slot's declared hint
     * as lore, or a generic fallback. Hint panes are tagged with
     * {@link ItemRefs#markHint}.
     *
     * <p>The first line of the hint is the main lore line; every later
     * (newline-separated) line is rendered dimmed.</p>
     */
    public ItemStack hint(Kind kind, int index) {
        List<String> lines;
        Material pane;
        String name;
        switch (kind) {
            case INPUT -> {
                lines = pick(inputHints, index, "Input. Put in the items this machine takes.");
                pane = Material.LIGHT_BLUE_STAINED_GLASS_PANE;
                name = "&bInput";
            }
            case OUTPUT -> {
                lines = pick(outputHints, index, "Output. Products are put here.");
                pane = Material.ORANGE_STAINED_GLASS_PANE;
                name = "&6Output";
            }
            case FUEL -> {
                lines = pick(fuelHints, index, "Fuel. Coal or charcoal.");
                pane = Material.RED_STAINED_GLASS_PANE;
                name = "&cFuel";
            }
            // Only the three item-holding kinds have hint panes. Any other kind here is a caller
            // error.
            default -> throw new IllegalArgumentException("No hint for " + kind);
        }
        ItemStack icon = new ItemStack(pane, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            List<String> canvas = new ArrayList<>();
            // The first line is the main lore line. Every later line is added in the dimmer
            // colour.
            canvas.add("&7" + lines.get(0));
            for (int i = 1; i < lines.size(); i++) {
                canvas.add("&8" + lines.get(i));
            }
            meta.lore(Text.lore(canvas));
            icon.setItemMeta(meta);
        }
        // The pane is tagged even when it has no meta, so every pane this returns carries the hint
        // mark.
        return ItemRefs.markHint(icon);
    }

    /**
     * A progress cell in the builder-declared fill or empty material.
     */
    public ItemStack progressCell(boolean active) {
        ItemStack cell = decorItem(active ? progressFill : progressEmpty);
        ItemMeta meta = cell.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(active ? "&aProgress" : "&8Progress"));
            cell.setItemMeta(meta);
        }
        return cell;
    }

    static ItemStack decorItem(Material type) {
        ItemStack item = new ItemStack(type, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Blank display name.
            meta.displayName(Text.item(" "));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The declared hint for slot {@code index}, or the generic fallback, split into lines. */
    private static List<String> pick(List<String> hints, int index, String fallback) {
        // An index of -1 or one past the declared hints falls back to the generic text instead of
        // throwing.
        String text = index >= 0 && index < hints.size() ? hints.get(index) : fallback;
        // String.split drops trailing empty pieces, so a hint ending in a newline adds no blank
        // dimmed line.
        return List.of(text.split("\n"));
    }

    public static final class Builder {

        private final Component title;
        private final int size;
        private final Map<Integer, Kind> kinds = new HashMap<>();
        private final Map<Integer, Integer> indexes = new HashMap<>();
        private final Map<Integer, Material> decorItems = new LinkedHashMap<>();
        private final List<Integer> inputs = new ArrayList<>();
        private final List<Integer> outputs = new ArrayList<>();
        private final List<Integer> fuel = new ArrayList<>();
        private final List<Integer> progress = new ArrayList<>();
        private final List<String> inputHints = new ArrayList<>();
        private final List<String> outputHints = new ArrayList<>();
        private final List<String> fuelHints = new ArrayList<>();
        private Material frame = Material.GRAY_STAINED_GLASS_PANE;
        private Material progressFill = Material.LIME_STAINED_GLASS_PANE;
        private Material progressEmpty = Material.GRAY_STAINED_GLASS_PANE;
        private int status = -1;
        private int info = -1;
        private int firebox = -1;
        private int button = -1;
        private String buttonHint = "";

        private Builder(String title, int size) {
            // Sizes are whole chest rows from one to six, e.g. 27 is three rows. Anything else,
            // such as 20 or 63, is rejected.
            if (size < 9 || size > 54 || size % 9 != 0) {
                throw new IllegalArgumentException(
                    "A machine menu has 9 to 54 slots in rows of nine: " + size);
            }
            this.title = Text.parse(title);
            this.size = size;
        }

        /** The material that fills every otherwise-unclaimed slot. */
        public Builder frame(Material material) {
            this.frame = material;
            return this;
        }

        public Builder input(int slot, String hint) {
            claim(slot, Kind.INPUT);
            // The index is read before the add, so it is zero-based. The first input gets 0, the
            // second gets 1, matching its position in inputs and inputHints.
            indexes.put(slot, inputs.size());
            inputs.add(slot);
            inputHints.add(hint);
            return this;
        }

        public Builder output(int slot, String hint) {
            claim(slot, Kind.OUTPUT);
            indexes.put(slot, outputs.size());
            outputs.add(slot);
            outputHints.add(hint);
            return this;
        }

        public Builder fuel(int slot, String hint) {
            claim(slot, Kind.FUEL);
            indexes.put(slot, fuel.size());
            fuel.add(slot);
            fuelHints.add(hint);
            return this;
        }

        public Builder progress(Material fill, Material empty, int... slots) {
            // The fill and empty materials are shared by every progress cell. A second progress
            // call replaces them for the cells declared earlier too.
            this.progressFill = fill;
            this.progressEmpty = empty;
            for (int slot : slots) {
                claim(slot, Kind.PROGRESS);
                progress.add(slot);
            }
            return this;
        }

        public Builder status(int slot) {
            claim(slot, Kind.STATUS);
            this.status = slot;
            return this;
        }

        public Builder info(int slot) {
            claim(slot, Kind.INFO);
            this.info = slot;
            return this;
        }

        /**
         * The firebox slot. See {@link MachineLayout#firebox(boolean)}.
         */
        public Builder firebox(int slot) {
            claim(slot, Kind.FIREBOX);
            this.firebox = slot;
            return this;
        }

        /**
         * The button, shown as a book; {@code hint} says what it leads to and
         * is shown in its lore.
         */
        public Builder button(int slot, String hint) {
            claim(slot, Kind.BUTTON);
            this.button = slot;
            this.buttonHint = hint;
            return this;
        }

        /** A decor material laid over the default frame at the given slots. */
        public Builder decor(Material material, int... slots) {
            for (int slot : slots) {
                checkSlot(slot);
                // Decor checks only the kinds. Giving the same slot decor twice keeps the later
                // material.
                if (kinds.containsKey(slot)) {
                    throw new IllegalArgumentException(
                        "Slot " + slot + " is already used in " + Text.plain(title));
                }
                decorItems.put(slot, material);
            }
            return this;
        }

        public MachineLayout build() {
            return new MachineLayout(this);
        }

        private void claim(int slot, Kind kind) {
            checkSlot(slot);
            // A slot already given decor cannot then be claimed by a kind. Nor can a slot claimed
            // by another kind.
            if (kinds.containsKey(slot) || decorItems.containsKey(slot)) {
                throw new IllegalArgumentException("Slot " + slot + " is already used in " + Text.plain(title));
            }
            kinds.put(slot, kind);
        }

        private void checkSlot(int slot) {
            if (slot < 0 || slot >= size) {
                throw new IllegalArgumentException("Slot " + slot + " is outside a menu of " + size);
            }
        }
    }
}
