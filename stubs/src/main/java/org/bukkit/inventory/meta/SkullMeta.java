// Stand-in for the Bukkit 1.8.8 API (org.bukkit.inventory.meta.SkullMeta): the meta of a head (SKULL_ITEM), with the owner's name.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {

    String getOwner();

    boolean hasOwner();

    /** Sets the owner's name (null clears it); false when the name is longer than 16 characters. */
    boolean setOwner(String owner);

    @Override
    SkullMeta clone();
}
