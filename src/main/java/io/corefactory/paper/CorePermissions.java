package io.corefactory.paper;

import io.corefactory.paper.friends.FriendsCommand;
import io.corefactory.paper.geology.GeologyCommand;
import io.corefactory.paper.lock.TntLocks;
import io.corefactory.paper.research.ResearchCommand;
import io.corefactory.paper.turret.TurretIds;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * The plug-in's permission nodes, registered in code since there is no permission list in a
 * plug-in descriptor. What players use on their own things is granted to everyone; what gives
 * items, reaches other players' things or changes the whole server is for operators.
 */
public final class CorePermissions {

    private CorePermissions() {}

    /** Adds every node; one that is already registered is left as it is. */
    public static void register(PluginManager manager) {
        add(manager, "corefactory.give", "Give items: /cf give, the catalogue, another player's achievements.", PermissionDefault.OP);
        add(manager, "corefactory.recipes", "Show recipes: /cf recipe.", PermissionDefault.TRUE);
        add(manager, "corefactory.configure", "Aim, target and unlink placed TNT; toggle device holograms.", PermissionDefault.OP);
        add(manager, "corefactory.reload", "Reload the configuration and the resource pack.", PermissionDefault.OP);
        add(manager, "corefactory.pylons", "Show grid outlines and list or inspect grids.", PermissionDefault.TRUE);
        add(manager, "corefactory.grid", "Create, remove and switch grid charts.", PermissionDefault.TRUE);
        add(manager, "corefactory.guide", "Open the catalogue and get the guide book.", PermissionDefault.TRUE);
        add(manager, "corefactory.achievements", "Open the achievements.", PermissionDefault.TRUE);
        add(manager, GeologyCommand.PERMISSION, "Survey deposits: /cf geology, /cf deposits.", PermissionDefault.OP);
        add(manager, ResearchCommand.PERMISSION, "Grant research: /cf research.", PermissionDefault.OP);
        add(manager, FriendsCommand.PERMISSION, "Keep a friends list.", PermissionDefault.TRUE);
        add(manager, TurretIds.PERMISSION, "Configure your turrets.", PermissionDefault.TRUE);
        add(manager, TntLocks.PERMISSION, "Set and change the PIN of your own TNT.", PermissionDefault.TRUE);
        add(manager, TntLocks.ADMIN_PERMISSION, "Unlock or remove anyone's PIN.", PermissionDefault.OP);
    }

    private static void add(PluginManager manager, String node, String description, PermissionDefault value) {
        if (manager.getPermission(node) == null) {
            manager.addPermission(new Permission(node, description, value));
        }
    }
}
