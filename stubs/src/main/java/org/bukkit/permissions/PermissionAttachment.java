// Stand-in for the Bukkit 1.8.8 API (org.bukkit.permissions.PermissionAttachment): permission values a plugin sets on a Permissible.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {

    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public synchronized void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    public synchronized void unsetPermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    /** A copy of the values set, keyed by lower-case node. */
    public synchronized Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    /** The value set for the node (lower-cased), or null. */
    synchronized Boolean get(String lowerCaseName) {
        return permissions.get(lowerCaseName);
    }

    public boolean remove() {
        permissible.removeAttachment(this);
        return true;
    }
}
