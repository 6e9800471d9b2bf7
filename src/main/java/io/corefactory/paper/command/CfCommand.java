/*
 * Builds the Brigadier command tree for the root literal "cf" and routes each matched path to a
 * method on one of six injected command objects. Each node's requires predicate checks a Bukkit
 * permission on the sender, and argument nodes attach suggestion providers that check the same
 * permission again and filter candidates by the typed prefix through Completion. Every executes
 * callback goes through run, which calls a void handler and then reports Command.SINGLE_SUCCESS,
 * so handlers must tell the sender about their own failures. Omitted optional arguments reach the
 * handlers as null or as a fixed default, such as an amount of 1.
 */
package io.corefactory.paper.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.corefactory.paper.energy.ChartCommand;
import io.corefactory.paper.friends.FriendsCommand;
import io.corefactory.paper.geology.GeologyCommand;
import io.corefactory.paper.research.ResearchCommand;
import io.corefactory.paper.turret.TurretCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permissible;

/**
 * Brigadier tree for `/cf …`. Handler logic lives in {@link CoreFactoryCommand}; this
 * class only declares grammar, per-node permissions, completions, and dispatch.
 */
public final class CfCommand {

  /**
   * Permission node strings checked with Permissible.hasPermission. Where a node's requires and
   * its argument's suggest are given the same string, completions are offered only to senders who
   * can also run the command.
   */
  private static final String PERMISSION_GIVE = "corefactory.give";
  private static final String PERMISSION_RECIPES = "corefactory.recipes";
  private static final String PERMISSION_CONFIGURE = "corefactory.configure";
  private static final String PERMISSION_RELOAD = "corefactory.reload";
  private static final String PERMISSION_PYLONS = "corefactory.pylons";
  private static final String PERMISSION_GRID = "corefactory.grid";
  private static final String PERMISSION_GUIDE = "corefactory.guide";
  private static final String PERMISSION_ACHIEVEMENTS = "corefactory.achievements";

  /**
   * Suggestion vocabularies only. Their arguments are parsed as StringArgumentType.word, so any
   * other single word still parses and reaches the handler unchanged; the handler must check the
   * value itself.
   */
  private static final List<String> DIRECTIONS =
      List.of("north", "east", "south", "west", "up", "down");
  private static final List<String> CHART_MODES = List.of("satisfaction", "production", "storage");
  private static final List<String> ON_OFF = List.of("on", "off");
  private static final List<String> STANCES = List.of("target", "spare", "clear");
  private static final List<String> TEAM_MODES = List.of("spare", "target", "ignore");

  /**
   * Runs most subcommands and also supplies several completion lists (giveIds, recipeIds,
   * onlinePlayerNames, chartNames), including the chart names used by the grid branch that
   * chartCommand runs.
   */
  private final CoreFactoryCommand handlers;
  private final GeologyCommand geologyCommand;
  private final ResearchCommand researchCommand;
  private final ChartCommand chartCommand;
  private final FriendsCommand friendsCommand;
  private final TurretCommand turretCommand;

  /**
   * Only stores the six collaborators; the tree is built later, when node() is called.
   */
  public CfCommand(
      CoreFactoryCommand handlers,
      GeologyCommand geologyCommand,
      ResearchCommand researchCommand,
      ChartCommand chartCommand,
      FriendsCommand friendsCommand,
      TurretCommand turretCommand) {
    this.handlers = handlers;
    this.geologyCommand = geologyCommand;
    this.researchCommand = researchCommand;
    this.chartCommand = chartCommand;
    this.friendsCommand = friendsCommand;
    this.turretCommand = turretCommand;
  }

