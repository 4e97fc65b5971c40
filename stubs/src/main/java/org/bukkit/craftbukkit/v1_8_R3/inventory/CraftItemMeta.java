// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.inventory.CraftMetaItem): the ItemMeta implementation.
package org.bukkit.craftbukkit.v1_8_R3.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;

    /** A fresh, empty meta of the kind the material uses (CraftSkullMeta for SKULL_ITEM). */
    public static CraftItemMeta create(Material type) {
        return type == Material.SKULL_ITEM ? new CraftSkullMeta() : new CraftItemMeta();
    }

    /** A copy of the meta as the kind the material uses; a skull owner survives only between skulls. */
    public static CraftItemMeta convert(CraftItemMeta meta, Material type) {
        CraftItemMeta copy = create(type);
        copy.displayName = meta.displayName;
        copy.lore = meta.lore == null ? null : new ArrayList<>(meta.lore);
        if (copy instanceof CraftSkullMeta && meta instanceof CraftSkullMeta) {
            ((CraftSkullMeta) copy).setOwner(((CraftSkullMeta) meta).getOwner());
        }
        return copy;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        // An empty name is stored as null here, so getDisplayName then gives null; CraftBukkit
        // keeps the empty string as given, and only hasDisplayName reports false for it.
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return !hasDisplayName() && !hasLore();
    }

    @Override
    public CraftItemMeta clone() {
        try {
            CraftItemMeta copy = (CraftItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CraftItemMeta other = (CraftItemMeta) obj;
        return Objects.equals(displayName, other.displayName)
                && Objects.equals(hasLore() ? lore : null, other.hasLore() ? other.lore : null);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, hasLore() ? lore : null);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + "}";
    }
}
