package io.corefactory.core.process;

/** One slot of a machine window, which a process can change in place. */
public interface Stack {

    /** What the slot holds, or nothing when it is empty. */
    ItemRef ref();

    /** How many items the slot holds. */
    int count();

    /** Replaces the content of the slot. */
    void set(ItemRef ref, int count);
}