  /**
   * Builds a new tree on each call. Literals with no requires (help, list, info, count and the
   * bare root) are open to every sender. "deposits" appears twice: the top-level /cf deposits
   * calls handlers.deposits, while /cf geology deposits calls geologyCommand.deposits with a
   * radius; both check the geology permission.
   */
  public LiteralCommandNode<CommandSourceStack> node() {
    return Commands.literal("cf")
        // No-arg usage falls through to the help listing instead of Brigadier's
        // "incomplete command" error.
        .executes(run(ctx -> handlers.help(sender(ctx))))
        .then(help())
        .then(give())
        .then(Commands.literal("list").executes(run(ctx -> handlers.list(sender(ctx)))))
        .then(gui())
        .then(recipe())
        .then(book())
        .then(achievements())
        .then(pack())
        .then(Commands.literal("info").executes(run(ctx -> handlers.info(sender(ctx)))))
        .then(aim())
        .then(target())
        .then(
            Commands.literal("unlink")
                .requires(permission(PERMISSION_CONFIGURE))
                .executes(run(ctx -> handlers.unlink(sender(ctx)))))
        .then(Commands.literal("count").executes(run(ctx -> handlers.count(sender(ctx)))))
        .then(
            Commands.literal("reload")
                .requires(permission(PERMISSION_RELOAD))
                .executes(run(ctx -> handlers.reload(sender(ctx)))))
        .then(geology())
        .then(
            Commands.literal("deposits")
                .requires(permission("corefactory.geology"))
                .executes(run(ctx -> handlers.deposits(sender(ctx)))))
        .then(research())
        .then(pylons())
        .then(grid())
        .then(friends())
        .then(turret())
        .then(holograms())
        .build();
  }

  /**
   * Calls the same handler as the bare /cf root, so "/cf" and "/cf help" behave the same.
   */
  private LiteralArgumentBuilder<CommandSourceStack> help() {
    return Commands.literal("help").executes(run(ctx -> handlers.help(sender(ctx))));
  }

  /**
   * Four ways to end the command, each filling the missing trailing values: "/cf give" calls
   * give(sender, null, null, 1), "/cf give <id>" calls give(sender, id, null, 1), and "/cf give
   * <id> <player> 5" passes 5. The amount has no bounds, so zero or negative values reach the
   * handler as typed. An amount can only follow a player.
   */
  private LiteralArgumentBuilder<CommandSourceStack> give() {
    return Commands.literal("give")
        .requires(permission(PERMISSION_GIVE))
        .executes(run(ctx -> handlers.give(sender(ctx), null, null, 1)))
        .then(
            Commands.argument("id", StringArgumentType.word())
                .suggests(suggest(PERMISSION_GIVE, handlers::giveIds))
                .executes(run(ctx -> handlers.give(sender(ctx), text(ctx, "id"), null, 1)))
                .then(
                    Commands.argument("player", StringArgumentType.word())
                        .suggests(suggest(PERMISSION_GIVE, handlers::onlinePlayerNames))
                        .executes(
                            run(ctx -> handlers.give(sender(ctx), text(ctx, "id"), text(ctx, "player"), 1)))
                        .then(
                            Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(
                                    run(
                                        ctx ->
                                            handlers.give(
                                                sender(ctx),
                                                text(ctx, "id"),
                                                text(ctx, "player"),
                                                number(ctx, "amount")))))));
  }

  /**
   * Uses the guide permission, the same one the book command uses.
   */
  private LiteralArgumentBuilder<CommandSourceStack> gui() {
    return Commands.literal("gui")
        .requires(permission(PERMISSION_GUIDE))
        .executes(run(ctx -> handlers.gui(sender(ctx))));
  }

  /**
   * A bare "/cf recipe" passes a null id. Completions come from handlers::recipeIds and are
   * computed again on every tab press.
   */
  private LiteralArgumentBuilder<CommandSourceStack> recipe() {
    return Commands.literal("recipe")
        .requires(permission(PERMISSION_RECIPES))
        .executes(run(ctx -> handlers.recipe(sender(ctx), null)))
        .then(
            Commands.argument("id", StringArgumentType.word())
                .suggests(suggest(PERMISSION_RECIPES, handlers::recipeIds))
                .executes(run(ctx -> handlers.recipe(sender(ctx), text(ctx, "id")))));
  }

