// Stand-in for the Bukkit 1.8.8 API (org.bukkit.inventory.Inventory): a titled array of item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    String getName();

    String getTitle();

    /** The item in the slot (changes to it show in the inventory), or null when the slot is empty. */
    ItemStack getItem(int index);

    /** Puts a copy of the item in the slot; null or AIR empties it. */
    void setItem(int index, ItemStack item);

    /** Fills matching stacks first, then empty slots; returns what did not fit, keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** The slots in order (null for empty ones). */
    ItemStack[] getContents();

    /** Sets the slots from the array; slots past its end are emptied. */
    void setContents(ItemStack[] items);

    boolean contains(org.bukkit.Material material);

    void clear(int index);

    void clear();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();
}
