/*
 * Handles clicks in the inventory titled Import Data. Every click on a named item there is
 * cancelled and closes the inventory; the item's display name picks the import. The PermissionsEx
 * import wipes the stored ranks, rebuilds one rank per PermissionsEx group in the storage chosen
 * by data-storage, and records the default group as default-rank in settings.yml. Both imports end
 * with a timed series of status messages to the clicker.
 */
package me.quartz.hestia.listeners;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class ImportListener implements Listener {

    private Hestia hestia;

    public ImportListener(Hestia hestia) {
        this.hestia = hestia;
    }

    @EventHandler
    public void inventoryClickEvent(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();

        // Clicks outside any inventory, on untitled inventories or on items without a display name
        // fall through untouched.
        if(event.getClickedInventory() != null && event.getClickedInventory().getTitle() != null) {

            if(event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() != null && event.getCurrentItem().getItemMeta().getDisplayName() != null) {

                // The title match ignores case; cancelling stops the item from being taken.
                if(event.getClickedInventory().getTitle().equalsIgnoreCase("Import Data")) {
                    event.setCancelled(true);
                    player.closeInventory();
                    // Display names carry the dark green color code, so an uncolored nCore item
                    // does not match.
                    if(event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.DARK_GREEN + "nCore")) {

                        // Only the value MySQL, ignoring case, selects MySQL; any other
                        // data-storage value uses MongoDB.
                        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                            for(Rank rank : hestia.getRankMySQL().getRanks()) {
                                hestia.getRankMySQL().deleteRank(rank.getName());
                            }
                            for(Tag tag : hestia.getTagMySQL().getTags()) {
                                hestia.getTagMySQL().deleteTag(tag.getName());
                            }
                        } else {
                            for(Tag tag : hestia.getTagMongoDB().getTags()) {
                                hestia.getTagMongoDB().deleteTag(tag.getName());
                            }
                        }

                        // Status lines are scheduled by tick delay: at 20 ticks a second the last
                        // one arrives 50 ticks, or 2.5 seconds, after the click.
                        player.sendMessage(ChatColor.GRAY + "Ranks imported..");

                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Priorities imported.."), 5L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Names imported.."), 7L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Prefixes imported.."), 10L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Suffixes imported.."), 15L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Permissions imported.."), 40L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Tags imported.."), 45L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GREEN + "Imported nCore!"), 50L);
                    } else if(event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.DARK_GREEN + "PermissionsEx")) {

                        // Stored ranks are deleted one by one by name before any group is read.
                        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                            for(Rank rank : hestia.getRankMySQL().getRanks()) {
                                hestia.getRankMySQL().deleteRank(rank.getName());
                            }
                        } else {
                            for(Rank rank : hestia.getRankMongoDB().getRanks()) {
                                hestia.getRankMongoDB().deleteRank(rank.getName());
                            }
                        }
                        // The loaded copies go with the stored ones, or Rank.getRank would still serve them.
                        hestia.getRanks().clear();

                        PermissionManager permissionManager = PermissionsEx.getPermissionManager();
                        // Groups are read from the live PermissionsEx manager, so that plugin must
                        // be loaded when the click happens.
                        for(PermissionGroup permissionGroup : permissionManager.getGroupList()) {
                            List<String> inherits = new ArrayList<>();
                            // Only the direct parent groups' names are collected, in the order
                            // PermissionsEx returns them.
                            for(PermissionGroup parentGroup : permissionGroup.getParentGroups()) {
                                inherits.add(parentGroup.getName());
                            }

                            // Each group becomes a gray rank without bold or italic. Its weight is
                            // kept, along with its prefix, its suffix and its permissions for the
                            // world named "world". Its parent group names become the rank's
                            // inherits list.
                            Rank rank = new Rank(hestia, permissionGroup.getName(), permissionGroup.getWeight(), ChatColor.GRAY, false, false, permissionGroup.getPrefix(), permissionGroup.getSuffix(), permissionGroup.getPermissions("world"), new ArrayList<>(), inherits);
                            // Each rank is written to storage as soon as it is built, so an
                            // exception partway through leaves the earlier groups stored.
                            if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                hestia.getRankMySQL().createRank(rank);
                            } else {
                                hestia.getRankMongoDB().createRank(rank);
                            }

                            // Several groups marked default in world each overwrite default-rank,
                            // so the last one in the group list wins; settings.yml is saved after
                            // each one and a failed save is ignored.
                            if(permissionGroup.isDefault("world")) {
                                hestia.getSettingsFile().getSettingsConfig().set("default-rank", rank.getName());

                                try {
                                    hestia.getSettingsFile().getSettingsConfig().save(hestia.getSettingsFile().getSettingsFile());
                                } catch (IOException e) {}
                            }
                        }

                        player.sendMessage(ChatColor.GRAY + "Ranks imported..");

                        // Same tick-delay scheme as the nCore branch, ending with the success line
                        // at 50 ticks; the groups are already stored before the first delayed line
                        // appears.
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Priorities imported.."), 5L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Prefixes imported.."), 7L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Suffixes imported.."), 10L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Permissions imported.."), 35L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GRAY + "Inherits imported.."), 45L);
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> player.sendMessage(ChatColor.GREEN + "Imported PermissionsEx!"), 50L);
                    }
                }
            }
        }
    }
}
