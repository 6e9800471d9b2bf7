package io.corefactory.paper.turret;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Consumer;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.hologram.Tone;
import io.corefactory.core.railgun.RailgunCycle;
import io.corefactory.core.railgun.RailgunLevel;
import io.corefactory.core.text.Text;
import io.corefactory.core.turret.ArmourBypass;
import io.corefactory.core.turret.BeamPlan;
import io.corefactory.core.turret.FireRate;
import io.corefactory.core.turret.LaserRules;
import io.corefactory.core.turret.Magazine;
import io.corefactory.core.turret.RoundType;
import io.corefactory.core.turret.TargetAssignment;
import io.corefactory.core.turret.TargetKind;
import io.corefactory.core.turret.TargetPolicy;
import io.corefactory.core.turret.TargetRules;
import io.corefactory.core.turret.TurretAim;
import io.corefactory.core.turret.TurretLevels;
import io.corefactory.core.turret.TurretSettings;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.energy.EnergySnapshots;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.hologram.Hologram;
import io.corefactory.paper.railgun.RailgunShots;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.AbstractCubeMob;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Golem;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Paper side of the defence turrets: placement, removal, upgrades,
 * persistence, the machine-gun reload flow, the aim/target/fire tick pass
 * and the armed-turret energy source.
 *
 * <p>Each tick: (1) keep still-valid targets and drop the rest; (2) turn
 * each cannon toward its target, or sweep idle; (3) fire aligned cannons
 * whose cooldown has run out. Displays follow the aim and the hologram
 * shows the status.</p>
 */
public final class TurretService implements EnergyService.ConsumerSource {

	/**
	 * Every 20 ticks the registry is asked to make sure the turret entities exist.
	 */
	private static final int ENSURE_TICKS = 20;
	private static final int TEXT_TICKS = 10;
	private static final int STANDBY_DEMAND_W = 1;
	private static final int ROTATE_SOUND_TICKS = 12;
	private static final int FIRE_SOUND_TICKS = 3;
	private static final int CHARGE_SOUND_TICKS = 20;
	/**
	 * Periodic save every 15 * 20 = 300 ticks, on top of the saves after each change.
	 */
	private static final int SAVE_TICKS = 15 * 20;
	/** Fraction of the rotation speed an idle barrel sweeps at. */
	private static final double SWEEP_FRACTION = 0.25;
	/** Angular slack that counts as "not moving this tick" (degrees). */
	private static final double TURN_EPSILON = 0.01;
	/** Aim change (degrees, per axis) that triggers a display redraw. */
	private static final double DRAW_EPSILON = 0.25;
	/** A block hit this close (blocks) to the target still counts as a clear shot. */
	private static final double SHOT_CLEAR = 0.5;
	/** Muzzle distance (blocks) along the aim. */
	private static final double BARREL_TO_MUZZLE = 0.6;
	/** Ray thickness (blocks) used for entity hits. */
	private static final double RAY_SIZE = 0.1;

	private final CoreFactoryCore core;
	private final TurretRegistry registry;
	private final EnergyService energy;
	private final TurretProtection protection;
	private final FriendAccess friends;
	private final TurretStore store;
	private final TurretStats stats;
	private final TurretEffects effects = new TurretEffects();
	private final LaserEffects laserEffects = new LaserEffects();
	private final LaserLight laserLight;
	private final RailgunShots shots;
	private final Random random;
	private long ticks;
	private boolean reassignSoon;

	public TurretService(CoreFactoryCore core, TurretRegistry registry, EnergyService energy,
			TurretProtection protection, FriendAccess friends, TurretStore store, Random random, TurretStats stats,
			RailgunShots shots) {
		this.core = core;
		this.registry = registry;
		// The registry asks this service to persist its changes.
		registry.onPersist(this::save);
		this.energy = energy;
		this.protection = protection;
		this.friends = friends;
		this.store = store;
		this.random = random;
		this.stats = stats;
		this.shots = shots;
		this.laserLight = new LaserLight(protection);
	}

	public TurretStats stats() {
		return stats;
	}

	public TurretSettings settings() {
		return stats.settings();
	}

	public TurretRegistry registry() {
		return registry;
	}

	public FriendAccess access() {
		return friends;
	}

	/**
	 * ConsumerSource: every loaded, armed turret is a consumer with its
	 * current demand. Disarmed turrets draw nothing.
	 */
	@Override
	public Map<UUID, List<Consumer>> consumers() {
		// While turrets are disabled the map stays empty, so the energy service sees no turret
		// consumers at all.
		Map<UUID, List<Consumer>> byWorld = new HashMap<>();
		if (!stats.settings().enabled()) {
			return byWorld;
		}
		for (TurretDevice turret : registry.all()) {
			// Unloaded or disarmed turrets are left out, so they never appear as consumers.
			if (!turret.isLoaded() || !isArmed(turret)) {
				continue;
			}
			Pos pos = turret.pos();
			String id = EnergySnapshots.consumerId(turret.world(), pos.x(), pos.y(), pos.z());
			// The same id built here is what consumerId() builds for the satisfaction lookup in
			// tickOne(); both must stay identical.
			int demand = demandOf(turret);
			byWorld.computeIfAbsent(turret.world(), key -> new ArrayList<>()).add(new Consumer(id, pos, demand));
		}
		return byWorld;
	}

	/**
	 * A turret's demand: a railgun draws its level's demand while charging;
	 * the other kinds draw their full demand while engaged. Otherwise only
	 * the standby demand.
	 */
	private int demandOf(TurretDevice turret) {
		// A railgun's level demand applies only while its cycle is charging, whether or not it has
		// a target.
		if (turret.kind() == TurretKind.RAILGUN) {
			return turret.cycle().charging() ? stats.railgun().level(railgunLevel(turret)).powerDemandW()
					: STANDBY_DEMAND_W;
		}
		return engaged(turret) ? viewOf(turret).powerDemandW() : STANDBY_DEMAND_W;
	}

