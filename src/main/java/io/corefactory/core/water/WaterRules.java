package io.corefactory.core.water;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * The water network's rules: which faces each kind opens, whether two kinds
 * may meet, and when the water-cooled reactor may run.
 */
public final class WaterRules {

    private WaterRules() {
    }

    /**
     * The allowed face set, using the default output for splitters.
     */
    public static Set<Face> allowedFaces(WaterKind kind, Face inputFace) {
        // A splitter needs an input here, and defaultOutput throws for a vertical one. A null kind
        // fails at the switch.
        return switch (kind) {
            case SPLITTER_T, SPLITTER_X -> {
                Face input = requireInput(kind, inputFace);
                yield allowedFaces(kind, input, WaterOrientation.defaultOutput(input));
            }
            default -> allowedFaces(kind, inputFace, null);
        };
    }

    /**
     * The faces a block of this kind opens.
     *
     * <p>A pipe, a pump and a consumer open all six faces. A tee opens its
     * input and both ends of its output axis; a cross opens both ends of its
     * input axis and both ends of its output axis.
     *
     * @param kind        the kind
     * @param inputFace   a splitter's input; ignored for other kinds
     * @param outputFace  a splitter's output, across its input; ignored for other kinds
     * @return an unmodifiable set
     * @throws IllegalArgumentException when a splitter's input or output is missing or invalid
     */
    public static Set<Face> allowedFaces(WaterKind kind, Face inputFace, Face outputFace) {
        Objects.requireNonNull(kind, "kind");
        return switch (kind) {
            // Returned sets are unmodifiable, so callers cannot alter a node's allowed faces.
            case PIPE, PUMP -> Collections.unmodifiableSet(EnumSet.allOf(Face.class));
            case SPLITTER_T -> {
                Face input = requireInput(kind, inputFace);
                Face output = requireOutput(kind, input, outputFace);
                // requireOutput keeps the output off the input axis, so a tee always has 3
                // distinct faces and a cross 4.
                yield Collections.unmodifiableSet(EnumSet.of(input, output, output.opposite()));
            }
            case SPLITTER_X -> {
                Face input = requireInput(kind, inputFace);
                Face output = requireOutput(kind, input, outputFace);
                yield Collections.unmodifiableSet(EnumSet.of(input, input.opposite(),
                        output, output.opposite()));
            }
            case CONSUMER -> Collections.unmodifiableSet(EnumSet.allOf(Face.class));
        };
    }

    /**
     * Whether two kinds may be joined face-to-face. A consumer meets only a pipe
     * or a splitter; everything else meets everything.
     */
    public static boolean kindsConnect(WaterKind a, WaterKind b) {
        // Symmetric in a and b. Two consumers never connect, and neither does a consumer with a
        // pump.
        if (a != WaterKind.CONSUMER && b != WaterKind.CONSUMER) {
            return true;
        }
        WaterKind other = a == WaterKind.CONSUMER ? b : a;
        return other == WaterKind.PIPE
                || other == WaterKind.SPLITTER_T
                || other == WaterKind.SPLITTER_X;
    }

    /**
     * Whether {@code a} and {@code b} are joined at their shared {@code face}. Both
     * nodes must present that face, the kinds must permit the joint, and a
     * consumer may not sit on a splitter's input.
     */
    public static boolean connects(WaterNode a, Face face, WaterNode b) {
        // b must be a's neighbour across face. Each node must open its side of the joint: face on
        // a, its opposite on b.
        return b.pos().equals(face.step(a.pos()))
                && kindsConnect(a.kind(), b.kind())
                && a.faces().contains(face)
                && b.faces().contains(face.opposite())
                && !consumerOnSplitterInput(a, face, b);
    }

    private static boolean consumerOnSplitterInput(WaterNode a, Face face, WaterNode b) {
        if (a.kind() == WaterKind.CONSUMER && isSplitter(b.kind())) {
            // The face b shows toward a is face.opposite(), so that is the one compared with b's
            // input.
            return b.inputFace() == face.opposite();
        }
        if (b.kind() == WaterKind.CONSUMER && isSplitter(a.kind())) {
            return a.inputFace() == face;
        }
        return false;
    }

    private static boolean isSplitter(WaterKind kind) {
        return kind == WaterKind.SPLITTER_T || kind == WaterKind.SPLITTER_X;
    }

    /**
     * Whether the water-cooled reactor may run: its own block is water and the
     * underwater rule is met, or a pipe is attached and its network delivered
     * some water.
     *
     * @param ownBlockIsWater    the block itself is water
     * @param underwaterRuleMet  the underwater rule is met
     * @param pipeAttached       a pipe adjoins this block
     * @param networkDelivered   what that network delivered
     * @return the decision
     */
    public static boolean nuclearMayRun(boolean ownBlockIsWater, boolean underwaterRuleMet,
            boolean pipeAttached, double networkDelivered) {
        // Either route suffices. A delivered value of 0 or NaN never satisfies the pipe route.
        return (ownBlockIsWater && underwaterRuleMet)
                || (pipeAttached && networkDelivered > 0.0);
    }

    private static Face requireInput(WaterKind kind, Face inputFace) {
        if (inputFace == null) {
            throw new IllegalArgumentException(kind + " needs an input face");
        }
        return inputFace;
    }

    private static Face requireOutput(WaterKind kind, Face input, Face outputFace) {
        // The output may be any face except the input and its opposite, vertical ones included.
        if (outputFace == null || outputFace.opposite() == input || outputFace == input) {
            throw new IllegalArgumentException(kind + " needs an output face across its input "
                    + input + ", got " + outputFace);
        }
        return outputFace;
    }
}
