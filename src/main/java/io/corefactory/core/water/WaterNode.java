package io.corefactory.core.water;

import io.corefactory.core.energy.Pos;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * One node of the water network: where it is, what it is, and which faces it
 * opens.
 *
 * <p>A splitter's faces must be exactly the ones {@link WaterRules#allowedFaces}
 * gives for its input and output. A pipe or a pump opens every face and has no
 * input or output. A consumer has no input or output and opens the faces it is
 * given.
 *
 * @param pos         the block's position
 * @param kind        what it is
 * @param inputFace   a splitter's input; {@code null} for any other kind
 * @param outputFace  a splitter's output; {@code null} for any other kind
 * @param faces       the block's open faces; unmodifiable
 */
public record WaterNode(Pos pos, WaterKind kind, Face inputFace, Face outputFace, Set<Face> faces) {

    /**
     * Checks run on a private EnumSet copy, so later changes to the caller's set cannot bypass
     * them, and equals compares elements regardless of the caller's set type.
     */
    public WaterNode {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(faces, "faces");
        Set<Face> copy = EnumSet.noneOf(Face.class);
        copy.addAll(faces);
        // A consumer's faces are never compared with allowedFaces, so any set is accepted,
        // including an empty one.
        if (kind == WaterKind.CONSUMER) {
            if (inputFace != null || outputFace != null) {
                throw new IllegalArgumentException("a consumer has no input or output face");
            }
        } else if (kind.isSplitter()) {
            // allowedFaces throws when the input is null or the output is missing, equal to the
            // input or opposite it.
            Set<Face> expected = WaterRules.allowedFaces(kind, inputFace, outputFace);
            if (!copy.equals(expected)) {
                throw new IllegalArgumentException(kind + " at " + pos + " has faces that do not match its kind");
            }
        } else {
            if (inputFace != null || outputFace != null) {
                throw new IllegalArgumentException(kind + " has no input or output face");
            }
            // A pipe or pump must open exactly all six faces; any other set is rejected.
            if (!copy.equals(WaterRules.allowedFaces(kind, null, null))) {
                throw new IllegalArgumentException(kind + " at " + pos + " has faces that do not match its kind");
            }
        }
        // The stored set is the checked copy, so the record's faces always match what passed
        // validation.
        faces = Collections.unmodifiableSet(copy);
    }

    /**
     * Same node with the default output for a horizontal input, and none
     * otherwise.
     */
    public WaterNode(Pos pos, WaterKind kind, Face inputFace, Set<Face> faces) {
        // A null or vertical input gives a null output. A splitter kind then fails in
        // allowedFaces, and any other kind fails because it was given an input.
        this(pos, kind, inputFace,
                inputFace != null && inputFace.horizontal() ? WaterOrientation.defaultOutput(inputFace) : null, faces);
    }

    /** A pipe, open on all six faces. */
    public static WaterNode pipe(Pos pos) {
        return new WaterNode(pos, WaterKind.PIPE, null, null, EnumSet.allOf(Face.class));
    }

    /** A pump, open on all six faces. */
    public static WaterNode pump(Pos pos) {
        return new WaterNode(pos, WaterKind.PUMP, null, null, EnumSet.allOf(Face.class));
    }

    /**
     * A splitter at its default output: east for north-south input, south everywhere
     * else, or none for a vertical input.
     *
     * @return the splitter node
     * @throws IllegalArgumentException when {@code kind} is not a splitter
     */
    public static WaterNode splitter(Pos pos, WaterKind kind, Face inputFace) {
        // The kind is checked first, so a non-splitter fails here with this message rather than
        // inside the face rules.
        if (!Objects.requireNonNull(kind, "kind").isSplitter()) {
            throw new IllegalArgumentException(kind + " is not a splitter");
        }
        Face output = inputFace != null && inputFace.horizontal()
                ? WaterOrientation.defaultOutput(inputFace) : null;
        return splitter(pos, kind, inputFace, output);
    }

    /**
     * A splitter at a chosen orientation.
     *
     * @param inputFace  the input face
     * @param outputFace the output face, across the input
     * @return the splitter node
     * @throws IllegalArgumentException when the orientation is invalid
     */
    public static WaterNode splitter(Pos pos, WaterKind kind, Face inputFace, Face outputFace) {
        if (!Objects.requireNonNull(kind, "kind").isSplitter()) {
            throw new IllegalArgumentException(kind + " is not a splitter");
        }
        // The faces are derived from the same orientation, so the canonical constructor's
        // comparison always matches.
        return new WaterNode(pos, kind, inputFace, outputFace,
                WaterRules.allowedFaces(kind, inputFace, outputFace));
    }

    /** A consumer open on the given faces. */
    public static WaterNode consumer(Pos pos, Set<Face> faces) {
        // The faces are copied by the canonical constructor but not checked against any rule.
        return new WaterNode(pos, WaterKind.CONSUMER, null, null, faces);
    }
}
