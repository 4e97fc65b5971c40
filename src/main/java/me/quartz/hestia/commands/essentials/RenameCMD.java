/*
 * Sets the display name of the item in the sender's hand to the command's arguments joined with
 * spaces, with & color codes translated. Only players can use it; an empty hand or air, and a call
 * with no arguments, each get their own reply.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class RenameCMD implements CommandExecutor {

    private Hestia hestia;

    public RenameCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check commands
        if (command.getName().equalsIgnoreCase("rename")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.rename")) {
                // Check if the sender is a player
                if (sender instanceof Player) {
                    Player player = (Player) sender;

                    if (args.length > 0) {
                        ItemStack itemStack = player.getInventory().getItemInHand();

                        // Air is checked alongside null because an empty hand may come back as an
                        // air stack, which cannot carry a display name.
                        if (itemStack != null && itemStack.getType() != Material.AIR) {
                            StringBuilder line = new StringBuilder();

                            // Each argument is followed by a space, so the name keeps a trailing
                            // space: "/rename &6Old Sword" sets "§6Old Sword ".
                            for (String arg : args) {
                                line.append(arg).append(" ");
                            }

                            // Bukkit's getItemMeta returns a copy, so the new name takes effect
                            // only after setItemMeta below writes it back.
                            ItemMeta itemMeta = itemStack.getItemMeta();

                            itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', line.toString()));

                            // The stack in hand is fetched again and the edited meta is applied to
                            // it.
                            player.getInventory().getItemInHand().setItemMeta(itemMeta);

                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "renamed"));
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "no-item"));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rename [Name]").replace("{usage-c}", "/rename" + ChatColor.WHITE + " [Name]"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }
}
