// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): a provider of %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** The name of the plugin the expansion needs, or null for none. */
    public String getPlugin() {
        return null;
    }

    /** The value for the text after "identifier_", or null when the expansion has none. */
    public abstract String onPlaceholderRequest(Player player, String params);

    /** Adds the expansion to PlaceholderAPI's registry; false if its identifier is already taken. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
