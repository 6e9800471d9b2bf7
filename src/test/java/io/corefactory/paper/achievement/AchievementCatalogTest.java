/*
 * Loads a small content set into the core (two TNTs, two components), together with one research
 * node and one machine, and builds an AchievementCatalog from them once for all tests. The tests
 * then check which achievements are generated for that content, their triggers, goals, groups and
 * category order, and the exact JSON that AchievementDatapack writes. Because the content is so
 * small, every expected id and count below follows from what build puts in.
 */
package io.corefactory.paper.achievement;

import static io.corefactory.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.research.ResearchTree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The catalog built from a small loaded content, and the data pack written from it. */
class AchievementCatalogTest {

    @TempDir
    static Path dir;
    static Host host;
    static AchievementCatalog catalog;

    @BeforeAll
    static void build() throws Exception {
        host = server(dir);
        CoreFactoryCore core = core();
        // The TNT map gives mini a shapeless recipe using the fuse component and gunpowder, and
        // small_nuke a nuclear mechanic but no recipe; yellowcake appears in no recipe.
        core.reload(Map.of(),
                Map.of("tnts", Map.of(
                        "mini", Map.of("name", "&cMini \"Bang\"", "recipe", Map.of("type", "shapeless",
                                "ingredients", List.of("item:fuse", "material:GUNPOWDER"))),
                        "small_nuke", Map.of("name", "Small Nuke", "mechanic", "nuclear"))),
                Map.of("components", Map.of(
                        "fuse", Map.of("name", "Fuse", "material", "STRING"),
                        "yellowcake", Map.of("name", "&eYellowcake"))));
        // A single node, basics, that unlocks the fuse.
        ResearchTree tree = ResearchTree.of(List.of(
                new ResearchTree.Node("basics", "Basics", "The first steps.", List.of(), Map.of(), List.of("fuse"))));
        // A single machine, so placing every machine takes a goal of 1.
        ProcessCatalog processes = ProcessCatalog.parse(
                Map.of("machines", Map.of("crusher", Map.of("name", "Crusher", "host", "BARREL"))), null);
        catalog = AchievementCatalog.build(core, tree, processes, List.of());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static Set<String> ids(List<Achievement> achievements) {
        return achievements.stream().map(Achievement::id).collect(Collectors.toSet());
    }

    @Test
    void scienceFeatsOnlyForContentThatExists() {
        Set<String> science = ids(catalog.all().stream()
                .filter(achievement -> achievement.category() == Achievement.Category.SCIENCE).toList());
        // research_basics comes from the one research node; the rest follow from the loaded
        // content and the crusher.
        assertEquals(Set.of("mine_ore", "crush_ore", "make_yellowcake", "research_basics", "place_machine",
                "place_every_machine"), science);
        assertEquals(List.of("research_basics"), catalog.withTrigger(Achievement.Trigger.RESEARCH).stream()
                .map(Achievement::id).toList());
        assertEquals("Crushing Work", catalog.withTrigger(Achievement.Trigger.PRODUCE).get(0).title());
        assertEquals(1, catalog.withTrigger(Achievement.Trigger.PLACE_EACH).get(0).goal());
    }

    @Test
    void featsFollowTheLoadedTntAndComponents() {
        Set<String> all = ids(catalog.all());
        assertTrue(all.containsAll(Set.of("craft_mini", "craft_small_nuke", "use_fuse", "first_nuke", "forge_all",
                "use_all")));
        // Only components used by some recipe get a use achievement, and fuse is in mini's recipe.
        assertFalse(all.contains("use_yellowcake"), "yellowcake is in no recipe");
        assertEquals(Set.of("craft_mini", "craft_small_nuke"), ids(catalog.members(AchievementCatalog.FORGED)));
        // An unknown group name yields an empty list rather than an error.
        assertEquals(List.of(), catalog.members("nothing"));
        assertEquals(Set.of("forge_all", "use_all"), ids(catalog.withTrigger(Achievement.Trigger.GROUP)));
        List<Achievement.Category> order = catalog.all().stream().map(Achievement::category).toList();
        // Sorting by the category enum must leave the list unchanged, so the catalog lists
        // achievements grouped in category order with MASTERY last.
        assertEquals(order.stream().sorted().toList(), order);
        assertEquals(Achievement.Category.MASTERY, order.get(order.size() - 1));
        // The colour and format codes &c and &l are stripped while the quotes are kept.
        assertEquals("Mini \"Bang\"", AchievementCatalog.plain("&cMini &l\"Bang\""));
    }

    @Test
    void datapackJsonOfOneAchievement() throws Exception {
        Path pack = AchievementDatapack.write(dir.resolve("world").toFile(), catalog,
                new AchievementDatapack.DataFormat(88, 94));
        Path advancements = pack.resolve("data/corefactory/advancement");
        String steps = "\"step_1\":{\"trigger\":\"minecraft:impossible\"},\"step_2\":{\"trigger\":\"minecraft:impossible\"},"
                + "\"step_3\":{\"trigger\":\"minecraft:impossible\"},\"step_4\":{\"trigger\":\"minecraft:impossible\"},"
                + "\"step_5\":{\"trigger\":\"minecraft:impossible\"},\"step_6\":{\"trigger\":\"minecraft:impossible\"},"
                + "\"step_7\":{\"trigger\":\"minecraft:impossible\"},\"step_8\":{\"trigger\":\"minecraft:impossible\"},"
                + "\"step_9\":{\"trigger\":\"minecraft:impossible\"},\"step_10\":{\"trigger\":\"minecraft:impossible\"}";
        // Demolition Crew has a count of 10, written as ten impossible criteria step_1 to step_10,
        // with its parent the detonation category; the file ends with a newline.
        assertEquals("{\"parent\":\"corefactory:category/detonation\",\"display\":{\"icon\":{\"id\":\"minecraft:tnt\"},"
                + "\"title\":{\"text\":\"Demolition Crew\"},\"description\":{\"text\":\"Set off 10 custom TNT.\"},"
                + "\"frame\":\"task\",\"show_toast\":true,\"announce_to_chat\":true,\"hidden\":false},"
                + "\"criteria\":{" + steps + "}}\n",
                Files.readString(advancements.resolve("achievements/detonate_10.json")));
        assertTrue(Files.readString(advancements.resolve("achievements/craft_mini.json"))
                .contains("\"title\":{\"text\":\"Forged: Mini \\\"Bang\\\"\"}"));
        String group = Files.readString(advancements.resolve("achievements/forge_all.json"));
        // The group achievement gets one criterion per member, named after the member's id.
        assertTrue(group.contains("\"craft_mini\":{\"trigger\":\"minecraft:impossible\"}"), group);
        assertTrue(group.contains("\"craft_small_nuke\":{\"trigger\":\"minecraft:impossible\"}"), group);
        assertEquals("{\"pack\":{\"description\":\"CoreFactory achievements, written by the plugin. Replaced on every"
                + " start.\",\"min_format\":88,\"max_format\":94}}\n", Files.readString(pack.resolve("pack.mcmeta")));
    }
}
