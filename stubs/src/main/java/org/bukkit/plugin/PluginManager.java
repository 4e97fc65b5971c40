// Stand-in for the Bukkit 1.8.8 API (org.bukkit.plugin.PluginManager): the loaded plugins and the event handlers they register.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    /** Loads a plugin jar (plugin.yml and classes); it is not enabled yet. */
    Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException;

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** Calls every registered handler whose parameter type accepts the event, in registration order. */
    void callEvent(Event event);

    /** Registers the listener's @EventHandler methods (one Event parameter each). */
    void registerEvents(Listener listener, Plugin plugin);
}