	/** Wrap the turret's stored level number in the railgun level type. */
	private static RailgunLevel railgunLevel(TurretDevice turret) {
		return RailgunLevel.ofNumber(turret.level());
	}

	/** Whether any cannon holds a target. */
	private static boolean engaged(TurretDevice turret) {
		for (int cannon = 0; cannon < TurretDevice.CANNONS; cannon++) {
			if (turret.target(cannon) != null) {
				return true;
			}
		}
		return false;
	}

	/** One server tick for every loaded turret. */
	public void tick() {
		// The clock advances even while disabled, so interval checks keep their phase.
		ticks += 1;
		if (!stats.settings().enabled()) {
			return;
		}
		// Per-tick state of protection and effects is reset before any turret acts this tick.
		protection.beginTick();
		effects.beginTick();
		laserEffects.beginTick();
		laserLight.tick(ticks);
		if (ticks % ENSURE_TICKS == 0) {
			registry.ensureEntities();
		}
		// A full target pass runs on the search interval or when requested;
		// electric turrets additionally search on the laser interval.
		if (reassignSoon || ticks % stats.settings().searchIntervalTicks() == 0) {
			// The flag is cleared before the pass, so requests raised during the pass or the
			// turret ticks lead to another full pass next tick.
			reassignSoon = false;
			assignTargets(kind -> true);
		} else if (ticks % stats.laser().searchIntervalTicks() == 0) {
			assignTargets(TurretKind::isElectric);
		}
		// Targets are assigned before the turrets tick, so tickOne() works with this tick's locks.
		for (TurretDevice turret : registry.all()) {
			if (turret.isLoaded()) {
				tickOne(turret);
			}
		}
		if (ticks % SAVE_TICKS == 0) {
			save();
		}
	}

	// --- placement / removal / upgrade ----------------------------------

	public TurretDevice place(Location block, UUID owner, double facing, TurretKind kind, int level) {
		// Example: level 0 becomes 1, and a level above MAX_LEVEL becomes MAX_LEVEL, before the
		// magazine is sized.
		int clamped = clampLevel(level);
		Magazine magazine = Magazine.empty(stats.magazineCapacity(kind, clamped));
		TurretDevice turret = registry
				.add(new TurretDevice(UUID.randomUUID().toString(), kind, owner, block, facing, magazine, clamped));
		// A fresh turret may take targets straight away.
		reassignSoon = true;
		save();
		return turret;
	}

	/**
	 * Remove a turret: its block item and the loaded ammunition as plain
	 * rounds are returned as drops.
	 */
	public List<ItemStack> remove(TurretDevice turret) {
		List<ItemStack> drops = new ArrayList<>();
		registry.itemOf(turret).ifPresent(drops::add);
		drops.addAll(registry.roundStacks(turret.magazine()));
		// Light level 0 is held before the turret leaves the registry.
		laserLight.hold(turret.block(), 0);
		registry.remove(turret);
		save();
		return drops;
	}

	/** Change the level: a machine gun's magazine capacity is recomputed, its rounds stay. */
	public void upgrade(TurretDevice turret, int level) {
		// The old magazine is read before the level changes, because the new capacity is computed
		// from the new level.
		Magazine magazine = turret.magazine();
		turret.setLevel(clampLevel(level));
		if (turret.kind() == TurretKind.MACHINE_GUN) {
			turret.setMagazine(new Magazine(magazine.type(), magazine.count(),
					stats.magazineCapacity(turret.kind(), turret.level())));
		}
		dropTargets(turret);
		// The railgun charge cycle starts over at the new level.
		turret.cycle().reset();
		// The new level changes reach: search again soon.
		reassignSoon = true;
		registry.rebuild(turret);
		save();
	}

	// --- machine-gun reload ---------------------------------------------

	/**
	 * Load up to {@code amount} rounds of one type into the magazine.
	 * Returns how many were loaded; no-op for non-machine-guns.
	 */
	public int load(TurretDevice turret, RoundType type, int amount) {
		if (turret.kind() != TurretKind.MACHINE_GUN) {
			return 0;
		}
		Magazine magazine = turret.magazine();
		// A zero or negative amount, or a full magazine, loads nothing; then no sound plays and
		// nothing is saved.
		int take = Math.min(amount, magazine.roomFor(type));
		if (take <= 0) {
			return 0;
		}
		turret.setMagazine(magazine.add(type, take));
		TurretSounds.reload(turret.barrel());
		save();
		return take;
	}

	/**
	 * Quick-load from the player's inventory: take rounds of the loaded
	 * type, or on an empty magazine the first round type in the inventory.
	 * Returns the number of rounds moved.
	 */
	public int loadFromInventory(TurretDevice turret, Player player) {
		if (turret.kind() != TurretKind.MACHINE_GUN) {
			return 0;
		}
		PlayerInventory inventory = player.getInventory();
		Magazine magazine = turret.magazine();
		RoundType wanted = magazine.type();
		// A null type means the magazine is empty.
		if (wanted == null) {
			// An empty magazine takes whatever round type the inventory carries first.
			wanted = firstRoundIn(inventory).orElse(null);
		}
		if (wanted == null || magazine.roomFor(wanted) < 1) {
			return 0;
		}
		// A final copy, because the filter lambda below needs one.
		final RoundType type = wanted;
		int room = magazine.roomFor(type);
		int taken = 0;
		ItemStack[] contents = inventory.getContents();
		// Slots are drained in inventory order until the room is filled. Example: room 40 with
		// stacks of 32 and 16 takes 32, then 8, and leaves 8 in the second slot.
		for (int slot = 0; slot < contents.length && taken < room; slot++) {
			ItemStack stack = contents[slot];
			if (stack == null || roundOf(stack).filter(round -> round.equals(type)).isEmpty()) {
				continue;
			}
			int from = Math.min(stack.getAmount(), room - taken);
			taken += from;
			// The slot is written back as a clone with the reduced amount, or cleared when it
			// reaches zero.
			ItemStack left = stack.clone();
			left.setAmount(stack.getAmount() - from);
			inventory.setItem(slot, left.getAmount() > 0 ? left : null);
		}
		// When nothing was taken the magazine, sound and store are left untouched.
		if (taken > 0) {
			turret.setMagazine(magazine.add(type, taken));
			TurretSounds.reload(turret.barrel());
			save();
		}
		return taken;
	}

