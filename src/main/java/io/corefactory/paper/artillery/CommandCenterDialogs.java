/*
 * Builds and shows the command center's menus with Paper's dialog API: a main readout with action
 * buttons, a paged list of connected machines, a screen per machine with a name box, an info
 * notice for a machine, and the shell and tier picker. Most button callbacks first look the
 * center, and where relevant the machine, up again by id, and do nothing if either is gone. After
 * acting, they usually rebuild and reopen a dialog, so labels, switches and readouts show the new
 * state. The page number travels through each machine's screen, so Back returns to the same list
 * page. The service does the actual work, and Set Target hands the player to the targeting mode.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryMagazine;
import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;
import io.corefactory.core.text.Text;
import io.corefactory.paper.energy.EnergyLevels;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;

/**
 * The Command Center's dialog menus: the main readout, the list of connected
 * machines, each machine with its ON switch, and the shell choice.
 */
public final class CommandCenterDialogs {

    /**
     * Unlimited uses let a player press the same button again and again while a dialog stays open,
     * and every rebuilt dialog shares these options.
     */
    private static final ClickCallback.Options OPTIONS =
            ClickCallback.Options.builder()
                    .uses(ClickCallback.UNLIMITED_USES)
                    .lifetime(ClickCallback.DEFAULT_LIFETIME)
                    .build();

    /**
     * Used for every button and for the machine name box, so all of them line up at one width.
     */
    private static final int BUTTON_WIDTH = 200;
    /**
     * Every multi-action menu built by multiAction lays its buttons out two per row.
     */
    private static final int COLUMNS = 2;

    private final CommandCenterService service;
    /**
     * Only used by Set Target, which passes the player and center to it instead of opening another
     * dialog.
     */
    private final TargetingMode targeting;

    public CommandCenterDialogs(CommandCenterService service,
                                TargetingMode targeting) {
        this.service = service;
        this.targeting = targeting;
    }

    // -------------------------------------------------------------- main menu

    /** Open the command center for this player. */
    public void main(Player player, CommandCenter center) {
        player.showDialog(mainDialog(player, center));
    }

    /**
     * The button list is decided when the dialog is built, so any button that changes what should
     * be shown must reopen a freshly built dialog rather than leave this one up.
     */
    private Dialog mainDialog(Player player, CommandCenter center) {
        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button(Text.parse("View Artillery Machines"), null,
                (view, audience) -> {
                    // The machine list always opens on its first page, page 0.
                    if (live(center)) machines(player, center, 0);
                }));
        buttons.add(button(Text.parse("Set Target"), null,
                (view, audience) -> {
                    if (live(center)) targeting.begin(player, center);
                }));
        // Clear target and Launch exist only while the center has an aim; clearing or launching
        // may change that, which is why both reopen the main menu afterwards.
        if (center.hasAim()) {
            buttons.add(button(Text.parse("Clear target"), null,
                    (view, audience) -> {
                        if (!live(center)) return;
                        service.clearStrike(center);
                        // Refresh rather than close: the button must vanish now.
                        player.showDialog(mainDialog(player, center));
                    }));
            buttons.add(button(Text.parse("Launch"), null,
                    (view, audience) -> {
                        if (!live(center)) return;
                        // Reopening right after launch rebuilds the readout, so the player sees
                        // the center's state after the launch rather than before it.
                        service.launch(player, center);
                        player.showDialog(mainDialog(player, center));
                    }));
        }
        buttons.add(button(Text.parse("Perform Safety Check"), null,
                (view, audience) -> {
                    if (!live(center)) return;
                    // The check's outcome shows up through the rebuilt readout, since the menu
                    // reopens immediately.
                    service.checkFor(center, player);
                    player.showDialog(mainDialog(player, center));
                }));
        buttons.add(button(Text.parse("Choose Shell"), null,
                (view, audience) -> {
                    if (live(center)) shells(player, center);
                }));

