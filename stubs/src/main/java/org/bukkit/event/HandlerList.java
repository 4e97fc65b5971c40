// Stand-in for the Bukkit 1.8.8 API (org.bukkit.event.HandlerList): marks an event type; unregisterAll reaches the plugin manager, which keeps the handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.CraftPluginManager;
import org.bukkit.plugin.Plugin;

public class HandlerList {

    public HandlerList() {
    }

    /** Removes every event handler the plugin registered. */
    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof CraftPluginManager) {
            ((CraftPluginManager) Bukkit.getPluginManager()).unregisterAll(plugin);
        }
    }

    /** Removes every event handler of the listener. */
    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof CraftPluginManager) {
            ((CraftPluginManager) Bukkit.getPluginManager()).unregisterAll(listener);
        }
    }
}