	/**
	 * Empty the magazine into the player's inventory as plain rounds;
	 * what doesn't fit is dropped. Returns the count.
	 */
	public int eject(TurretDevice turret, Player player) {
		// Both the stacks and the count are read before the magazine is emptied.
		List<ItemStack> stacks = registry.roundStacks(turret.magazine());
		int count = turret.magazine().count();
		turret.setMagazine(turret.magazine().ejectAll());
		for (ItemStack stack : stacks) {
			// addItem returns whatever did not fit; those stacks are dropped at the player's feet.
			for (ItemStack leftover : player.getInventory().addItem(stack).values()) {
				player.getWorld().dropItemNaturally(player.getLocation(), leftover);
			}
		}
		save();
		return count;
	}

	// --- policy ---------------------------------------------------------

	public void setPolicy(TurretDevice turret, TargetPolicy policy) {
		turret.setPolicy(policy);
		dropTargets(turret);
		reassignSoon = true;
		save();
	}

	// --- power toggle ---------------------------------------------------

	/** The on/off switch: drops current targets and searches again soon. */
	public void setPower(TurretDevice turret, boolean on) {
		turret.setOn(on);
		dropTargets(turret);
		reassignSoon = true;
		save();
	}

	// --- chunk release ----------------------------------------------------

	/** A chunk is being unloaded: restore the laser lights placed in it. */
	public void releaseLightsIn(Chunk chunk) {
		laserLight.restoreIn(chunk);
	}

	// --- persistence ------------------------------------------------------

	public void save() {
		store.write(registry.snapshot());
	}

	public void shutdown() {
		laserLight.restoreAll();
		save();
		registry.releaseAll();
	}

	// --- main turret logic ------------------------------------------------

	static int clampLevel(int level) {
		return Math.max(1, Math.min(level, TurretLevels.MAX_LEVEL));
	}

	/**
	 * Must match the id used in consumers(), or the satisfaction lookup finds nothing.
	 */
	private static String consumerId(TurretDevice turret) {
		Pos pos = turret.pos();
		return EnergySnapshots.consumerId(turret.world(), pos.x(), pos.y(), pos.z());
	}

	private TurretSettings viewOf(TurretDevice turret) {
		return stats.view(turret.kind(), turret.level());
	}

	/** Whether the turret can fire at all: rounds loaded, always for lasers, switched on for railguns. */
	private boolean isArmed(TurretDevice turret) {
		return switch (turret.kind()) {
		case MACHINE_GUN -> turret.magazine().canFire(stats.settings().ammoPerShot());
		case LASER -> true;
		case RAILGUN -> stats.railgun().enabled() && turret.on();
		};
	}

	private void tickOne(TurretDevice turret) {
		TurretSettings view = viewOf(turret);
		// A disarmed turret skips the cooldown and sound countdowns. A railgun's cycle still ticks
		// idle so its charge and light wind down.
		if (!isArmed(turret)) {
			dropTargets(turret);
			turret.setSatisfaction(0);
			turret.setStatus(turret.kind() == TurretKind.RAILGUN ? TurretStatus.OFF : TurretStatus.NO_ROUNDS);
			if (turret.kind() == TurretKind.RAILGUN) {
				idleRailgun(turret);
			}
			refreshText(turret);
			return;
		}
		double satisfaction = energy.satisfaction(consumerId(turret));
		turret.setSatisfaction(satisfaction);
		for (int cannon = 0; cannon < TurretDevice.CANNONS; cannon++) {
			// Cooldowns count down for all CANNONS slots, not only for the cannons active at this
			// level.
			if (turret.cooldown(cannon) > 0) {
				turret.setCooldown(cannon, turret.cooldown(cannon) - 1);
			}
		}
		if (turret.fireSoundIn() > 0) {
			turret.setFireSoundIn(turret.fireSoundIn() - 1);
		}
		if (turret.rotateSoundIn() > 0) {
			turret.setRotateSoundIn(turret.rotateSoundIn() - 1);
		}
		if (turret.chargeSoundIn() > 0) {
			turret.setChargeSoundIn(turret.chargeSoundIn() - 1);
		}
		// Any satisfaction at or below zero counts as unpowered. Targets are dropped so nothing is
		// tracked without power.
		if (satisfaction <= 0) {
			dropTargets(turret);
			turret.setStatus(TurretStatus.NO_POWER);
			if (turret.kind() == TurretKind.RAILGUN) {
				idleRailgun(turret);
			}
			refreshText(turret);
			return;
		}
		// The aim and target arrays hold only the active cannons; the slots above this count are
		// never aimed or fired.
		int cannons = stats.cannons(turret.kind(), turret.level());
		Location barrel = turret.barrel();
		LivingEntity[] targets = resolveTargets(turret, barrel, view, cannons);
		// The turret counts as engaged only when the first cannon holds a target.
		boolean engaged = targets[0] != null;
		double speed = view.rotationSpeedDegrees();
		double[][] aims = new double[cannons][];
		boolean turning = false;
		for (int cannon = 0; cannon < cannons; cannon++) {
			double yaw = turret.yaw(cannon);
			double pitch = turret.pitch(cannon);
			if (targets[cannon] != null) {
				aims[cannon] = aimTo(barrel, targets[cannon]);
				// The laser charge sound plays when cannon 0 gets a target while last tick's
				// status was not ENGAGING. It plays at most once per CHARGE_SOUND_TICKS.
				if (cannon == 0 && turret.kind() == TurretKind.LASER && turret.status() != TurretStatus.ENGAGING
						&& turret.chargeSoundIn() <= 0) {
					TurretSounds.laserCharge(barrel);
					turret.setChargeSoundIn(CHARGE_SOUND_TICKS);
				}
				// Each axis turns by at most the rotation speed per tick toward the aim.
				yaw = TurretAim.step(yaw, aims[cannon][0], speed);
				pitch = TurretAim.step(pitch, aims[cannon][1], speed);
			} else {
				// Without a target the first cannon sweeps its arc and every cannon levels out.
				if (cannon == 0 && view.idleSweep()) {
					TurretAim.Idle idle = TurretAim.idle(yaw, turret.facing(), view.arcDegrees(),
							speed * SWEEP_FRACTION, turret.sweepingForward());
					yaw = idle.yaw();
					turret.setSweepingForward(idle.forward());
				}
				pitch = TurretAim.step(pitch, 0, speed);
			}
			// Yaw change is wrapped so a turn across 0/360 counts as a small move.
			turning |= Math.abs(TurretAim.wrap(yaw - turret.yaw(cannon))) > TURN_EPSILON
					|| Math.abs(pitch - turret.pitch(cannon)) > TURN_EPSILON;
			turret.aim(cannon, yaw, pitch);
		}
		turret.setStatus(engaged ? TurretStatus.ENGAGING : TurretStatus.IDLE);
		if (TurretAim.playsRotationSound(engaged, turning) && turret.rotateSoundIn() <= 0) {
			TurretSounds.rotate(barrel);
			turret.setRotateSoundIn(ROTATE_SOUND_TICKS);
		}
		// Displays are posed before firing, from this tick's new aim.
		drawAim(turret);
		// A railgun fires through its charge cycle, with cannon 0 only; the per-cannon loop below
		// is for the other kinds.
		if (turret.kind() == TurretKind.RAILGUN) {
			tickRailgun(turret, targets[0], aims[0], satisfaction, barrel, view);
			refreshText(turret);
			return;
		}
		for (int cannon = 0; cannon < cannons; cannon++) {
			// A cannon fires only with a target, no cooldown left and a barrel aligned with the
			// aim.
			if (aims[cannon] == null || turret.cooldown(cannon) > 0
					|| !TurretAim.aligned(turret.yaw(cannon), turret.pitch(cannon), aims[cannon][0], aims[cannon][1])) {
				continue;
			}
			// The interval depends on satisfaction; an empty result means this cannon does not
			// fire at this power level.
			OptionalInt interval = FireRate.intervalTicks(view.firingIntervalTicks(), satisfaction);
			if (interval.isEmpty()) {
				continue;
			}
			boolean fired = turret.kind() == TurretKind.LASER ? fireLaser(turret, targets[cannon], barrel, view)
					: fireRound(turret, cannon, targets[cannon], barrel, view);
			// Cooldown is set only on a real shot. A blocked shot leaves it at zero so the cannon
			// can try again next tick.
			if (fired) {
				turret.setCooldown(cannon, interval.getAsInt());
			}
		}
		refreshText(turret);
	}