        // The main menu has no inputs and ends with a plain Close as its exit button.
        return dialog(Text.parse("<accent>Artillery Command Center</accent>"),
                body(readoutText(center)), List.of(),
                multiAction(buttons, closeButton()));
    }

    // ------------------------------------------------------- machine list menu

    /** The connected machines, one page at a time. */
    private void machines(Player player, CommandCenter center, int requested) {
        // Fetched fresh on every call, including page flips, so machines connected or removed
        // since the last page are reflected at once.
        List<ArtilleryDevice> connected = service.connected(center);
        // The requested page goes through MachinePages.clamp with the list size, and the clamped
        // page, not the requested one, is what the slice, heading and navigation buttons use.
        int page = MachinePages.clamp(requested, connected.size());

        List<ActionButton> buttons = new ArrayList<>();
        for (ArtilleryDevice piece : MachinePages.slice(connected, page)) {
            buttons.add(button(machineLabel(piece), null,
                    (view, audience) -> {
                        // Both the center and this machine are re-checked, because the machine can
                        // be removed while the list is still open on screen.
                        if (live(center) && livePiece(piece)) {
                            machine(player, center, piece, page);
                        }
                    }));
        }
        // Next and Back page callbacks skip the liveness check and simply rebuild the list from
        // the service's current connections.
        if (MachinePages.hasNext(page, connected.size())) {
            buttons.add(button(Text.parse("Next page"), null,
                    (view, audience) -> machines(player, center, page + 1)));
        }
        if (MachinePages.hasBack(page)) {
            buttons.add(button(Text.parse("Back page"), null,
                    (view, audience) -> machines(player, center, page - 1)));
        }
        buttons.add(button(Text.parse("Back"), null,
                (view, audience) -> {
                    if (live(center)) main(player, center);
                }));

        // Pages are counted from zero internally but shown from one: internal page 0 of a list
        // that MachinePages.count says has 3 pages reads "page 1 of 3".
        String heading = connected.isEmpty()
                ? "<muted>No artillery is connected to this command center.</muted>"
                : "<muted>" + connected.size() + " connected, page " + (page + 1)
                        + " of " + MachinePages.count(connected.size()) + ".</muted>";

        player.showDialog(dialog(Text.parse("<accent>Artillery Machines</accent>"),
                body(Text.parse(heading)), List.of(),
                multiAction(buttons, closeButton())));
    }

    // ----------------------------------------------------------- machine menu

    /**
     * One machine: its ON switch, first of all, then load, unload and info.
     *
     * <p>The name box renames the machine whenever a button that keeps the
     * player on this machine or goes back is pressed.</p>
     */
    private void machine(Player player, CommandCenter center,
                         ArtilleryDevice piece, int page) {
        List<ActionButton> buttons = new ArrayList<>();
        // The label names the action, not the state: a machine that is on offers Turn OFF in the
        // bad colour, one that is off offers Turn ON in the good colour.
        String switchLabel = piece.on() ? "Turn OFF" : "Turn ON";
        buttons.add(button(Text.parse(piece.on()
                        ? "<bad>" + switchLabel + "</bad>"
                        : "<good>" + switchLabel + "</good>"),
                null, (view, audience) -> {
                    if (!live(center) || !livePiece(piece)) return;
                    // The typed name is applied before the switch flips, and the reopened screen
                    // then shows it as the name box's initial value, so what was typed is kept.
                    rename(view, piece);
                    // Flip the switch, keep whatever was typed, and stay on
                    // this machine.
                    service.artillery().setOn(piece, !piece.on());
                    machine(player, center, piece, page);
                }));

        // Load, Unload, the switch and Back all call rename first; Info does not, so a name typed
        // before pressing Info is not applied.
        buttons.add(button(Text.parse("Load"), null, (view, audience) -> {
            if (!live(center) || !livePiece(piece)) return;
            rename(view, piece);
            load(player, center, piece);
            machine(player, center, piece, page);
        }));

        buttons.add(button(Text.parse("Unload"), null, (view, audience) -> {
            if (!live(center) || !livePiece(piece)) return;
            rename(view, piece);
            // Whatever the unload reports, success or refusal, reaches the player as chat, and the
            // screen reopens either way.
            player.sendMessage(Text.parse(service.artillery()
                    .unload(piece, player).message()));
            machine(player, center, piece, page);
        }));

        buttons.add(button(Text.parse("Info"), null, (view, audience) -> {
            if (live(center) && livePiece(piece)) info(player, center, piece, page);
        }));

        // Back applies the typed name, then returns to the list page this machine was opened from.
        buttons.add(button(Text.parse("Back"), null, (view, audience) -> {
            if (!live(center) || !livePiece(piece)) return;
            rename(view, piece);
            machines(player, center, page);
        }));

        // The input's key "name" is the one rename reads back; it starts at the current name and
        // is capped at the device's MAX_NAME_LENGTH.
        List<DialogInput> inputs = List.of(
                DialogInput.text("name", Text.parse("Name"))
                        .width(BUTTON_WIDTH)
                        .labelVisible(true)
                        .initial(piece.name())
                        .maxLength(ArtilleryDevice.MAX_NAME_LENGTH)
                        .build());

        // The player-chosen name is escaped before being wrapped in tags, so markup typed into a
        // name shows as text instead of being parsed; the last line shows the center's selection,
        // which is what Load uses.
        Component header = Component.join(JoinConfiguration.newlines(),
                Text.parse("<value>" + Text.escape(piece.name()) + "</value>"
                        + " <muted>level " + EnergyLevels.roman(piece.level().number())
                        + ", " + (piece.on() ? "<good>on</good>" : "<bad>off</bad>")
                        + "</muted>"),
                magazineLine(piece),
                Text.parse("<muted>Load takes: </muted><value>"
                        + ShellMenu.selection(center.shell(), center.tier())
                        + "</value>"));

        player.showDialog(dialog(Text.parse("<accent>Artillery Machine</accent>"),
                body(header), inputs, multiAction(buttons, closeButton())));
    }

    /**
     * Shell and charge counts are shown against a single capacity, which is the limit for each of
     * the two separately.
     */
    private Component magazineLine(ArtilleryDevice piece) {
        ArtilleryMagazine magazine = service.artillery().magazine(piece);
        return Text.parse("<muted>Magazine:</muted> <value>"
                + magazine.shells() + " shells, " + magazine.charges()
                + " charges</value> <muted>of " + magazine.capacity()
                + " each at most</muted>");
    }

    /**
     * Load never falls back to a default shell: with none chosen on the center the player is told
     * so and the machine is left untouched.
     */
    private void load(Player player, CommandCenter center,
                      ArtilleryDevice piece) {
        // Load does not default a shell: one must be chosen first.
        if (center.shell() == null) {
            player.sendMessage(Text.parse(
                    "&cChoose a shell first: Choose Shell on the command center."));
            return;
        }
        // The center's shell and tier are both passed, so every machine loaded from this center
        // gets the same pair.
        ArtilleryService.LoadResult result = service.artillery()
                .load(piece, center.shell(), center.tier(), player);
        player.sendMessage(Text.parse(result.message()));
    }

    private void info(Player player, CommandCenter center,
                      ArtilleryDevice piece, int page) {
        // This shows the machine's own loaded shell, which can differ from the center's current
        // selection.
        String shell = piece.shell() == null
                ? "<hint>none</hint>"
                : "<value>" + ShellMenu.shellName(piece.shell()) + "</value>";
        // Aim coordinates are rounded to whole blocks and the elevation printed with no decimals
        // under Locale.ROOT: aim 12.6, -40.2 with elevation 37.8 reads "X 13, Z -40, elevation 38
        // deg".
        String target = piece.hasAim()
                ? String.format(Locale.ROOT, "X %d, Z %d, elevation %.0f deg",
                        Math.round(piece.aimX()), Math.round(piece.aimZ()),
                        piece.elevation())
                : "none";
        // Wattage is the settings' power for the machine's level, formatted by
        // CommandCenterScreen.power, and stated as the full-power figure.
        List<Component> lines = List.of(
                Text.parse("Wattage <value>"
                        + CommandCenterScreen.power(service.artillery().settings()
                                .powerOf(piece.level())) + "</value> at full power"),
                Text.parse("Shell " + shell
                        + " <muted>tier " + ShellMenu.tierNumeral(piece.tier()) + "</muted>"),
                magazineLine(piece),
                Text.parse("Target <value>" + target + "</value>"));

        ActionButton back = button(Text.parse("Back"), null,
                (view, audience) -> {
                    if (live(center) && livePiece(piece)) {
                        machine(player, center, piece, page);
                    }
                });

        // A notice dialog has a single button, here Back to the same machine and page.
        player.showDialog(dialog(Text.parse("<accent>Artillery Info</accent>"),
                body(Component.join(JoinConfiguration.newlines(), lines)),
                List.of(), DialogType.notice(back)));
    }

    // ------------------------------------------------------------- shell menu

    /**
     * What the <em>command centre</em> loads into machines: one shell, one
     * tier, for everything it runs.
     *
     * <p>The shell shown as current is {@code center.shell()} alone, never a
     * machine's own shell.</p>
     */
    private void shells(Player player, CommandCenter center) {
        List<ArtilleryDevice> connected = service.connected(center);
        // The highest level among connected machines decides which shell rows ShellMenu flags with
        // a warning.
        int highest = CommandCenterService.highestLevel(connected);

        List<ActionButton> buttons = new ArrayList<>();
        for (ShellMenu.ShellRow row : ShellMenu.shells(highest)) {
            // The current marker compares by identity with the center's own shell; a machine's
            // loaded shell plays no part in it.
            String label = ShellMenu.label(row.name(),
                    row.shell() == center.shell(), row.warn());
            Component tooltip = row.warn()
                    ? Text.parse("<warn>" + row.reason() + "</warn>")
                    : null;
            ArtilleryShell shell = row.shell();
            buttons.add(button(Text.parse(label), tooltip,
                    (view, audience) -> {
                        if (!live(center)) return;
                        // A shell button replaces only the shell and keeps the center's tier, then
                        // reopens the picker so the marker moves.
                        service.setLoad(center, shell, center.tier());
                        shells(player, center);
                    }));
        }
        // Tier rows are built from the tiers already loaded in connected machines, which is what
        // ShellMenu uses to flag them.
        for (ShellMenu.TierRow row : ShellMenu.tiers(
                CommandCenterService.loadedTiers(connected))) {
            String label = ShellMenu.label(row.name(),
                    row.tier() == center.tier(), row.warn());
            Component tooltip = row.warn()
                    ? Text.parse("<warn>" + row.reason() + "</warn>")
                    : null;
            ChargeTier tier = row.tier();
            buttons.add(button(Text.parse(label), tooltip,
                    (view, audience) -> {
                        if (!live(center)) return;
                        // A tier button keeps the current shell as it is, null included when no
                        // shell has been chosen yet.
                        service.setLoad(center, center.shell(), tier);
                        shells(player, center);
                    }));
        }

        Component heading = Component.join(JoinConfiguration.newlines(),
                Text.parse("<muted>Selected: </muted><value>"
                        + ShellMenu.selection(center.shell(), center.tier())
                        + "</value>"),
                Text.parse("<muted>"
                        + (connected.isEmpty()
                                ? "No artillery is connected."
                                : "Highest connected level "
                                        + EnergyLevels.roman(highest) + ".")
                        + "</muted>"));

        // Here the exit button is Back to the main menu rather than Close.
        ActionButton back = button(Text.parse("Back"), null,
                (view, audience) -> {
                    if (live(center)) main(player, center);
                });
        player.showDialog(dialog(Text.parse("<accent>Shell</accent>"),
                body(heading), List.of(), multiAction(buttons, back)));
    }

    // --------------------------------------------------------------- the parts

    private Component readoutText(CommandCenter center) {
        // Each readout line is parsed as markup on its own, then the lines are joined with
        // newlines into one body.
        List<Component> lines = CommandCenterScreen.lines(service.readout(center))
                .stream().map(Text::parse).toList();
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    private void rename(DialogResponseView view, ArtilleryDevice piece) {
        // A missing view or a null text leaves the name unchanged; otherwise whatever was typed is
        // passed to the artillery service's rename.
        String typed = view == null ? null : view.getText("name");
        if (typed != null) service.artillery().rename(piece, typed);
    }

    /** Whether the centre (and so its menu) is still standing. */
    private boolean live(CommandCenter center) {
        // The captured center object is not trusted: the lookup by id makes callbacks from a
        // dialog left open after the center was removed do nothing.
        return service.centers().byId(center.id()).isPresent();
    }

    private boolean livePiece(ArtilleryDevice piece) {
        // Same rule for a machine: it counts as live only while the artillery registry still finds
        // its id.
        return service.artillery().registry().byId(piece.id()).isPresent();
    }

    private static Component machineLabel(ArtilleryDevice piece) {
        // The list label is the escaped name, the level as a roman numeral and the machine's block
        // coordinates.
        return Text.parse("<value>" + Text.escape(piece.name()) + "</value> <muted>"
                + EnergyLevels.roman(piece.level().number())
                + " at " + piece.pos().x() + ", " + piece.pos().y() + ", "
                + piece.pos().z() + "</muted>");
    }

    private static ActionButton button(Component label, Component tooltip,
                                       DialogActionCallback callback) {
        // Every button built here runs a server-side callback with the shared OPTIONS and the same
        // width.
        ActionButton.Builder builder = ActionButton.builder(label)
                .width(BUTTON_WIDTH)
                .action(DialogAction.customClick(callback, OPTIONS));
        // A tooltip is set only when one is given; shell and tier rows pass one only for rows with
        // a warning.
        if (tooltip != null) builder = builder.tooltip(tooltip);
        return builder.build();
    }

    private static ActionButton closeButton() {
        // Its callback does nothing; the button only serves as a menu's exit action.
        return button(Text.parse("Close"), null, (view, audience) -> {});
    }

    private static DialogType multiAction(List<ActionButton> buttons,
                                          ActionButton exit) {
        // The exit button is passed apart from the list, so it sits outside the two-column grid of
        // the other buttons.
        return DialogType.multiAction(buttons).exitAction(exit).columns(COLUMNS).build();
    }

    private static List<DialogBody> body(Component text) {
        return List.of(DialogBody.plainMessage(text));
    }

    private static Dialog dialog(Component title, List<DialogBody> body,
                                 List<DialogInput> inputs, DialogType type) {
        // Each dialog is built from an empty factory with the given title, body, inputs and type,
        // and Escape can always close it.
        return Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(title)
                        .canCloseWithEscape(true)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(type));
    }
}
