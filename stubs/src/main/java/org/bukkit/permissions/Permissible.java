// Stand-in for the Bukkit 1.8.8 API (org.bukkit.permissions.Permissible): something that holds permissions.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {

    /** Whether a value for this node was set explicitly (by an attachment). */
    boolean isPermissionSet(String name);

    /** The explicitly set value if there is one; otherwise whether this is an operator. */
    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);
}
