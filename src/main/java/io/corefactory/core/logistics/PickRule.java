/*
 * Classifies an offered item: no item gives EMPTY, a permitted one gives TAKE, and any other gives
 * CLAIMED.
 */
package io.corefactory.core.logistics;

public final class PickRule {

    public enum Verdict {
        TAKE,
        EMPTY,
        CLAIMED
    }

    private PickRule() {
    }

    public static Verdict decide(Item offered, boolean permitted) {
        if (offered == null) {
            return Verdict.EMPTY;
        }
        return permitted ? Verdict.TAKE : Verdict.CLAIMED;
    }
}
