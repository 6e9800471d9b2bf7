package io.corefactory.paper.research;

import io.corefactory.core.research.ResearchTree;
import io.corefactory.core.text.Palette;
import io.corefactory.core.text.Text;

import net.kyori.adventure.text.Component;

/**
 * Shared wording for research gates.
 *
 * <p>Each message names the node with its description as a hover tooltip.
 */
public final class ResearchHints {
    private ResearchHints() {
    }

    /** "Research '<node>' is needed." */
    public static Component needed(ResearchTree.Node node) {
        return Text.parse("&cResearch '").append(named(node)).append(Text.parse("&c' is needed."));
    }

    /** "Requires research: <node>." with a pointer to the Research Console. */
    public static Component requires(ResearchTree.Node node) {
        return Text.parse("&cRequires research: ")
                .append(named(node))
                .append(Text.parse("&c. Finish the earlier nodes at a Research Console."));
    }

    /** A node name that hovers to show its description. */
    private static Component named(ResearchTree.Node node) {
        Component name = Component.empty().color(Palette.VALUE).append(Text.parse(node.name()));
        // The tooltip title is the node name stripped to plain text and recoloured in the research
        // colour.
        Component tip = Component.text(Text.plain(Text.parse(node.name())), Palette.RESEARCH);
        // A null or empty description leaves a tooltip holding only the name.
        String description = node.description() == null ? "" : node.description();
        if (!description.isEmpty()) {
            tip = tip.append(Component.newline()).append(Component.text(description, Palette.MUTED));
        }
        return Text.hover(name, tip);
    }
}
