// Stand-in for the Bukkit 1.8.8 API (org.bukkit.permissions.PermissibleBase): the permission logic shared by players and the console.
package org.bukkit.permissions;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/**
 * Attachments are consulted newest first: the most recently added attachment that sets a node decides.
 * A node no attachment sets is granted to operators only.
 */
public class PermissibleBase implements Permissible {

    private final ServerOperator opable;
    private final Permissible parent;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        this.parent = opable instanceof Permissible ? (Permissible) opable : this;
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public void setOp(boolean value) {
        if (opable == null) {
            throw new UnsupportedOperationException("Cannot change op value as no ServerOperator is set");
        }
        opable.setOp(value);
    }

    private Boolean explicit(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).get(node);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public boolean isPermissionSet(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Permission name cannot be null");
        }
        return explicit(name) != null;
    }

    @Override
    public boolean hasPermission(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Permission name cannot be null");
        }
        Boolean value = explicit(name);
        // Bukkit also applies the default of a registered permission and expands child
        // permissions; this stub does neither, so a node that no attachment sets goes to operators
        // only.
        return value != null ? value : isOp();
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
        }
        PermissionAttachment attachment = new PermissionAttachment(plugin, parent);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        if (attachment == null) {
            throw new IllegalArgumentException("Attachment cannot be null");
        }
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + parent);
        }
    }

    /** Drops every attachment (the host does this when a player leaves). */
    public void clearAttachments() {
        attachments.clear();
    }
}
