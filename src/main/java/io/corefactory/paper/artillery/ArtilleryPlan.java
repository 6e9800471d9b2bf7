package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryBallistics;
import io.corefactory.core.artillery.ArtillerySettings;
import io.corefactory.core.artillery.Position;

import java.util.List;

/**
 * Everything known about a shell before it is fired: where it leaves, how far
 * the aim point lies, and the trajectory that puts it there.
 */
public record ArtilleryPlan(
        Position launch,
        double distance,
        double elevationDegrees,
        double speed,
        ArtilleryBallistics.Trajectory trajectory,
        double dirX,
        double dirZ) {

    public static ArtilleryPlan of(
            ArtillerySettings settings,
            Position launch,
            double aimX,
            double aimZ,
            double groundY,
            double elevationDegrees) {
        double dx = aimX - launch.x();
        double dz = aimZ - launch.z();
        double distance = Math.hypot(dx, dz);
        // Negative when the aim point lies below the launch.
        double targetHeight = groundY - launch.y();
        double drag = ArtilleryBallistics.dragPerTick(settings.dragPerSecond());
        double speed = ArtilleryBallistics.speedFor(
                elevationDegrees, distance, targetHeight, ArtilleryBallistics.GRAVITY_PER_TICK2, drag);
        ArtilleryBallistics.Trajectory trajectory = ArtilleryBallistics.fly(
                elevationDegrees, speed, targetHeight, ArtilleryBallistics.GRAVITY_PER_TICK2, drag);
        // A trajectory that never reaches the aim height is refused, and no plan is made for it.
        if (!trajectory.landed()) {
            throw new IllegalStateException("the shell does not come down on the aim point");
        }
        // The horizontal heading as a unit vector, e.g. dx 30 and dz 40 give distance 50 and
        // direction (0.6, 0.8).
        return new ArtilleryPlan(launch, distance, elevationDegrees, speed, trajectory, dx / distance, dz / distance);
    }

    /** The tick the shell touches down on: the last sample of the arc. */
    public int lastTick() {
        return trajectory.arc().size() - 1;
    }

    /** The world-space point {@code tick} ticks through the flight, clamped to the arc. */
    public Position positionAt(int tick) {
        List<ArtilleryBallistics.ArcSample> arc = trajectory.arc();
        // A negative tick answers the launch sample, and a tick past the end answers the landing
        // sample.
        ArtilleryBallistics.ArcSample sample = arc.get(Math.max(0, Math.min(tick, lastTick())));
        return new Position(
                launch.x() + dirX * sample.distance(),
                launch.y() + sample.height(),
                launch.z() + dirZ * sample.distance());
    }
}