	/** Advance the railgun's charge cycle and fire when it says so. */
	private void tickRailgun(TurretDevice turret, LivingEntity target, double[] aim, double satisfaction,
			Location barrel, TurretSettings view) {
		RailgunLevel level = railgunLevel(turret);
		// Aligned means cannon 0 is on the aim computed this tick.
		boolean aimed = target != null && aim != null
				&& TurretAim.aligned(turret.yaw(0), turret.pitch(0), aim[0], aim[1]);
		RailgunCycle.Step step = turret.cycle()
				.tick(stats.railgun(), level, turret.on(), target != null, aimed, satisfaction);
		laserLight.hold(turret.block(), step.light());
		// The cycle decides when to fire. The target must still pass mayHarm() at that moment, or
		// the shot is not sent.
		if (step.fired() && target != null && mayHarm(verdictOf(turret, target, barrel, view))) {
			fireRailgun(turret, target, level);
		}
		turret.setStatus(turret.on() ? target != null ? TurretStatus.ENGAGING : TurretStatus.IDLE : TurretStatus.OFF);
		refreshScreen(turret, step.phase(), satisfaction, step.charge());
	}

	private void fireRailgun(TurretDevice turret, LivingEntity target, RailgunLevel level) {
		double[] dir = TurretAim.direction(turret.yaw(0), turret.pitch(0));
		// The shot starts at the block centre, raised by the level's trunnion height, then
		// BARREL_TO_MUZZLE blocks along the aim.
		Location source = turret.block().add(0.5, RailgunPose.trunnionBlocks(turret.level()), 0.5)
				.add(dir[0] * BARREL_TO_MUZZLE, dir[1] * BARREL_TO_MUZZLE, dir[2] * BARREL_TO_MUZZLE);
		shots.fire(source, target, level);
	}

	/** Write the railgun's screen, only when its lines changed. */
	private void refreshScreen(TurretDevice turret, RailgunCycle.Phase phase, double satisfaction, double charge) {
		if (turret.kind() != TurretKind.RAILGUN || turret.screen() == null) {
			return;
		}
		if (Bukkit.getEntity(turret.screen()) instanceof TextDisplay text) {
			int demand = demandOf(turret);
			// NaN satisfaction shows as 0, and the share is clamped to 0..1. Example: demand 200
			// at 0.5 shows 100 of 200.
			double share = Double.isNaN(satisfaction) ? 0 : Math.max(0, Math.min(1, satisfaction));
			List<String> lines = RailgunScreen.lines(new RailgunScreen.Readout(demand * share, demand, satisfaction,
					charge, phase, turret.on()));
			// The display text is left alone when the lines did not change.
			if (lines.equals(turret.screenLines())) {
				return;
			}
			List<Component> parts = lines.stream().map(Text::parse).toList();
			text.text(Component.join(JoinConfiguration.separator(Component.newline()), parts));
			turret.setScreenLines(lines);
		}
	}

	/** Resolved targets for the first {@code cannons} barrels. */
	private LivingEntity[] resolveTargets(TurretDevice turret, Location barrel, TurretSettings view, int cannons) {
		LivingEntity[] kept = new LivingEntity[cannons];
		for (int cannon = 0; cannon < cannons; cannon++) {
			kept[cannon] = keepTarget(turret, cannon, barrel, view);
		}
		return kept;
	}

