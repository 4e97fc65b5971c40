// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.inventory.CraftMetaSkull): the SkullMeta implementation.
package org.bukkit.craftbukkit.v1_8_R3.inventory;

import java.util.Objects;

import org.bukkit.inventory.meta.SkullMeta;

public class CraftSkullMeta extends CraftItemMeta implements SkullMeta {

    private String owner;

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public boolean hasOwner() {
        return owner != null && !owner.isEmpty();
    }

    @Override
    public boolean setOwner(String owner) {
        if (owner != null && owner.length() > 16) {
            return false;
        }
        // Only the name string is kept, whereas CraftBukkit looks the name up in the server's user
        // cache and keeps a game profile.
        this.owner = owner == null || owner.isEmpty() ? null : owner;
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && !hasOwner();
    }

    @Override
    public CraftSkullMeta clone() {
        return (CraftSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(owner, ((CraftSkullMeta) obj).owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), owner);
    }

    @Override
    public String toString() {
        return "skull" + super.toString() + "{owner=" + owner + "}";
    }
}
