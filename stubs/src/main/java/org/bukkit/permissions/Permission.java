package org.bukkit.permissions;

/** Stand-in for Bukkit's {@code Permission}: a registered node with its default. */
public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;

    /** The description is for help screens, which the stand-in has none of. */
    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
