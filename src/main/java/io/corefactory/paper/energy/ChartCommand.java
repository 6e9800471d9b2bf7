/*
 * Turns the /cf grid subcommands into chat messages. Each method checks the sender and its
 * arguments, hands the work to ChartService, and runs the colour-coded string it gets back through
 * Text.parse before sending it. A null name or mode means the argument was not given, so the
 * sender gets a usage error and the service is not called. create and info need a Player, because
 * the service reads the player's world and block position.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.ChartMode;
import io.corefactory.core.text.Text;
import io.corefactory.paper.command.Style;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The displays for {@code /cf grid create | remove | list | mode | info}. */
public final class ChartCommand {

    /**
     * usage sends these one message per line, in this order.
     */
    public static final List<Component> USAGE = List.of(
        Style.usage("/cf grid create", "<name>", "a chart of your grid, one block above your head"),
        Style.usage("/cf grid remove", "<name>", "remove a chart"),
        Style.usage("/cf grid list", "", "the charts, their grid, mode and viewers"),
        Style.usage("/cf grid mode", "<name> <satisfaction|production|storage>", "switch a chart's mode"),
        Style.usage("/cf grid info", "", "the grid you stand in"));

    private final ChartService charts;

    public ChartCommand(ChartService charts) {
        this.charts = charts;
    }

    public void usage(CommandSender sender) {
        for (Component line : USAGE) {
            sender.sendMessage(line);
        }
    }

    public void create(CommandSender sender, String name) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Style.ERROR.of("Only a player can make a chart."));
            return;
        }
        if (name == null) {
            sender.sendMessage(Style.usageError("/cf grid create", "<name>"));
            return;
        }
        sender.sendMessage(Text.parse(charts.create(player, name)));
    }

    public void remove(CommandSender sender, String name) {
        if (name == null) {
            sender.sendMessage(Style.usageError("/cf grid remove", "<name>"));
            return;
        }
        sender.sendMessage(Text.parse(charts.remove(name)));
    }

    public void mode(CommandSender sender, String name, String mode) {
        // A missing name, a missing mode and a word that names no mode all get the same usage
        // error; for example "Storage" parses to STORAGE, but "power" gives empty.
        Optional<ChartMode> parsed = name == null || mode == null ? Optional.empty() : ChartRules.parseMode(mode);
        if (parsed.isEmpty()) {
            sender.sendMessage(Style.usageError("/cf grid mode", "<name> <satisfaction|production|storage>"));
            return;
        }
        sender.sendMessage(Text.parse(charts.setMode(name, parsed.get())));
    }

    public void list(CommandSender sender) {
        List<String> lines = charts.list();
        // With no charts, the reply points to the create command instead of sending nothing.
        if (lines.isEmpty()) {
            sender.sendMessage(Style.DESCRIPTION.of("No charts. Make one with ")
                .append(Style.COMMAND.of("/cf grid create")).append(Component.text(" "))
                .append(Style.ARGUMENT.of("<name>")).append(Style.DESCRIPTION.of(".")));
            return;
        }
        for (String line : lines) {
            sender.sendMessage(Text.parse(line));
        }
    }

    public void info(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Style.ERROR.of("Only a player can ask for their grid."));
            return;
        }
        // Sends whatever lines the service returns, including its one-line answers when no grid
        // covers the player or the grid has no reading.
        for (String line : charts.info(player)) {
            sender.sendMessage(Text.parse(line));
        }
    }
}