  /**
   * The player argument has no suggestions and no extra permission, so anyone holding the guide
   * permission can name a target player.
   */
  private LiteralArgumentBuilder<CommandSourceStack> book() {
    return Commands.literal("book")
        .requires(permission(PERMISSION_GUIDE))
        .executes(run(ctx -> handlers.book(sender(ctx), null)))
        .then(
            Commands.argument("player", StringArgumentType.word())
                .executes(run(ctx -> handlers.book(sender(ctx), text(ctx, "player")))));
  }

  /**
   * The player argument also requires the give permission. A sender with only the achievements
   * permission can still run the bare form, but the argument node is hidden from them, so "/cf
   * achievements <name>" fails to parse.
   */
  private LiteralArgumentBuilder<CommandSourceStack> achievements() {
    return Commands.literal("achievements")
        .requires(permission(PERMISSION_ACHIEVEMENTS))
        .executes(run(ctx -> handlers.achievements(sender(ctx), null)))
        .then(
            Commands.argument("player", StringArgumentType.word())
                .requires(permission(PERMISSION_GIVE))
                .executes(run(ctx -> handlers.achievements(sender(ctx), text(ctx, "player")))));
  }

  /**
   * Uses the reload permission. The bare form passes false and the "update" literal passes true to
   * the same handler.
   */
  private LiteralArgumentBuilder<CommandSourceStack> pack() {
    return Commands.literal("pack")
        .requires(permission(PERMISSION_RELOAD))
        .executes(run(ctx -> handlers.pack(sender(ctx), false)))
        .then(Commands.literal("update").executes(run(ctx -> handlers.pack(sender(ctx), true))));
  }

  /**
   * Direction suggestions come from the fixed DIRECTIONS list, but the handler gets whatever word
   * was typed, or null for the bare form.
   */
  private LiteralArgumentBuilder<CommandSourceStack> aim() {
    return Commands.literal("aim")
        .requires(permission(PERMISSION_CONFIGURE))
        .executes(run(ctx -> handlers.aim(sender(ctx), null)))
        .then(
            Commands.argument("direction", StringArgumentType.word())
                .suggests(suggest(PERMISSION_CONFIGURE, () -> DIRECTIONS))
                .executes(run(ctx -> handlers.aim(sender(ctx), text(ctx, "direction")))));
  }

  /**
   * Only the bare node and the z node execute. "/cf target 1 2" is therefore an incomplete
   * command, while "/cf target 1 2 3" calls the four-argument target overload. The bare form calls
   * the overload that takes only the sender.
   */
  private LiteralArgumentBuilder<CommandSourceStack> target() {
    return Commands.literal("target")
        .requires(permission(PERMISSION_CONFIGURE))
        .executes(run(ctx -> handlers.target(sender(ctx))))
        .then(
            Commands.argument("x", IntegerArgumentType.integer())
                .then(
                    Commands.argument("y", IntegerArgumentType.integer())
                        .then(
                            Commands.argument("z", IntegerArgumentType.integer())
                                .executes(
                                    run(
                                        ctx ->
                                            handlers.target(
                                                sender(ctx),
                                                number(ctx, "x"),
                                                number(ctx, "y"),
                                                number(ctx, "z")))))));
  }

  /**
   * The geology permission on this root also covers the child nodes. "/cf geology deposits" uses
   * GeologyCommand.DEFAULT_RADIUS, and "/cf geology deposits 40" passes 40. The radius has no
   * bounds, so zero or negative values go straight to the handler.
   */
  private LiteralArgumentBuilder<CommandSourceStack> geology() {
    return Commands.literal("geology")
        .requires(permission("corefactory.geology"))
        .executes(run(ctx -> geologyCommand.usage(sender(ctx))))
        .then(
            Commands.literal("deposits")
                .executes(run(ctx -> geologyCommand.deposits(sender(ctx), GeologyCommand.DEFAULT_RADIUS)))
                .then(
                    Commands.argument("radius", IntegerArgumentType.integer())
                        .executes(
                            run(ctx -> geologyCommand.deposits(sender(ctx), number(ctx, "radius"))))));
  }

