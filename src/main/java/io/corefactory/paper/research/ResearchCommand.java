package io.corefactory.paper.research;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.research.ResearchTree;
import io.corefactory.paper.command.Style;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin commands for research.
 *
 * <p>{@code /cf research max} finishes every node for a player, and
 * {@code /cf research grant <node>} finishes one node together with everything
 * it depends on.
 *
 * <p>These go through {@link ResearchService#grant}.
 */
public final class ResearchCommand {
    public static final String PERMISSION = "corefactory.research.admin";

    private final CoreFactoryCore core;
    private final ResearchService research;

    public ResearchCommand(CoreFactoryCore core, ResearchService research) {
        this.core = core;
        this.research = research;
    }

    public void usage(CommandSender sender) {
        sender.sendMessage(Style.TITLE.of("Research commands:"));
        sender.sendMessage(Style.usage("/cf research max", "[player]", "finish every node"));
        sender.sendMessage(Style.usage(
                "/cf research grant", "<node> [player]", "finish a node and the nodes it needs"));
        sender.sendMessage(Style.usage("/cf research nodes", "", "list the node ids"));
    }

    /** Finishes every node for {@code target}, or for the sender. */
    public void max(CommandSender sender, String target) {
        Optional<OfflinePlayer> player = resolve(sender, target);
        if (player.isEmpty()) {
            return;
        }
        UUID id = player.get().getUniqueId();
        // Nodes are granted one at a time in the tree's listing order, and the count reported
        // below is the tree size, not how many nodes were newly finished.
        for (ResearchTree.Node node : research.tree().nodes()) {
            research.grant(id, node.id());
        }
        sender.sendMessage(Style.SUCCESS.of("Finished all " + research.tree().nodes().size() + " research nodes for ")
                .append(Style.ID.of(name(player.get())))
                .append(Style.SUCCESS.of(".")));
    }

    /**
     * Finishes {@code node} and every node it depends on, for {@code target}.
     *
     * <p>Prerequisites are granted too, since a missing one would still leave
     * the player blocked.
     */
    public void grant(CommandSender sender, String node, String target) {
        // The node id is checked before the player is resolved, so a mistyped node is reported
        // even when the player name is also wrong.
        if (research.tree().node(node).isEmpty()) {
            sender.sendMessage(Style.ERROR.of("Unknown research node: ")
                    .append(Style.ID.of(node))
                    .append(Style.ERROR.of(". See "))
                    .append(Style.COMMAND.of("/cf research nodes"))
                    .append(Style.ERROR.of(".")));
            return;
        }
        Optional<OfflinePlayer> player = resolve(sender, target);
        if (player.isEmpty()) {
            return;
        }
        UUID id = player.get().getUniqueId();
        // Prerequisites come first and the node comes last. The set keeps shared prerequisites
        // once, so if A needs B and C and both need D, the chain is D, B, C, A.
        Set<String> chain = chainOf(node);
        for (String required : chain) {
            research.grant(id, required);
        }
        // The chain includes the node itself, hence the minus one. Earlier nodes are counted even
        // if the player had already finished them.
        sender.sendMessage(Style.SUCCESS.of("Finished ")
                .append(Style.ID.of(node))
                .append(Style.SUCCESS.of(" and " + (chain.size() - 1) + " earlier node(s) for "))
                .append(Style.ID.of(name(player.get())))
                .append(Style.SUCCESS.of(".")));
    }

    public void nodes(CommandSender sender) {
        StringBuilder line = new StringBuilder();
        for (ResearchTree.Node node : research.tree().nodes()) {
            line.append(node.id()).append(' ');
        }
        sender.sendMessage(Style.DESCRIPTION.of("Nodes: ").append(Style.ID.of(line.toString().trim())));
    }

    /** Node ids for tab completion. */
    public List<String> nodeIds() {
        // The returned list is unmodifiable.
        return research.tree().nodes().stream().map(ResearchTree.Node::id).toList();
    }

    /** {@code node} plus everything it directly or transitively requires, depth first. */
    private Set<String> chainOf(String node) {
        Set<String> chain = new LinkedHashSet<>();
        visit(node, chain);
        return chain;
    }

    /**
     * A node is added only after all its requirements, so it always follows them in the chain. An
     * id missing from the tree is still added, but it contributes no requirements.
     */
    private void visit(String node, Set<String> chain) {
        research.tree().node(node).ifPresent(definition -> {
            for (String required : definition.requires()) {
                visit(required, chain);
            }
        });
        chain.add(node);
    }

    /**
     * Resolves an explicit name, or the sender themselves when none is given.
     *
     * <p>Offline players resolve too, as long as they have joined before.
     */
    private Optional<OfflinePlayer> resolve(CommandSender sender, String name) {
        if (name == null) {
            if (sender instanceof Player player) {
                return Optional.of(player);
            }
            sender.sendMessage(Style.ERROR.of("Name a player: ")
                    .append(Style.COMMAND.of("/cf research max"))
                    .append(Component.text(" "))
                    .append(Style.ARGUMENT.of("<player>")));
            return Optional.empty();
        }
        // An exact online match is preferred, and only then is the name looked up among offline
        // players.
        Player online = Bukkit.getPlayerExact(name);
        OfflinePlayer found = online != null ? online : Bukkit.getOfflinePlayer(name);
        // A name that has never joined is refused rather than granted to a fresh, unused profile.
        if (!found.isOnline() && !found.hasPlayedBefore()) {
            sender.sendMessage(Style.ERROR.of("No player named ")
                    .append(Style.ID.of(name))
                    .append(Style.ERROR.of(" has joined this server.")));
            return Optional.empty();
        }
        return Optional.of(found);
    }

    private static String name(OfflinePlayer player) {
        // An offline player's name can be null, so the UUID is shown in its place.
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }
}
