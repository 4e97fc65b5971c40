// Stand-in for PermissionsEx (ru.tehkode.permissions.PermissionManager): the groups read from PermissionsEx's config.yml, kept in memory.
package ru.tehkode.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Holds only the groups read once at construction, while PermissionsEx's manager also handles
 * users and reloads its data through a backend.
 */
public class PermissionManager {

    private final List<PermissionGroup> groups = new ArrayList<>();

    /**
     * Reads groups.NAME.{prefix, suffix, permissions, inheritance, options.weight, options.default,
     * worlds.WORLD.permissions, worlds.WORLD.options.default}; a null section gives no groups.
     */
    public PermissionManager(ConfigurationSection groupsSection) {
        if (groupsSection == null) {
            return;
        }
        for (String name : groupsSection.getKeys(false)) {
            ConfigurationSection group = groupsSection.getConfigurationSection(name);
            if (group == null) {
                continue;
            }
            Map<String, List<String>> worldPermissions = new HashMap<>();
            Set<String> defaultWorlds = new HashSet<>();
            ConfigurationSection worlds = group.getConfigurationSection("worlds");
            if (worlds != null) {
                for (String world : worlds.getKeys(false)) {
                    worldPermissions.put(world, worlds.getStringList(world + ".permissions"));
                    if (worlds.getBoolean(world + ".options.default")) {
                        defaultWorlds.add(world);
                    }
                }
            }
            groups.add(new PermissionGroup(this, name, group.getInt("options.weight"), group.getString("prefix"), group.getString("suffix"),
                    group.getStringList("permissions"), worldPermissions, group.getStringList("inheritance"),
                    group.getBoolean("options.default"), defaultWorlds));
        }
    }

    public List<PermissionGroup> getGroupList() {
        return new ArrayList<>(groups);
    }
}