  /**
   * Everything under this root needs the research admin permission. The bare root and "grant" with
   * no node both show usage. "max" and "grant <node>" take an optional player that is passed as
   * null when left out, and node completions are fetched from researchCommand::nodeIds on each
   * request.
   */
  private LiteralArgumentBuilder<CommandSourceStack> research() {
    return Commands.literal("research")
        .requires(permission("corefactory.research.admin"))
        .executes(run(ctx -> researchCommand.usage(sender(ctx))))
        .then(
            Commands.literal("max")
                .executes(run(ctx -> researchCommand.max(sender(ctx), null)))
                .then(
                    Commands.argument("player", StringArgumentType.word())
                        .executes(run(ctx -> researchCommand.max(sender(ctx), text(ctx, "player")))))
                )
        .then(
            Commands.literal("grant")
                .executes(run(ctx -> researchCommand.usage(sender(ctx))))
                .then(
                    Commands.argument("node", StringArgumentType.word())
                        .suggests(suggest("corefactory.research.admin", researchCommand::nodeIds))
                        .executes(run(ctx ->
                            researchCommand.grant(sender(ctx), text(ctx, "node"), null)))
                        .then(
                            Commands.argument("player", StringArgumentType.word())
                                .executes(run(ctx -> researchCommand.grant(
                                    sender(ctx),
                                    text(ctx, "node"),
                                    text(ctx, "player")))))))
        .then(Commands.literal("nodes").executes(run(ctx -> researchCommand.nodes(sender(ctx)))));
  }

  /**
   * Three forms: the bare form passes a null seconds value, "show" passes
   * CoreFactoryCommand.PYLON_SECONDS, and "show 30" passes 30.
   */
  private LiteralArgumentBuilder<CommandSourceStack> pylons() {
    return Commands.literal("pylons")
        .requires(permission(PERMISSION_PYLONS))
        .executes(run(ctx -> handlers.pylons(sender(ctx), null)))
        .then(
            Commands.literal("show")
                .executes(run(ctx -> handlers.pylons(sender(ctx), CoreFactoryCommand.PYLON_SECONDS)))
                .then(
                    Commands.argument("seconds", IntegerArgumentType.integer())
                        .executes(
                            run(ctx -> handlers.pylons(sender(ctx), number(ctx, "seconds"))))));
  }

  /**
   * The root has no requires, so any sender can reach the usage message; each child gates itself.
   * create, remove and mode need the grid permission, while list and info need the pylons
   * permission. Mode can take a chart name alone (mode null) or a name followed by a mode word.
   */
  private LiteralArgumentBuilder<CommandSourceStack> grid() {
    return Commands.literal("grid")
        .executes(run(ctx -> chartCommand.usage(sender(ctx))))
        .then(
            Commands.literal("create")
                .requires(permission(PERMISSION_GRID))
                .executes(run(ctx -> chartCommand.create(sender(ctx), null)))
                .then(
                    Commands.argument("name", StringArgumentType.word())
                        .executes(run(ctx -> chartCommand.create(sender(ctx), text(ctx, "name"))))))
        .then(
            Commands.literal("remove")
                .requires(permission(PERMISSION_GRID))
                .executes(run(ctx -> chartCommand.remove(sender(ctx), null)))
                .then(
                    Commands.argument("name", StringArgumentType.word())
                        .suggests(suggest(PERMISSION_GRID, handlers::chartNames))
                        .executes(run(ctx -> chartCommand.remove(sender(ctx), text(ctx, "name"))))))
        .then(
            Commands.literal("list")
                .requires(permission(PERMISSION_PYLONS))
                .executes(run(ctx -> chartCommand.list(sender(ctx)))))
        .then(
            Commands.literal("mode")
                .requires(permission(PERMISSION_GRID))
                .executes(run(ctx -> chartCommand.mode(sender(ctx), null, null)))
                .then(
                    Commands.argument("name", StringArgumentType.word())
                        .suggests(suggest(PERMISSION_GRID, handlers::chartNames))
                        .executes(run(ctx -> chartCommand.mode(sender(ctx), text(ctx, "name"), null)))
                        .then(
                            Commands.argument("mode", StringArgumentType.word())
                                .suggests(suggest(PERMISSION_GRID, () -> CHART_MODES))
                                .executes(
                                    run(
                                        ctx ->
                                            chartCommand.mode(
                                                sender(ctx), text(ctx, "name"), text(ctx, "mode")))))))
        .then(
            Commands.literal("info")
                .requires(permission(PERMISSION_PYLONS))
                .executes(run(ctx -> chartCommand.info(sender(ctx)))));
  }