	/**
	 * The cannon's target if it is still valid; otherwise the lock is
	 * dropped, and a vanished or dead target requests a new search.
	 */
	private LivingEntity keepTarget(TurretDevice turret, int cannon, Location barrel, TurretSettings view) {
		UUID id = turret.target(cannon);
		if (id == null) {
			return null;
		}
		Entity entity = Bukkit.getEntity(id);
		// A missing, non-living or dead target frees the cannon and asks for a full search next
		// tick.
		if (!(entity instanceof LivingEntity living) || living.isDead()) {
			reassignSoon = true;
			dropTarget(turret, cannon);
			return null;
		}
		// A target in another world or with any verdict other than VALID is dropped without asking
		// for a search.
		if (living.getWorld().equals(barrel.getWorld())
				&& verdictOf(turret, living, barrel, view) == TargetRules.Verdict.VALID) {
			return living;
		}
		dropTarget(turret, cannon);
		return null;
	}

	private static void dropTarget(TurretDevice turret, int cannon) {
		turret.setTarget(cannon, null);
	}

	private void dropTargets(TurretDevice turret) {
		for (int cannon = 0; cannon < TurretDevice.CANNONS; cannon++) {
			dropTarget(turret, cannon);
		}
	}

	/** Run the railgun's cycle with no power, target or aim. */
	private void idleRailgun(TurretDevice turret) {
		RailgunCycle.Step step = turret.cycle().tick(stats.railgun(), railgunLevel(turret), false, false, false, 0);
		laserLight.hold(turret.block(), step.light());
		refreshScreen(turret, step.phase(), 0, step.charge());
	}

	/** Reassign targets for the loaded, armed and powered turrets of the chosen kinds, per world. */
	private void assignTargets(Predicate<TurretKind> which) {
		Map<UUID, List<TurretDevice>> byWorld = new HashMap<>();
		for (TurretDevice turret : registry.all()) {
			if (which.test(turret.kind()) && turret.isLoaded() && isArmed(turret)
					&& energy.satisfaction(consumerId(turret)) > 0) {
				byWorld.computeIfAbsent(turret.world(), key -> new ArrayList<>()).add(turret);
			}
		}
		for (List<TurretDevice> turrets : byWorld.values()) {
			assignWorld(turrets);
		}
	}

	/**
	 * The service's side of {@link TargetAssignment}: gather each turret's
	 * candidates and current locks, run the assignment, write the result
	 * into the turrets.
	 */
	private void assignWorld(List<TurretDevice> turrets) {
		List<TargetAssignment.TurretSlot> slots = new ArrayList<>(turrets.size());
		Map<UUID, TargetRules.Point> places = new HashMap<>();
		for (TurretDevice turret : turrets) {
			List<UUID> candidates = new ArrayList<>();
			for (LivingEntity living : candidatesOf(turret, turret.barrel(), viewOf(turret))) {
				candidates.add(living.getUniqueId());
				places.put(living.getUniqueId(), pointOf(living.getBoundingBox().getCenter()));
			}
			// The list holds all CANNONS slots, including null for empty ones.
			List<UUID> claimed = new ArrayList<>(TurretDevice.CANNONS);
			for (int cannon = 0; cannon < TurretDevice.CANNONS; cannon++) {
				claimed.add(turret.target(cannon));
			}
			slots.add(new TargetAssignment.TurretSlot(turret.id(), stats.cannons(turret.kind(), turret.level()),
					claimed, candidates));
		}
		// Targets locked by loaded turrets outside this pass are handed to the assignment as
		// already claimed.
		Map<String, List<UUID>> answer = TargetAssignment.assign(slots, claimsOutside(turrets), stats.spacing(),
				places::get);
		for (TurretDevice turret : turrets) {
			List<UUID> assigned = answer.getOrDefault(turret.id(), List.of());
			for (int cannon = 0; cannon < TurretDevice.CANNONS; cannon++) {
				// Cannons beyond the assigned list are cleared.
				turret.setTarget(cannon, cannon < assigned.size() ? assigned.get(cannon) : null);
			}
		}
	}

	/** Targets held by loaded turrets of the same world that are NOT in this pass. */
	private Set<UUID> claimsOutside(List<TurretDevice> turrets) {
		// The list is never empty here, since assignTargets() only creates a world's list when it
		// adds a turret.
		UUID world = turrets.get(0).world();
		Set<String> passed = new HashSet<>();
		for (TurretDevice turret : turrets) {
			passed.add(turret.id());
		}
		Set<UUID> reserved = new HashSet<>();
		for (TurretDevice other : registry.all()) {
			if (!other.isLoaded() || !other.world().equals(world) || passed.contains(other.id())) {
				continue;
			}
			for (int cannon = 0; cannon < TurretDevice.CANNONS; cannon++) {
				if (other.target(cannon) != null) {
					reserved.add(other.target(cannon));
				}
			}
		}
		return reserved;
	}

	/** Valid candidates inside this turret's range, nearest first. */
	private List<LivingEntity> candidatesOf(TurretDevice turret, Location barrel, TurretSettings view) {
		World world = barrel.getWorld();
		double range = view.range();
		List<Entity> near = new ArrayList<>(
				world.getNearbyEntities(barrel, range, range, range, entity -> entity instanceof LivingEntity));
		// Sorted by distance to the body centre, so candidates come out nearest first.
		near.sort(Comparator.comparingDouble(entity -> distanceTo(barrel, (LivingEntity) entity)));
		TargetRules.Point head = pointOf(barrel);
		List<LivingEntity> candidates = new ArrayList<>(near.size());
		for (Entity entity : near) {
			LivingEntity living = (LivingEntity) entity;
			if (!TargetRules.inRange(head, nearestPointOf(barrel, living), range)) {
				continue;
			}
			if (verdictOf(turret, living, barrel, view) == TargetRules.Verdict.VALID) {
				candidates.add(living);
			}
		}
		return candidates;
	}

