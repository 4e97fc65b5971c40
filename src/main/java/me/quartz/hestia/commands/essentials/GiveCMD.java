/*
 * Handles /give [Player] [Material] <Amount>, which adds an item stack to an online player's
 * inventory. The material name is matched after upper-casing, and an optional third argument sets
 * the amount. The sender gets a confirmation, or a message for an unknown player, an unknown
 * material or missing arguments.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GiveCMD implements CommandExecutor {
	private Hestia hestia;
	
	public GiveCMD(final Hestia hestia) {
		this.hestia = hestia;
	}
	
	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("give")) {
        	if (sender.hasPermission("hestia.give")) {
        		// Player and material are both required, so fewer than two arguments shows usage.
        		if (args.length > 1) {
        			final Player player = Bukkit.getPlayer(args[0]);
        			if (player != null) {
        				// Upper-casing lets "diamond_sword" match DIAMOND_SWORD. Checking
        				// getMaterial for null first keeps valueOf from throwing
        				// IllegalArgumentException on an unknown name.
        				if (Material.getMaterial(args[1].toUpperCase()) != null) {
        					final Material material = Material.valueOf(args[1].toUpperCase());
        					// The amount defaults to 1 and stays 1 when the third argument is not
        					// a whole number within int range.
        					int amount = 1;
        					if (args.length > 2) {
        						// isNumber also accepts decimals such as "2.5". toInt then fails
        						// to parse them and returns the fallback, so "2.5" gives an amount
        						// of 1.
        						if (NumberUtils.isNumber(args[2])) {
        							amount = NumberUtils.toInt(args[2], 1);
        						}
        					}
        					player.getInventory().addItem(new ItemStack(material, amount));
        					// The message shows the enum constant name, such as DIAMOND_SWORD, not
        					// the text the sender typed.
        					sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "give").replace("{material}", material.name()).replace("{amount}", amount + "").replace("{player}", player.getName()));
        				} else {
        					sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "material-not-found").replace("{material}", args[1]));
        				}
        			} else {
        				sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
        			}
        		} else {
        			sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/give [Player] [Material] <Amount>").replace("{usage-c}", "/give" + ChatColor.WHITE + " [Player] [Material] <Amount>"));
        		}
        	} else {
        		sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        	}
        }
        return true;
	}
}
