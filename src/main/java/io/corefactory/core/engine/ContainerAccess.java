package io.corefactory.core.engine;

import java.util.Locale;
import java.util.Set;

/** Whether a bearer may open the container of a block CoreFactory protects here. */
public final class ContainerAccess {

    /** Access levels that grant opening what a block holds. */
    private static final Set<String> CONTAINER_LEVELS =
            Set.of("INVENTORY", "CONTAINER", "BUILD", "EDIT", "MANAGE");

    private ContainerAccess() { }

    /**
     * Whether an access level is one of the container family.
     *
     * @param level the level to classify, accepted regardless of case
     * @return {@code true} if the level grants opening what a block holds
     */
    public static boolean grantsContainer(String level) {
        // Case is folded with the root locale, so the match does not depend on the server's
        // default locale; null never counts as a container level.
        return level != null && CONTAINER_LEVELS.contains(level.toUpperCase(Locale.ROOT));
    }

    /**
     * Whether the bearer may open this container.
     *
     * <p>Where the container is protected, the bearer must be trusted by the owner of
     * that block.
     *
     * @param protectedHere whether the container is protected at all
     * @param hasOwner whether the block has a resolvable owner
     * @param ownerTrusted whether the bearer holds a container-family level there
     * @return {@code true} if the block may be opened
     */
    public static boolean permits(boolean protectedHere, boolean hasOwner, boolean ownerTrusted) {
        if (!protectedHere) {
            return true;
        }
        // A protected block with no resolvable owner cannot be opened, whatever ownerTrusted says.
        return hasOwner && ownerTrusted;
    }
}