	/** Verdicts under which a shot that hits may still deal damage. */
	private static boolean mayHarm(TargetRules.Verdict verdict) {
		// A shot already on its way still hurts a target that has only left range or arc or gone
		// behind cover. Any other verdict stops the damage.
		return verdict == TargetRules.Verdict.VALID || verdict == TargetRules.Verdict.OUT_OF_RANGE
				|| verdict == TargetRules.Verdict.OUT_OF_ARC || verdict == TargetRules.Verdict.BLOCKED;
	}

	private TargetRules.Verdict verdictOf(TurretDevice turret, LivingEntity living, Location barrel,
			TurretSettings view) {
		double[] aim = aimTo(barrel, living);
		boolean withinArc = TurretAim.inReach(aim[0], aim[1], turret.facing(), view);
		boolean protectedHere = protection.protects(living.getLocation());
		TargetRules.Relation relation = relationOf(turret, living);
		// Only players can be team-mates.
		boolean teamMate = living instanceof Player player && teamMateOf(turret, player);
		TargetRules.Candidate candidate = candidateOf(living, aim[2], withinArc, protectedHere, relation, teamMate,
				clearShot(barrel, living));
		return TargetRules.verdict(candidate, view, turret.policy(), pointOf(barrel), nearestPointOf(barrel, living));
	}

	private TargetRules.Relation relationOf(TurretDevice turret, LivingEntity living) {
		if (living instanceof Player player) {
			UUID id = player.getUniqueId();
			if (id.equals(turret.owner())) {
				return TargetRules.Relation.OWNER;
			}
			// Friends and trusted players count as FRIEND only when the policy's friendlyFire() is
			// set; otherwise they are OTHER.
			return turret.policy().friendlyFire()
					&& (friends.isFriend(turret.owner(), id) || protection.trusts(turret.block(), id, player.getName()))
							? TargetRules.Relation.FRIEND
							: TargetRules.Relation.OTHER;
		}
		return TargetRules.Relation.NONE;
	}

	/**
	 * Whether the player is on the owner's scoreboard team. An offline
	 * owner is looked up on the main scoreboard; no board or name means no
	 * team.
	 */
	private static boolean teamMateOf(TurretDevice turret, Player player) {
		Player owner = Bukkit.getPlayer(turret.owner());
		Scoreboard board;
		String ownerName;
		if (owner != null) {
			// An online owner is checked against their own scoreboard, which may not be the main
			// one.
			board = owner.getScoreboard();
			ownerName = owner.getName();
		} else {
			OfflinePlayer offline = Bukkit.getOfflinePlayer(turret.owner());
			ownerName = offline.getName();
			// Without a scoreboard manager there is no board, and so no team.
			board = Bukkit.getScoreboardManager() == null ? null : Bukkit.getScoreboardManager().getMainScoreboard();
		}
		if (board == null || ownerName == null) {
			return false;
		}
		Team team = board.getEntryTeam(ownerName);
		return team != null && team.hasEntry(player.getName());
	}

	private static TargetRules.Candidate candidateOf(LivingEntity living, double distance, boolean withinArc,
			boolean protectedHere, TargetRules.Relation relation, boolean teamMate, boolean clearShot) {
		// && binds tighter than ||: tamed means a tamed Tameable or a tamed AbstractHorse.
		boolean tamed = living instanceof Tameable tameable && tameable.isTamed()
				|| living instanceof AbstractHorse horse && horse.isTamed();
		UUID playerId = living instanceof Player player ? player.getUniqueId() : null;
		return new TargetRules.Candidate(kindOf(living), living instanceof Player, living instanceof AbstractVillager,
				living instanceof Golem, living instanceof Animals, tamed, living.customName() != null, protectedHere,
				distance, withinArc, living.getType().name(), relation, playerId, teamMate, clearShot);
	}

	private static TargetKind kindOf(LivingEntity living) {
		// The first match wins, so these checks are ordered.
		if (living instanceof Monster)
			return TargetKind.MONSTER;
		if (living instanceof Phantom)
			return TargetKind.PHANTOM;
		if (living instanceof AbstractCubeMob)
			return TargetKind.SLIME;
		if (living instanceof Ghast)
			return TargetKind.GHAST;
		return TargetKind.OTHER;
	}

	private static TargetRules.Point pointOf(Location location) {
		return new TargetRules.Point(location.getX(), location.getY(), location.getZ());
	}

	private static TargetRules.Point pointOf(org.bukkit.util.Vector vector) {
		return new TargetRules.Point(vector.getX(), vector.getY(), vector.getZ());
	}

	private static TargetRules.Point nearestPointOf(Location barrel, LivingEntity living) {
		BoundingBox box = living.getBoundingBox();
		return TargetRules.nearestPoint(pointOf(barrel), pointOf(box.getMin()), pointOf(box.getMax()));
	}

	/** Aim angles (yaw, pitch, distance) from the barrel to the body centre. */
	private static double[] aimTo(Location barrel, LivingEntity living) {
		BoundingBox box = living.getBoundingBox();
		org.bukkit.util.Vector centre = box.getCenter();
		double dx = centre.getX() - barrel.getX();
		double dy = centre.getY() - barrel.getY();
		double dz = centre.getZ() - barrel.getZ();
		// The third element is the straight-line distance to the body centre.
		return new double[] {
				TurretAim.yawOf(dx, dz), TurretAim.pitchOf(dx, dy, dz), Math.sqrt(dx * dx + dy * dy + dz * dz)};
	}

	private static double distanceTo(Location barrel, LivingEntity living) {
		return aimTo(barrel, living)[2];
	}

