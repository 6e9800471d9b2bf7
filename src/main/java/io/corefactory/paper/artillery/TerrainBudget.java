package io.corefactory.paper.artillery;

/** How many terrain reads and chunk generations may run at once, and how many do. */
final class TerrainBudget {

    private final int readsInFlight;
    private final int generationsInFlight;
    private int reads;
    private int generations;

    TerrainBudget(int readsInFlight, int generationsInFlight) {
        this.readsInFlight = readsInFlight;
        this.generationsInFlight = generationsInFlight;
    }

    /** How many more reads, or generations, may start now. */
    int free(boolean generation) {
        return generation ? generationsInFlight - generations : readsInFlight - reads;
    }

    void start(boolean generation) {
        if (generation) {
            generations++;
        } else {
            reads++;
        }
    }

    void finish(boolean generation) {
        if (generation) {
            generations--;
        } else {
            reads--;
        }
    }

    /** How many reads, or generations, are running. */
    int running(boolean generation) {
        return generation ? generations : reads;
    }
}
