package io.corefactory.paper.logistics;

import io.corefactory.core.item.ItemFactory;
import io.corefactory.core.logistics.BeltShape;
import io.corefactory.core.logistics.Dir;

/** Item model keys for belts and duplexes, and where an item sits along a belt piece. */
public final class BeltPath {

    private BeltPath() {}

    /** The item model key a belt piece of this component and shape is shown by. */
    public static String modelKeyOf(String componentId, BeltShape shape) {
        return switch (shape) {
            case STRAIGHT -> ItemFactory.beltKey(componentId, false);
            case CORNER_LEFT -> ItemFactory.beltKey(componentId, true);
            // Both corners start from the corner key, and a right corner adds "_right", so it
            // needs its own model.
            case CORNER_RIGHT -> ItemFactory.beltKey(componentId, true) + "_right";
        };
    }

    /** The item model key of one half of a duplex; the second half uses the "_right" model. */
    public static String duplexModelKeyOf(String componentId, boolean second) {
        String key = second ? componentId + "_right" : componentId;
        return ItemFactory.modelKey("machine", key);
    }

    /**
     * The horizontal offset, in blocks from the block centre, of an item this fraction along a
     * belt piece.
     *
     * @param position fraction of the way to the output, clamped to {@code [0, 1]}
     */
    public static double[] offsetOn(BeltShape shape, Dir flow, Dir input, double position) {
        // Out-of-range positions pin to an end. For example, 1.3 shows at the output face.
        double progress = Math.max(0.0, Math.min(1.0, position));
        double[] out = Orientation.vectorOf(flow);
        double[] in = Orientation.vectorOf(input);
        if (shape == BeltShape.STRAIGHT) {
            // Centred on the block: progress 0 is half a block against the flow, 0.5 is the centre
            // and 0.75 is a quarter block along the flow.
            return new double[] {out[0] * (progress - 0.5), out[1] * (progress - 0.5)};
        }
        // From the input face to the centre, then from the centre out the output face.
        if (progress <= 0.5) {
            // The weight runs from 0.5 at progress 0 down to 0 at progress 0.5. Progress 0.25
            // gives 0.25 along the input vector.
            double weight = 0.5 * (1.0 - 2.0 * progress);
            return new double[] {in[0] * weight, in[1] * weight};
        }
        double weight = 0.5 * (2.0 * progress - 1.0);
        return new double[] {out[0] * weight, out[1] * weight};
    }
}
