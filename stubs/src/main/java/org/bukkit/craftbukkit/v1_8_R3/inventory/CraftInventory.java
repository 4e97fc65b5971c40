// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventory): an Inventory that keeps title, size and items.
package org.bukkit.craftbukkit.v1_8_R3.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold the stack objects themselves: getItem answers the stored stack, setItem stores a copy. */
public class CraftInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public CraftInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            // A null stack throws only when the loop reaches it, so the stacks before it in the
            // argument list have already been placed; CraftBukkit checks every argument for null
            // before adding any.
            if (stack == null) {
                throw new IllegalArgumentException("ItemStack cannot be null");
            }
            int remaining = stack.getAmount();
            int max = Math.max(1, stack.getMaxStackSize());
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(stack) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(remaining, max));
                    items[slot] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack left = stack.clone();
                left.setAmount(remaining);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public synchronized void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public synchronized boolean contains(Material material) {
        for (ItemStack item : items) {
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void clear(int index) {
        items[index] = null;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    /** The host keeps the viewer list as windows open and close. */
    public void addViewer(HumanEntity viewer) {
        viewers.add(viewer);
    }

    public void removeViewer(HumanEntity viewer) {
        viewers.remove(viewer);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }

    @Override
    public String toString() {
        return "CraftInventory{title=" + title + ", size=" + items.length + "}";
    }
}
