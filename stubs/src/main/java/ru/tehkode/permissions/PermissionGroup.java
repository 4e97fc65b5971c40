// Stand-in for PermissionsEx (ru.tehkode.permissions.PermissionGroup): a group with weight, parents and default flags, kept in memory.
package ru.tehkode.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionGroup extends PermissionEntity {

    private final PermissionManager manager;
    private final int weight;
    private final List<String> parents;
    private final Set<String> defaultWorlds;
    private final boolean defaultEverywhere;

    public PermissionGroup(PermissionManager manager, String name, int weight, String prefix, String suffix, List<String> permissions,
                           Map<String, List<String>> worldPermissions, List<String> parents, boolean defaultEverywhere, Set<String> defaultWorlds) {
        super(name, prefix, suffix, permissions, worldPermissions);
        this.manager = manager;
        this.weight = weight;
        this.parents = parents;
        this.defaultEverywhere = defaultEverywhere;
        this.defaultWorlds = defaultWorlds;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isDefault(String world) {
        return defaultEverywhere || defaultWorlds.contains(world);
    }

    /** The groups this one inherits from directly, in the order its inheritance names them; names of no group are skipped. */
    public List<PermissionGroup> getParentGroups() {
        List<PermissionGroup> result = new ArrayList<>();
        for (String parent : parents) {
            manager.getGroupList().stream().filter(group -> group.getName().equalsIgnoreCase(parent)).findFirst().ifPresent(result::add);
        }
        return result;
    }

    /** The groups that inherit directly from this one. */
    public List<PermissionGroup> getChildGroups() {
        List<PermissionGroup> children = new ArrayList<>();
        for (PermissionGroup group : manager.getGroupList()) {
            for (String parent : group.parents) {
                if (parent.equalsIgnoreCase(getName())) {
                    children.add(group);
                    break;
                }
            }
        }
        return children;
    }
}
