// Stand-in for the Bukkit 1.8.8 API (org.bukkit.inventory.InventoryView): an open window, a top inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Raw slots number the top inventory first (0..top size - 1), then the 36 slots of the player's inventory
 * as the window shows them: main rows (player slots 9..35) first, then the hotbar (player slots 0..8).
 */
public abstract class InventoryView {

    /** The raw slot for a click outside the window. */
    public static final int OUTSIDE = -999;

    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public String getTitle() {
        return getTopInventory().getTitle();
    }

    public int countSlots() {
        return getTopInventory().getSize() + getBottomInventory().getSize();
    }

    /** The inventory a raw slot belongs to, or null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** The slot inside its own inventory for a raw slot. */
    public int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) {
            return rawSlot;
        }
        int slot = rawSlot - top;
        if (getBottomInventory() instanceof PlayerInventory) {
            return slot < 27 ? slot + 9 : slot - 27;
        }
        return slot;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    public void close() {
        getPlayer().closeInventory();
    }
}
