package io.corefactory.core.artillery;

/**
 * The magazine of a gun.
 *
 * <p>Loading puts one shell and one charge in together, firing takes one of each out together;
 * a gun with only shells or only charges cannot fire.
 */
public final class ArtilleryMagazine {

    /** How many shells, and how many charges, it may hold. */
    private final int capacity;
    /**
     * Only load and fire move both counts together. The constructor and unload may leave them
     * unequal.
     */
    private int shells;
    private int charges;

    public enum Verdict {
        OK, FULL, NO_SHELL, NO_CHARGE, EMPTY;

        public boolean ok() {
            return this == OK;
        }
    }

    /** What was in the magazine. */
    public record Contents(int shells, int charges) {}

    public ArtilleryMagazine(int capacity, int shells, int charges) {
        // Starting counts may exceed the capacity; nothing here trims them.
        if (capacity < 1) {
            throw new IllegalArgumentException("a magazine holds at least one shell and one charge");
        }
        if (shells < 0 || charges < 0) {
            throw new IllegalArgumentException("a magazine cannot hold a negative count");
        }
        this.capacity = capacity;
        this.shells = shells;
        this.charges = charges;
    }

    public int capacity() { return capacity; }
    public int shells() { return shells; }
    public int charges() { return charges; }

    /** Whether the magazine holds any shell or charge. */
    public boolean holdsAny() {
        return shells > 0 || charges > 0;
    }

    public boolean full() {
        // Full once either count reaches capacity. Load adds to both, so one full side blocks
        // loading.
        return shells >= capacity || charges >= capacity;
    }

    public Verdict load() {
        if (full()) {
            return Verdict.FULL;
        }
        shells++;
        charges++;
        return Verdict.OK;
    }

    /**
     * Returns what was held and leaves both counts at zero.
     */
    public Contents unload() {
        Contents given = new Contents(shells, charges);
        shells = 0;
        charges = 0;
        return given;
    }

    /** Whether the magazine can fire, and if not, what is missing. */
    public Verdict check() {
        // Tested first, so a magazine holding nothing reports EMPTY, not NO_SHELL.
        if (shells == 0 && charges == 0) {
            return Verdict.EMPTY;
        }
        if (shells == 0) {
            return Verdict.NO_SHELL;
        }
        if (charges == 0) {
            return Verdict.NO_CHARGE;
        }
        return Verdict.OK;
    }

    /** Takes a shell and a charge out of the magazine together, as long as both are there — never just one. */
    public Verdict fire() {
        // A refused fire leaves both counts unchanged and returns the reason.
        Verdict verdict = check();
        if (verdict.ok()) {
            shells--;
            charges--;
        }
        return verdict;
    }
}