	/** Anything solid between the barrel and the body? */
	private static boolean clearShot(Location barrel, LivingEntity living) {
		org.bukkit.util.Vector centre = living.getBoundingBox().getCenter();
		org.bukkit.util.Vector toward = centre.clone().subtract(barrel.toVector());
		double distance = toward.length();
		// At zero distance the direction cannot be normalised, so the shot counts as clear.
		if (distance < 1.0e-6) {
			return true;
		}
		RayTraceResult hit = barrel.getWorld().rayTraceBlocks(barrel, toward.clone().normalize(), distance,
				FluidCollisionMode.NEVER, true);
		// Example: a target 10 blocks away with a block hit at 9.6 is clear; a hit at 9.4 is
		// blocked.
		return hit == null || hit.getHitPosition().distance(barrel.toVector()) >= distance - SHOT_CLEAR;
	}

	// --- firing -------------------------------------------------------------

	/**
	 * Fire one aligned machine-gun barrel. A blocked shot drops the target
	 * instead and fires nothing.
	 */
	private boolean fireRound(TurretDevice turret, int cannon, LivingEntity target, Location barrel,
			TurretSettings view) {
		RoundType type = turret.magazine().type();
		if (type == null || !turret.magazine().canFire(view.ammoPerShot())) {
			return false;
		}
		// A blocked shot spends no ammunition.
		if (!clearShot(barrel, target)) {
			dropTarget(turret, cannon);
			return false;
		}
		TurretSettings.Round spec = stats.settings().round(type);
		// Spread: the view's accuracy spread scaled by the round's spread factor.
		double spread = view.accuracySpread() * spec.spreadFactor();
		// Each axis gets its own random value in [-1, 1) scaled by the spread.
		double yaw = turret.yaw(cannon) + TurretAim.spreadOffset(random.nextDouble() * 2 - 1, spread);
		double pitch = turret.pitch(cannon) + TurretAim.spreadOffset(random.nextDouble() * 2 - 1, spread);
		double[] dir = TurretAim.direction(yaw, pitch);
		Vector direction = new Vector(dir[0], dir[1], dir[2]);
		World world = barrel.getWorld();
		Location muzzle = barrel.clone().add(direction.clone().multiply(BARREL_TO_MUZZLE));
		// Ammunition is taken before the trace, so a miss still costs a shot. If fire() returns
		// empty the magazine stays as it was.
		turret.setMagazine(turret.magazine().fire(view.ammoPerShot()).orElse(turret.magazine()));
		// The trace starts at the muzzle. Without a hit the tracer ends at full range.
		RayTraceResult hit = world.rayTrace(muzzle, direction, view.range(), FluidCollisionMode.NEVER, true, RAY_SIZE,
				entity -> entity instanceof LivingEntity);
		Location end = hit != null ? hit.getHitPosition().toLocation(world)
				: muzzle.clone().add(direction.clone().multiply(view.range()));
		effects.shot(world, barrel, direction, end, type);
		fireSound(turret, barrel, false);
		if (hit != null && hit.getHitEntity() instanceof LivingEntity struck) {
			harm(turret, struck, barrel, view, stats.damage(TurretKind.MACHINE_GUN, turret.level()), spec);
		}
		return true;
	}

	/**
	 * Deal one round's damage after armour, toughness and the round's
	 * armour bypass, and set the struck entity on fire if the round does.
	 */
	private void harm(TurretDevice turret, LivingEntity struck, Location barrel, TurretSettings view, double damage,
			TurretSettings.Round spec) {
		// The struck entity may not be the locked target, so it is checked on its own.
		if (!mayHarm(verdictOf(turret, struck, barrel, view))) {
			return;
		}
		double reaching = ArmourBypass.finalDamage(damage, TurretStrike.armourOf(struck), TurretStrike.toughnessOf(struck),
				spec.armourBypass());
		// Only damage actually dealt is counted.
		double dealt = TurretStrike.strike(struck, reaching);
		if (dealt > 0) {
			turret.countHit(ticks, dealt);
		}
		if (spec.fireTicks() > 0) {
			// Never shorten an existing burn.
			struck.setFireTicks(Math.max(struck.getFireTicks(), spec.fireTicks()));
		}
	}

	/** Fire one laser shot. A blocked shot drops the target instead. */
	private boolean fireLaser(TurretDevice turret, LivingEntity target, Location barrel, TurretSettings view) {
		if (!clearShot(barrel, target)) {
			// Lasers use cannon 0 only, so only that lock is dropped.
			dropTarget(turret, 0);
			return false;
		}
		double[] dir = TurretAim.direction(turret.yaw(0), turret.pitch(0));
		Vector direction = new Vector(dir[0], dir[1], dir[2]);
		World world = barrel.getWorld();
		Location muzzle = barrel.clone().add(direction.clone().multiply(BARREL_TO_MUZZLE));
		// The hit is traced from the barrel, while the beam length below is measured from the
		// muzzle.
		RayTraceResult hit = world.rayTrace(barrel, direction, view.range(), FluidCollisionMode.NEVER, true, RAY_SIZE,
				entity -> entity instanceof LivingEntity);
		Location end = hit != null ? hit.getHitPosition().toLocation(world)
				: barrel.clone().add(direction.clone().multiply(view.range()));
		BeamPlan beam = BeamPlan.of(end.distance(muzzle), stats.laser().beamParticles());
		// Level 5 turrets get the top-tier beam effect.
		laserEffects.shot(world, muzzle, direction, beam, hit != null ? end : null, turret.level() >= TurretLevels.MAX_LEVEL);
		fireSound(turret, barrel, true);
		laserLight.flash(barrel, direction, turret.block(), ticks);
		if (turret.display() != null && Bukkit.getEntity(turret.display()) instanceof Display display) {
			laserLight.glow(display, ticks);
		}
		if (hit != null && hit.getHitEntity() instanceof LivingEntity struck) {
			harmWithBeam(turret, struck, barrel, view, stats.damage(TurretKind.LASER, turret.level()));
		}
		return true;
	}

