/*
 * Builds a 54-slot paged inventory that lists every achievement in the tracker's catalogue against
 * one subject's unlocks and progress in the tracker's store, and the viewer need not be that
 * subject. Each screen is fixed once built: the constructor clamps the requested page, fills up to
 * 45 entry slots from that page's slice, then places the bottom-row arrows and a summary book.
 * Paging clicks change nothing in place; they build and open a fresh instance through open with
 * the neighbouring page number. An unlocked entry gets a check mark and a hidden enchant glow; a
 * locked one shows a progress line whose form depends on its trigger.
 */
package io.corefactory.paper.gui;

import io.corefactory.core.text.Text;
import io.corefactory.paper.achievement.Achievement;
import io.corefactory.paper.achievement.AchievementStore;
import io.corefactory.paper.achievement.AchievementTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Achievement catalogue and a player's standing against it.
 *
 * <p>Unlocked entries glow; locked entries show how far along you are. Paged, 45 entries a page.
 */
public final class AchievementGui implements MenuHolder {

    /**
     * Equal to the first bottom-row slot, so entries fill slots 0-44 and never overlap the
     * controls at 45, 49 and 53.
     */
    private static final int PER_PAGE = 45;
    private static final int PREVIOUS = 45;
    private static final int SUMMARY = 49;
    private static final int NEXT = 53;

    private final AchievementTracker tracker;
    private final UUID subject;
    private final String subjectName;
    private final int page;
    private final int pages;
    private final Inventory inventory;

    private AchievementGui(AchievementTracker tracker, UUID subject, String subjectName, int requested) {
        this.tracker = tracker;
        this.subject = subject;
        this.subjectName = subjectName;

        List<Achievement> all = tracker.catalog().all();
        // Ceiling division with a floor of one page: 0 entries give 1 page, 45 give 1, 46 give 2,
        // so an empty catalogue still opens.
        this.pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps into 0..pages-1, e.g. a request for page 7 with 2 pages shows page index 1 and a
        // negative request shows 0, so the title and slice below are always in range.
        this.page = Math.max(0, Math.min(requested, pages - 1));

        this.inventory = Bukkit.createInventory(this, 54,
                Text.parse("&8Achievements " + (page + 1) + "/" + pages + " - " + subjectName));

        int from = page * PER_PAGE;
        // Stops early on a short last page: 50 entries on page index 1 start at 45 and fill only 5
        // slots.
        for (int i = 0; i < PER_PAGE && from + i < all.size(); i++) {
            inventory.setItem(i, entry(all.get(from + i)));
        }

        // Arrows are placed only where a neighbouring page exists; click repeats these bounds, so
        // clicking an empty arrow slot does nothing.
        if (page > 0) inventory.setItem(PREVIOUS, labelled(Material.ARROW, "&7Previous page"));
        if (page < pages - 1) inventory.setItem(NEXT, labelled(Material.ARROW, "&7Next page"));
        inventory.setItem(SUMMARY, summary(all));
    }

    /** Open the catalogue for {@code viewer}, showing {@code subject}'s progress. */
    public static void open(AchievementTracker tracker, Player viewer, UUID subject, String subjectName, int page) {
        AchievementGui gui = new AchievementGui(tracker, subject, subjectName, page);
        viewer.openInventory(gui.inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void click(InventoryClickEvent event, Player player) {
        if (event.getSlot() == PREVIOUS && page > 0) {
            open(tracker, player, subject, subjectName, page - 1);
        } else if (event.getSlot() == NEXT && page < pages - 1) {
            open(tracker, player, subject, subjectName, page + 1);
        }
    }

    // ---------------------------------------------------------------------
    // Presentation.
    // ---------------------------------------------------------------------

    private ItemStack entry(Achievement achievement) {
        AchievementStore store = tracker.store();
        boolean unlocked = store.isUnlocked(subject, achievement.id());

        ItemStack item = achievement.icon().clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Text.item((unlocked ? "&a" : "&7") + (unlocked ? "\u2714 " : "") + achievement.title()));

        List<String> lore = new ArrayList<>();
        lore.add("&8" + achievement.category().label());
        lore.add("&7" + achievement.description());
        lore.add("");
        if (unlocked) {
            // A missing timestamp falls back to 0, the epoch, which is then formatted in the
            // server's default time zone.
            long when = store.unlocked(subject).getOrDefault(achievement.id(), 0L);
            lore.add("&aUnlocked " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(when)));
        } else {
            lore.add("&7Progress: &f" + progressText(achievement));
        }
        meta.lore(Text.lore(lore));

        if (unlocked) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    private String progressText(Achievement achievement) {
        // GROUP counts unlocked members of the group named by param, CHAIN shows param as a depth,
        // and every other trigger shows stored progress capped at the goal, e.g. progress 12 with
        // goal 10 reads "10/10".
        if (achievement.trigger() == Achievement.Trigger.GROUP) {
            List<Achievement> members = tracker.catalog().members(achievement.param());
            long done = members.stream().filter(m -> tracker.store().isUnlocked(subject, m.id())).count();
            return done + "/" + members.size() + " in the group";
        }
        if (achievement.trigger() == Achievement.Trigger.CHAIN) {
            return "depth " + achievement.param();
        }
        int value = Math.min(tracker.store().progress(subject, achievement.id()), achievement.goal());
        return value + "/" + achievement.goal();
    }

    private ItemStack summary(List<Achievement> all) {
        // Counts across the whole catalogue, not just the page on screen.
        long unlocked = all.stream().filter(a -> tracker.store().isUnlocked(subject, a.id())).count();
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item("&6" + subjectName + "&7: &f" + unlocked + "&7/&f" + all.size()));
            meta.lore(Text.lore(List.of("&7achievements unlocked")));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static ItemStack labelled(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            item.setItemMeta(meta);
        }
        return item;
    }
}
