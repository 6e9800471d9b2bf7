package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Display layers of an artillery piece: body, barrel and, on level 7, a top,
 * each with its translation and the barrel's trunnion height.
 */
public final class ArtilleryDisplays {
    /** Top part shown on level 7 only. */
    public static final String TOP_MODEL = "artillery_7_top";

    /** Base height every artillery model is raised by. */
    static final double LIFT_BLOCKS = 1.0;

    /** Extra height of the level-7 top and barrel. */
    static final double TOP_OFFSET_BLOCKS = 3.0;

    /** Barrel trunnion height per level, indexed by level number - 1. */
    private static final double[] TRUNNION_BLOCKS = {1.125, 1.09375, 2.09375, 2.0625, 2.0625, 2.53125, 3.25};

    /**
     * Static helpers only.
     */
    private ArtilleryDisplays() {
    }

    /** Which part a layer renders. */
    public enum Part {
        BODY,
        BARREL,
        TOP
    }

    /**
     * translationBlocks is lift plus offset, and trunnionBlocks is 0 for parts that have no pivot.
     */
    public record Layer(String model, Part part, double translationBlocks, double trunnionBlocks) {
    }

    /** The layers of a piece of the given level; level 7 adds the top. */
    public static List<Layer> layers(ArtilleryLevel level) {
        // For example, level 3 gives "artillery_3", "artillery_3_body" and "artillery_3_barrel".
        String piece = ArtilleryIds.itemOf(level);
        String rig = piece + "_barrel";
        List<Layer> layers = new ArrayList<>();
        layers.add(new Layer(piece + "_body", Part.BODY, translationOf(piece + "_body"), 0.0));
        layers.add(new Layer(rig, Part.BARREL,
                translationOf(rig), TRUNNION_BLOCKS[level.number() - 1]));
        if (level == ArtilleryLevel.VII) {
            // The top has no trunnion pivot.
            layers.add(new Layer(TOP_MODEL, Part.TOP, translationOf(TOP_MODEL), 0.0));
        }
        return layers;
    }

    public static double lift(String model) {
        // Every model passed in here must carry the piece prefix. TOP_MODEL passes because it
        // starts with "artillery_".
        if (!model.startsWith(ArtilleryIds.ITEM_PREFIX)) {
            throw new IllegalArgumentException("Not an artillery model: " + model);
        }
        return LIFT_BLOCKS;
    }

    /** Extra offset for the level-7 top and barrel; zero for every other model. */
    public static double offset(String model) {
        // For example, the level-7 barrel and top get 1 + 3 = 4 blocks, and every other model gets
        // 1.
        return TOP_MODEL.equals(model) || LEVEL_SEVEN_BARREL.equals(model)
                ? TOP_OFFSET_BLOCKS : 0.0;
    }

    /** The translation applied: lift plus model offset. */
    static double translationOf(String model) {
        return lift(model) + offset(model);
    }

    /** Level 7's barrel, which shares the top's offset. */
    public static final String LEVEL_SEVEN_BARREL = "artillery_7_barrel";
}
