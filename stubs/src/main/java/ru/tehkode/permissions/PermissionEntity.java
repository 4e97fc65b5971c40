// Stand-in for PermissionsEx (ru.tehkode.permissions.PermissionEntity): a named holder of prefix, suffix and permissions, kept in memory.
package ru.tehkode.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PermissionEntity {

    private final String name;
    private final String prefix;
    private final String suffix;
    private final List<String> permissions;
    private final Map<String, List<String>> worldPermissions;

    protected PermissionEntity(String name, String prefix, String suffix, List<String> permissions, Map<String, List<String>> worldPermissions) {
        this.name = name;
        this.prefix = prefix;
        this.suffix = suffix;
        this.permissions = permissions;
        this.worldPermissions = worldPermissions;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /** The entity's own permissions in the world: those given for that world, then the global ones. */
    public List<String> getPermissions(String world) {
        List<String> result = new ArrayList<>(worldPermissions.getOrDefault(world, new ArrayList<>()));
        result.addAll(permissions);
        return result;
    }
}
