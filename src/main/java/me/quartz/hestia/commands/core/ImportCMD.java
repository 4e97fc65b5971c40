/*
 * Opens a one-row chest for players with hestia.import, offering two import sources as books. A
 * sender who is not a player gets the only-players message, and a player without the permission
 * gets no-perms.
 */
package me.quartz.hestia.commands.core;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * "/import" opens the "Import Data" menu whose clicks ImportListener handles.
 */
public class ImportCMD implements CommandExecutor {

    private Hestia hestia;

    public ImportCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("import")) {
            if (sender instanceof Player) {
                if (sender.hasPermission("hestia.import")) {
                    // Nine slots form a single row; the two books sit at slots 3 and 5, on either
                    // side of the middle slot 4.
                    Inventory inventory = Bukkit.createInventory(null, 9, "Import Data");
                    inventory.setItem(3, hestia.getUtil().itemStack(Material.BOOK, 1, 0, ChatColor.DARK_GREEN + "nCore"));
                    inventory.setItem(5, hestia.getUtil().itemStack(Material.BOOK, 1, 0, ChatColor.DARK_GREEN + "PermissionsEx"));
                    ((Player) sender).openInventory(inventory);
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
            }
        }
        // Returns true on every path, so Bukkit never adds the usage text from plugin.yml.
        return true;
    }

}
