/*
 * Assembles the in game guide as written book items. pages() gathers the research tree, process
 * catalogue, ore list and the core's TNT and component definitions into a ScienceGuide.Source. It
 * then chains the hand laid basics pages, a contents list of chapter titles and every chapter,
 * each cut into pages by PageSplitter, and parses each page string into a Component. books() cuts
 * that page list into slices of MAX_PAGES and wraps each slice in a written book. Each call
 * rebuilds every page from the current data, and nothing is cached between calls.
 */
package io.corefactory.paper.guide;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.core.text.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * The in game guide: a few fixed pages on the basics, followed by a contents page and the
 * science chapters, split over as many written books as it takes.
 */
public final class GuideBook {
    /** The most pages put into one book. */
    public static final int MAX_PAGES = 100;

    /**
     * Title of the first book; books() appends " 2", " 3" and so on for the books after it.
     */
    private static final String TITLE = "CoreFactory Guide";

    /**
     * Each entry is already a whole page, laid out with its own newlines and colour codes. They
     * are used exactly as written and never pass through PageSplitter, so none of them is wrapped
     * or split.
     */
    private static final List<String> BASICS = List.of(
        "&6&lCoreFactory Guide\n\n&7Everything here is also in /cf help.\n\n"
            + "&e1 &7Crafting\n&e2 &7Placing and lighting\n&e3 &7Fuse linker\n"
            + "&e4 &7Components\n&e5 &7Nuclear weapons\n&e6 &7Achievements\n"
            + "&e7 &7Commands\n&e8 &7Science",
        "&6Crafting\n\n&7Each TNT has a recipe. Open /cf gui for the catalogue.\n\n"
            + "Right-click an entry to see its recipe in a 3 by 3 grid, or run /cf recipe <id>.\n\n"
            + "The strongest TNT needs components.",
        "&6Placing and lighting\n\n&7Place a custom TNT as you would normal TNT.\n\n"
            + "Light it with flint and steel, a fire charge, or redstone power.\n\n"
            + "A lit TNT runs its own mechanic when it blasts.",
        "&6Fuse linker\n\n&7Right-click a placed TNT with the fuse linker, then right-click a second one.\n\n"
            + "Linked TNT chains: one blast sets off the others.\n\nSneak and right-click to clear the links.",
        "&6Components\n\n&7Components are crafted first, then used in the strongest recipes.\n\n"
            + "Nuclear weapons need enriched uranium and plutonium pits.\n\nCheck any recipe with /cf recipe <id>.",
        "&6Nuclear weapons\n\n&7A nuclear TNT counts down, then blasts.\n\n"
            + "Get more than 1.5 times its radius away, or get underground.\n\n"
            + "Players nearby see beams, daytime and no rain for a while.",
        "&6Achievements\n\n&7Crafting, lighting, detonating, chains and nuclear feats all count.\n\n"
            + "Each unlock is announced in chat.\n\nOpen /cf achievements to see your progress.",
        "&6Commands\n\n&7/cf gui  catalogue\n/cf recipe <id>\n/cf achievements\n/cf book\n"
            + "/cf info  placed TNT\n/cf aim, target, unlink\n/cf help"
    );

    private final CoreFactoryCore core;
    private final ResearchTree tree;
    private final ProcessCatalog processes;
    private final List<OreDefinition> ores;

    public GuideBook(
        CoreFactoryCore core,
        ResearchTree tree,
        ProcessCatalog processes,
        List<OreDefinition> ores
    ) {
        this.core = core;
        this.tree = tree;
        this.processes = processes;
        // A copy, so that later changes to the caller's list do not change the ore chapter.
        // List.copyOf also throws on a null element.
        this.ores = List.copyOf(ores);
    }

    /** Builds every page of the guide. */
    public List<Component> pages() {
        // Built afresh on each call, so the chapters reflect whatever definitions the core holds
        // at that moment.
        ScienceGuide.Source source = new ScienceGuide.Source(
            tree, processes, ores, core.definitions(), core.componentDefinitions());
        List<ScienceGuide.Chapter> chapters = ScienceGuide.chapters(source);

        List<String> pages = new ArrayList<>(BASICS);
        // paginate is called separately for the contents and for each chapter, and it never shares
        // a page between calls. That makes the contents and every chapter start on a fresh page.
        pages.addAll(PageSplitter.paginate(contentsParagraphs(chapters)));
        for (ScienceGuide.Chapter chapter : chapters) {
            pages.addAll(PageSplitter.paginate(chapter.paragraphs()));
        }

        // Until this point pages are plain strings carrying & colour codes; Text.parse turns each
        // one into the Component a book page takes.
        return pages.stream().map(Text::parse).toList();
    }

    /**
     * Builds as many books as the guide needs, at most {@value #MAX_PAGES} pages each.
     * Books after the first get their number in the title.
     */
    public List<ItemStack> books() {
        List<Component> pages = pages();
        List<ItemStack> books = new ArrayList<>();
        // The pages always include the eight basics pages, so at least one book is made. For
        // example, 230 pages gives starts 0, 100 and 200, which make three books of 100, 100 and
        // 30 pages titled "CoreFactory Guide", "CoreFactory Guide 2" and "CoreFactory Guide 3".
        for (int start = 0; start < pages.size(); start += MAX_PAGES) {
            int number = books.size() + 1;
            String title = number == 1 ? TITLE : TITLE + " " + number;
            // Math.min clamps the last slice to the end of the list, and subList hands the book a
            // view of that range.
            books.add(book(title, pages.subList(start, Math.min(pages.size(), start + MAX_PAGES))));
        }
        return books;
    }

    /**
     * A heading, a blank line, an intro line and a blank line, then one grey line per chapter
     * title. The blank entries survive as empty lines because wrap keeps a line for an empty
     * paragraph.
     */
    private static List<String> contentsParagraphs(List<ScienceGuide.Chapter> chapters) {
        List<String> paragraphs = new ArrayList<>();
        paragraphs.add("&6&lScience");
        paragraphs.add("");
        paragraphs.add("&7The chapters, in order:");
        paragraphs.add("");
        for (ScienceGuide.Chapter chapter : chapters) {
            paragraphs.add("&7" + chapter.title());
        }
        return paragraphs;
    }

    /**
     * When getItemMeta gives null, the plain written book is returned without a title, author or
     * pages.
     */
    private static ItemStack book(String title, List<Component> pages) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta != null) {
            meta.setTitle(title);
            meta.setAuthor("CoreFactory");
            meta.setGeneration(BookMeta.Generation.ORIGINAL);
            meta.pages(pages);
            book.setItemMeta(meta);
        }
        return book;
    }
}
