// Stand-in for the Bukkit 1.8.8 API (org.bukkit.configuration.Configuration): a root section whose getters fall back to defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
