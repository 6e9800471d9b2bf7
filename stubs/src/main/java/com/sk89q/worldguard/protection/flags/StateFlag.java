package com.sk89q.worldguard.protection.flags;

/** Stand-in for WorldGuard's {@code StateFlag}: allow or deny. */
public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    private final boolean defaultValue;

    public StateFlag(String name, boolean defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    @Override
    public State getDefault() {
        return defaultValue ? State.ALLOW : null;
    }

    /** DENY if any is DENY, else ALLOW if any is ALLOW, else null. */
    public static State combine(State... states) {
        State result = null;
        for (State state : states) {
            if (state == State.DENY) return State.DENY;
            if (state == State.ALLOW) result = State.ALLOW;
        }
        return result;
    }
}
