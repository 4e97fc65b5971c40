// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryPlayer): a player's 36 slots, armour and held slot.
package org.bukkit.craftbukkit.v1_8_R3.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0..8 are the hotbar, 9..35 the main rows; armour is kept apart. */
public class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {

    private final HumanEntity owner;
    private final ItemStack[] armor = new ItemStack[4];
    private int heldItemSlot;

    public CraftInventoryPlayer(HumanEntity owner) {
        // Only the 36 main slots live in this array, so getItem or setItem with index 36 to 39
        // throws ArrayIndexOutOfBoundsException in this stub, where CraftBukkit maps those indexes
        // to the armour slots.
        super(null, 36, "container.inventory");
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    public ItemStack getItemInHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    @Override
    public void setItemInHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }

    private synchronized ItemStack armor(int i) {
        return armor[i];
    }

    private synchronized void armor(int i, ItemStack item) {
        armor[i] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public ItemStack getHelmet() {
        return armor(3);
    }

    @Override
    public ItemStack getChestplate() {
        return armor(2);
    }

    @Override
    public ItemStack getLeggings() {
        return armor(1);
    }

    @Override
    public ItemStack getBoots() {
        return armor(0);
    }

    @Override
    public void setHelmet(ItemStack item) {
        armor(3, item);
    }

    @Override
    public void setChestplate(ItemStack item) {
        armor(2, item);
    }

    @Override
    public void setLeggings(ItemStack item) {
        armor(1, item);
    }

    @Override
    public void setBoots(ItemStack item) {
        armor(0, item);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        java.util.Arrays.fill(armor, null);
    }
}