  /**
   * The bare root and the "list" literal call the same list handler. The add and remove literals
   * each pass a null player when no name is given.
   */
  private LiteralArgumentBuilder<CommandSourceStack> friends() {
    return Commands.literal("friends")
        .requires(permission("corefactory.friends"))
        .executes(run(ctx -> friendsCommand.list(sender(ctx))))
        .then(
            Commands.literal("add")
                .executes(run(ctx -> friendsCommand.add(sender(ctx), null)))
                .then(
                    Commands.argument("player", StringArgumentType.word())
                        .executes(run(ctx -> friendsCommand.add(sender(ctx), text(ctx, "player"))))))
        .then(
            Commands.literal("remove")
                .executes(run(ctx -> friendsCommand.remove(sender(ctx), null)))
                .then(
                    Commands.argument("player", StringArgumentType.word())
                        .executes(
                            run(ctx -> friendsCommand.remove(sender(ctx), text(ctx, "player"))))))
        .then(Commands.literal("list").executes(run(ctx -> friendsCommand.list(sender(ctx)))));
  }

  /**
   * Every child inherits the turret permission from this root. Mob and online-player suggestions
   * come from static suppliers on TurretCommand, while the on/off, stance and team vocabularies
   * are fixed lists. Each trailing argument that is left out reaches the handler as null.
   */
  private LiteralArgumentBuilder<CommandSourceStack> turret() {
    return Commands.literal("turret")
        .requires(permission("corefactory.turret"))
        .executes(run(ctx -> turretCommand.usage(sender(ctx))))
        .then(Commands.literal("info").executes(run(ctx -> turretCommand.info(sender(ctx)))))
        .then(
            Commands.literal("target")
                .executes(run(ctx -> turretCommand.target(sender(ctx), null, null)))
                .then(
                    Commands.argument("mob", StringArgumentType.word())
                        .suggests(suggest("corefactory.turret", TurretCommand::targetNames))
                        .executes(run(ctx -> turretCommand.target(sender(ctx), text(ctx, "mob"), null)))
                        .then(
                            Commands.argument("value", StringArgumentType.word())
                                .suggests(suggest("corefactory.turret", () -> ON_OFF))
                                .executes(
                                    run(
                                        ctx ->
                                            turretCommand.target(
                                                sender(ctx),
                                                text(ctx, "mob"),
                                                text(ctx, "value")))))))
        .then(
            Commands.literal("player")
                .executes(run(ctx -> turretCommand.player(sender(ctx), null, null)))
                .then(
                    Commands.argument("name", StringArgumentType.word())
                        .suggests(suggest("corefactory.turret", TurretCommand::onlineNames))
                        .executes(
                            run(ctx -> turretCommand.player(sender(ctx), text(ctx, "name"), null)))
                        .then(
                            Commands.argument("stance", StringArgumentType.word())
                                .suggests(suggest("corefactory.turret", () -> STANCES))
                                .executes(
                                    run(
                                        ctx ->
                                            turretCommand.player(
                                                sender(ctx), text(ctx, "name"), text(ctx, "stance")))))))
        .then(
            Commands.literal("team")
                .executes(run(ctx -> turretCommand.team(sender(ctx), null)))
                .then(
                    Commands.argument("mode", StringArgumentType.word())
                        .suggests(suggest("corefactory.turret", () -> TEAM_MODES))
                        .executes(run(ctx -> turretCommand.team(sender(ctx), text(ctx, "mode"))))))
        .then(
            Commands.literal("friendlyfire")
                .executes(run(ctx -> turretCommand.friendlyFire(sender(ctx), null)))
                .then(
                    Commands.argument("value", StringArgumentType.word())
                        .suggests(suggest("corefactory.turret", () -> ON_OFF))
                        .executes(
                            run(ctx -> turretCommand.friendlyFire(sender(ctx), text(ctx, "value")))
                )));
  }

