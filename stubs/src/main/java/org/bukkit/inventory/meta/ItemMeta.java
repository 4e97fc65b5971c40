// Stand-in for the Bukkit 1.8.8 API (org.bukkit.inventory.meta.ItemMeta): an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    /** The display name, or null when none is set. */
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null when none is set. */
    List<String> getLore();

    /** Sets a copy of the lore; null removes it. */
    void setLore(List<String> lore);

    ItemMeta clone();
}
