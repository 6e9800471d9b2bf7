package me.ryanhamshire.GriefPrevention;

/** Stand-in for GriefPrevention's {@code ClaimPermission}: the trust levels in a claim. */
public enum ClaimPermission {
    Edit, Build, Inventory, Access, Manage
}
