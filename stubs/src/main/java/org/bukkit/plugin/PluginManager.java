package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's {@code PluginManager}: plug-ins by name, event handlers, permission nodes. */
public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) { }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Makes a plug-in known by its name. */
    public void standInRegister(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) {
            return;
        }
        try {
            // No PluginEnableEvent is called, unlike Bukkit, which calls one once the plug-in is
            // enabled.
            java.standInSetEnabled(true);
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plug-in's event handlers and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled() && plugin instanceof JavaPlugin java) {
            try {
                java.standInSetEnabled(false);
            } catch (Throwable error) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
            }
        }
        // Only handlers and tasks are dropped and no PluginDisableEvent is called; Bukkit also
        // unregisters the plug-in's services and messaging channels.
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** Registers every {@code @EventHandler} method of the listener's class and its superclasses. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, this accepts a plug-in that is not enabled instead of throwing, silently
        // skips an @EventHandler with a wrong signature where Bukkit logs it, and also takes
        // non-public methods of superclasses, which Bukkit does not scan.
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.isSynthetic()
                        || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])
                        || !seen.add(method.getName() + method.getParameterTypes()[0].getName())) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                        annotation.priority(), annotation.ignoreCancelled()));
            }
        }
    }

    /** Runs the handlers for the event from LOWEST to MONITOR; a failing handler is logged. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.type().isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException error) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin().getName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(java.util.Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(java.util.Locale.ROOT));
    }
}
