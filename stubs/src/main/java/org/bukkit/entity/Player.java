package org.bukkit.entity;

import io.papermc.paper.dialog.Dialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.map.MapView;
import org.bukkit.permissions.Permission;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Stand-in for Paper's {@code Player}: permissions, messages kept as plain text (and echoed by the host),
 * the dialog shown, client-side block changes, sneaking, player time/weather and advancement progress.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final Set<String> granted = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final Map<Block, BlockData> blockChanges = new LinkedHashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Map<NamespacedKey, AdvancementProgress> advancements = new HashMap<>();
    private boolean op;
    private boolean sneaking;
    private int deaths;
    private Dialog dialog;
    private Scoreboard scoreboard;

    public Player(String name, UUID id) {
        super(name, id);
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    /** Online while the server lists this very player. */
    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    /** A Player object exists only once it has joined this server. */
    @Override
    public boolean hasPlayedBefore() {
        // This is always true here; Bukkit gives false for a player who is joining for the first
        // time.
        return true;
    }

    /** Fires PlayerDeathEvent (the stand-in keeps the inventory: no drops). */
    @Override
    protected void died() {
        deaths++;
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(this, new ArrayList<>()));
    }

    /** Only the deaths are counted. */
    public int getStatistic(Statistic statistic) {
        return deaths;
    }

    /** Valid while online; a dead player stays in the world, as until a respawn. */
    @Override
    public boolean isValid() {
        return isOnline();
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants a permission node, as a permissions plug-in would. */
    public void standInGrant(String node) {
        granted.add(node);
    }

    /** Granted nodes first, then the registered permission's default; an unknown node is for operators. */
    @Override
    public boolean hasPermission(String node) {
        if (granted.contains(node)) return true;
        Permission permission = Bukkit.getPluginManager().getPermission(node);
        if (permission == null) return op;
        return switch (permission.getDefault()) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    @Override
    public void sendMessage(String message) {
        keep(messages, getName(), message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    public void sendActionBar(Component message) {
        keep(actionBars, getName() + " action bar", plain(message));
    }

    public void showTitle(Title title) {
        standin.Host.echo(getName() + " title", plain(title.title()) + " / " + plain(title.subtitle()));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static void keep(List<String> list, String who, String text) {
        list.add(text);
        standin.Host.echo(who, text);
    }

    /** Chat messages received, as plain text. */
    public List<String> standInMessages() {
        return messages;
    }

    public List<String> standInActionBars() {
        return actionBars;
    }

    public void showDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /** The dialog last shown to this player. */
    public Dialog standInDialog() {
        return dialog;
    }

    public void sendBlockChange(Location at, BlockData data) {
        blockChanges.put(at.getBlock(), data);
    }

    /** The block data this player's client was told, by block. */
    public Map<Block, BlockData> standInBlockChanges() {
        return blockChanges;
    }

    public void sendMap(MapView map) {
        map.standInRender(this);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    // Player time and weather show only on the client.
    public void setPlayerTime(long time, boolean relative) {
    }

    public void resetPlayerTime() {
        setPlayerTime(0, true);
    }

    public void setPlayerWeather(WeatherType weather) {
    }

    public Scoreboard getScoreboard() {
        if (scoreboard == null) scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        return scoreboard;
    }

    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return advancements.computeIfAbsent(advancement.getKey(), key -> new AdvancementProgress(advancement));
    }

    // Sounds and particles reach only the client.
    public void playSound(Location at, Sound sound, float volume, float pitch) {
    }

    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
    }

    /**
     * This overload and the next two send nothing and record nothing in standInParticles; in
     * Bukkit every overload sends the particles.
     */
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz,
            double extra, T data) {
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double extra) {
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double extra, T data) {
        particles.add(particle);
    }

    /** The particles this player's client was sent, in order. */
    public List<Particle> standInParticles() {
        return particles;
    }
}
