// Stand-in for PermissionsEx (ru.tehkode.permissions.bukkit.PermissionsEx): the plugin, which reads the groups of config.yml in its data folder when enabled.
package ru.tehkode.permissions.bukkit;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;

public class PermissionsEx extends JavaPlugin {

    private static PermissionManager permissionManager;

    @Override
    public void onEnable() {
        // Reads groups from config.yml, unlike PermissionsEx, which loads them through its
        // backend, by default permissions.yml.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        permissionManager = new PermissionManager(config.getConfigurationSection("groups"));
    }

    @Override
    public void onDisable() {
        permissionManager = null;
    }

    public static PermissionManager getPermissionManager() {
        if (permissionManager == null) {
            throw new IllegalStateException("PermissionsEx is not enabled");
        }
        return permissionManager;
    }
}
