// Stand-in for the Bukkit 1.8.8 API (org.bukkit.inventory.PlayerInventory): the 36 slots of a player plus armour and the held slot.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    /** The held item; an AIR stack when the hand is empty. */
    ItemStack getItemInHand();

    void setItemInHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    void setHelmet(ItemStack item);

    void setChestplate(ItemStack item);

    void setLeggings(ItemStack item);

    void setBoots(ItemStack item);

    @Override
    HumanEntity getHolder();
}