	/** Deal one beam's damage after armour, toughness and the laser's armour bypass. */
	private void harmWithBeam(TurretDevice turret, LivingEntity struck, Location barrel, TurretSettings view,
			double damage) {
		// As with rounds, the entity actually struck is checked again before damage.
		if (!mayHarm(verdictOf(turret, struck, barrel, view))) {
			return;
		}
		double reaching = LaserRules.damageAfterArmour(damage, TurretStrike.armourOf(struck), TurretStrike.toughnessOf(struck),
				stats.laser().armourBypass());
		// Only damage actually dealt is counted.
		double dealt = TurretStrike.strike(struck, reaching);
		if (dealt > 0) {
			turret.countHit(ticks, dealt);
		}
	}

	/** This service's clock (server ticks). */
	long currentTick() {
		return ticks;
	}

	/** Fire sound, at most one every FIRE_SOUND_TICKS per turret. */
	private static void fireSound(TurretDevice turret, Location barrel, boolean laser) {
		// While the countdown runs no fire sound plays, though the shot itself still happens.
		if (turret.fireSoundIn() > 0) {
			return;
		}
		if (laser) {
			TurretSounds.laserFire(barrel);
		} else {
			TurretSounds.fire(barrel);
		}
		turret.setFireSoundIn(FIRE_SOUND_TICKS);
	}

	// --- display aiming -------------------------------------------------

	private void drawAim(TurretDevice turret) {
		double yaw = turret.yaw(0);
		double pitch = turret.pitch(0);
		// A NaN shown yaw means nothing was drawn yet, which forces the first draw. Otherwise a
		// change under DRAW_EPSILON on both axes is skipped; for example a 0.1 degree turn sends
		// no update.
		if (!Double.isNaN(turret.shownYaw()) && Math.abs(TurretAim.wrap(yaw - turret.shownYaw())) < DRAW_EPSILON
				&& Math.abs(pitch - turret.shownPitch()) < DRAW_EPSILON) {
			return;
		}
		float scale = core.settings().displayScale();
		if (turret.kind() == TurretKind.RAILGUN) {
			drawRailgun(turret, yaw, pitch, scale);
		} else {
			if (turret.display() != null && Bukkit.getEntity(turret.display()) instanceof ItemDisplay gun) {
				// The display turns by the negated yaw, then tilts by the pitch.
				Quaternionf rotation = new Quaternionf().rotationY((float) Math.toRadians(-yaw))
						.rotateX((float) Math.toRadians(pitch));
				setTransform(gun, rotation, scale);
			}
			// The top part follows the yaw only.
			if (turret.topDisplay() != null && Bukkit.getEntity(turret.topDisplay()) instanceof ItemDisplay upper) {
				setTransform(upper, new Quaternionf().rotationY((float) Math.toRadians(-yaw)), scale);
			}
		}
		// The shown aim is recorded only after a draw, so small turns add up until they pass the
		// threshold.
		turret.setShown(yaw, pitch);
	}

	/** Pose the railgun's body, barrel, top and screen displays. */
	private static void drawRailgun(TurretDevice turret, double yaw, double pitch, float scale) {
		if (turret.display() != null && Bukkit.getEntity(turret.display()) instanceof Display body) {
			moveDisplay(body, RailgunPose.body(yaw, scale));
		}
		if (turret.gun() != null && Bukkit.getEntity(turret.gun()) instanceof Display barrel) {
			moveDisplay(barrel, RailgunPose.barrel(turret.level(), yaw, pitch, scale));
		}
		if (turret.topDisplay() != null && Bukkit.getEntity(turret.topDisplay()) instanceof Display top) {
			moveDisplay(top, RailgunPose.body(yaw, scale));
		}
		if (turret.screen() != null && Bukkit.getEntity(turret.screen()) instanceof Display screen) {
			moveDisplay(screen, RailgunPose.screen(yaw, scale));
		}
	}

	/** Move a display to a new pose, interpolated over two ticks. */
	private static void moveDisplay(Display display, Transformation transformation) {
		display.setInterpolationDelay(0);
		display.setInterpolationDuration(2);
		display.setTransformation(transformation);
	}

	private static void setTransform(ItemDisplay display, Quaternionf rotation, float scale) {
		// Smooth aim: interpolate over 2 ticks.
		display.setInterpolationDelay(0);
		display.setInterpolationDuration(2);
		display.setTransformation(new Transformation(new Vector3f(0, 0, 0), rotation, new Vector3f(scale, scale, scale),
				new Quaternionf()));
	}

	// --- hologram text --------------------------------------------------

	/** The hologram tone for each status. */
	private static Tone turretTone(TurretStatus status) {
		return switch (status) {
		case IDLE, ENGAGING -> Tone.WORKING;
		case OFF -> Tone.NEUTRAL;
		case NO_ROUNDS, NO_POWER -> Tone.STUCK;
		};
	}

	private void refreshText(TurretDevice turret) {
		// After a refresh the next ten calls only count down, so the text updates every eleventh
		// call.
		if (turret.textIn() > 0) {
			turret.setTextIn(turret.textIn() - 1);
			return;
		}
		turret.setTextIn(TEXT_TICKS);
		List<String> lines = TurretText.lines(turret.kind(), turret.level(), turret.magazine(), turret.status(), turret.satisfaction());
		Hologram hologram = turret.hologram();
		if (hologram != null) {
			// The tone is set on every refresh; the lines are written only when they differ.
			hologram.setTone(turretTone(turret.status()));
		}
		if (hologram != null && !hologram.lines().equals(lines)) {
			hologram.setLines(lines);
		}
		// An open menu is refreshed at the same pace as the hologram.
		if (turret.existingMenu() != null && turret.existingMenu().isOpen()) {
			turret.existingMenu().refresh();
		}
	}

	// --- small helpers ----------------------------------------------------

	private Optional<RoundType> roundOf(ItemStack stack) {
		return core.items().componentId(stack).flatMap(RoundType::ofItem);
	}

	private Optional<RoundType> firstRoundIn(PlayerInventory inventory) {
		// The first non-null stack in inventory order that maps to a round type decides the type.
		return Arrays.stream(inventory.getContents()).filter(Objects::nonNull).map(this::roundOf)
				.flatMap(Optional::stream).findFirst();
	}
}
