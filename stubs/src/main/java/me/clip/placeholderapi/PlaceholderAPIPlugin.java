// Stand-in for PlaceholderAPI's plugin (me.clip.placeholderapi.PlaceholderAPIPlugin), loaded as "PlaceholderAPI": its registry is emptied when it is disabled.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
