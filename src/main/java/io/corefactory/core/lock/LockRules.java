package io.corefactory.core.lock;

import io.corefactory.api.PinLock;

/**
 * The rules for setting, unlocking and removing a container's pin lock.
 */
public final class LockRules {

    private LockRules() {
    }

    /** Whether the lock is armed. */
    public static boolean refusesTriggers(PinLock lock) {
        // A null lock means there is no code at all; an unarmed lock keeps its code but is open.
        return lock != null && lock.locked();
    }

    /**
     * (Re)set a container's code: only the owner may. An armed lock demands the old pin
     * before it is replaced.
     */
    public static Step setPin(boolean owner, PinLock current, String oldPin, String newPin) {
        // Ownership is checked before the pin format, so a non-owner gets NOT_OWNER even for an
        // invalid new pin.
        if (!owner) {
            return new Step(Result.NOT_OWNER, current);
        }
        if (!PinHash.validPin(newPin)) {
            return new Step(Result.INVALID_PIN, current);
        }
        // When there is no lock, or the lock is open, the code can be replaced without the old
        // pin.
        if (refusesTriggers(current)) {
            if (oldPin == null) {
                return new Step(Result.NEEDS_PIN, current);
            }
            if (!PinHash.matches(current.salt(), current.hash(), oldPin)) {
                return new Step(Result.WRONG_PIN, current);
            }
        }
        byte[] salt = PinHash.newSalt(); // fresh salt per assignment
        // A newly set code is always armed, whatever state it replaces.
        return new Step(Result.DONE, new PinLock(salt, PinHash.hash(salt, newPin), true));
    }

    /** Unlock an armed lock with its pin, keeping the code stored. */
    public static Step unlock(PinLock current, String pin) {
        if (current == null) {
            return new Step(Result.NO_LOCK, null);
        }
        // An already-open lock is reported as done without checking the pin.
        if (!current.locked()) {
            return new Step(Result.DONE, current);
        }
        // A null pin here is passed straight to PinHash.matches.
        if (!PinHash.matches(current.salt(), current.hash(), pin)) {
            return new Step(Result.WRONG_PIN, current);
        }
        return new Step(Result.DONE, current.withLocked(false));
    }

    /**
     * Discard a container's code altogether (owner or admin). An armed lock removed by
     * anyone but an admin demands the code.
     */
    public static Step remove(boolean owner, boolean admin, PinLock current, String pin) {
        if (!owner && !admin) {
            return new Step(Result.NOT_PERMITTED, current);
        }
        if (current == null) {
            return new Step(Result.NO_LOCK, null);
        }
        // An admin skips the pin check even on an armed lock, and an owner can remove an open lock
        // without the pin.
        if (current.locked() && !admin) {
            if (pin == null) {
                return new Step(Result.NEEDS_PIN, current);
            }
            if (!PinHash.matches(current.salt(), current.hash(), pin)) {
                return new Step(Result.WRONG_PIN, current);
            }
        }
        // A null lock in a DONE step means the stored code is discarded.
        return new Step(Result.DONE, null);
    }

    public enum Result {
        DONE,
        /** The container carries no code. */
        NO_LOCK,
        /** The presented code does not match. */
        WRONG_PIN,
        /** An armed lock cannot be re-set or removed without its current code. */
        NEEDS_PIN,
        /** The new code is not a valid pin. */
        INVALID_PIN,
        /** Only the owner may set the code. */
        NOT_OWNER,
        /** Neither the owner nor an admin. */
        NOT_PERMITTED
    }

    /** The outcome of one phase: what to tell, and what to store ({@code null}: nothing/discard). */
    public record Step(Result result, PinLock lock) {
        public boolean done() {
            return result == Result.DONE;
        }
    }
}
