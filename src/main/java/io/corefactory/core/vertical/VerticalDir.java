package io.corefactory.core.vertical;

/** The direction of a tower belt: where items go along the column. */
public enum VerticalDir {
    /** Items go from the input end at the bottom to the output end at the top. */
    UP(1),
    /** Items go from the input end at the top to the output end at the bottom. */
    DOWN(-1);

    /**
     * Example: +1 for UP and -1 for DOWN. This is the y step from the input end towards the output
     * end.
     */
    private final int dy;

    VerticalDir(int dy) {
        this.dy = dy;
    }

    /** The step along y this direction makes. */
    public int dy() {
        return dy;
    }

    public VerticalDir opposite() {
        return this == UP ? DOWN : UP;
    }
}