  /**
   * The bare form reports the current state; the "on" and "off" literals pass true or false. All
   * three need the configure permission.
   */
  private LiteralArgumentBuilder<CommandSourceStack> holograms() {
    return Commands.literal("holograms")
        .requires(permission(PERMISSION_CONFIGURE))
        .executes(run(ctx -> handlers.hologramsStatus(sender(ctx))))
        .then(Commands.literal("on").executes(run(ctx -> handlers.setHolograms(sender(ctx), true))))
        .then(Commands.literal("off").executes(run(ctx -> handlers.setHolograms(sender(ctx), false))));
  }

  /** Gates a node by a permission. */
  private static Predicate<CommandSourceStack> permission(String node) {
    // Reads the sender from the source each time it is tested, rather than capturing one sender,
    // so a single predicate instance serves every command source.
    return source -> source.getSender().hasPermission(node);
  }

  /**
   * Suggest only completions the sender may use: gated by the sender's permission, then
   * filtered by the typed prefix through {@link Completion#complete}.
   */
  private static SuggestionProvider<CommandSourceStack> suggest(
      String permission, Supplier<? extends Collection<String>> texts) {
    // The supplier is called on every suggestion request, so lists such as online players reflect
    // current state. Every text is tagged with the same permission, and complete drops them all
    // when the sender lacks it. For example, typing "No" against DIRECTIONS leaves only "north".
    return (ctx, builder) -> {
      Permissible sender = ctx.getSource().getSender();
      // complete expects a plain String predicate; this adapts the sender's hasPermission to that
      // shape.
      Predicate<String> has = sender::hasPermission;
      for (String suggestion :
          Completion.complete(Completion.all(texts.get(), permission), builder.getRemaining(), has)) {
        builder.suggest(suggestion);
      }
      // The suggestions are built synchronously, so the future returned here is already complete.
      return builder.buildFuture();
    };
  }

  /** Adapt a void {@link CoreFactoryCommand} handler to Brigadier's single-status shape. */
  private static Command<CommandSourceStack> run(
      Consumer<CommandContext<CommandSourceStack>> action) {
    // Brigadier needs an int result. This always returns SINGLE_SUCCESS (1) once the handler
    // returns, even if the handler only sent the player an error message. An exception thrown by
    // the handler propagates to Brigadier, and no result is returned.
    return ctx -> {
      action.accept(ctx);
      return Command.SINGLE_SUCCESS;
    };
  }

  /**
   * Gives the Bukkit sender behind the source, which may be a player or another kind of sender
   * such as the console; the handlers decide what each kind may do.
   */
  private static CommandSender sender(CommandContext<CommandSourceStack> ctx) {
    return ctx.getSource().getSender();
  }

  /**
   * Brigadier throws IllegalArgumentException when no argument with this name was parsed. Use this
   * only inside an executes callback placed at or below the argument node with that name.
   */
  private static String text(CommandContext<CommandSourceStack> ctx, String name) {
    return ctx.getArgument(name, String.class);
  }

  /**
   * Reads an IntegerArgumentType value and unboxes it. As with text, the named argument must exist
   * on the matched path.
   */
  private static int number(CommandContext<CommandSourceStack> ctx, String name) {
    return ctx.getArgument(name, Integer.class);
  }
}
