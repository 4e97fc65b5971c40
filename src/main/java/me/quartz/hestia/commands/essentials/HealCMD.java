/*
 * Handles the heal command, which sets a player's health and food to 20 and removes their active
 * potion effects. With no argument it heals the sender, who must be a player. With a name it needs
 * the ".other" permission and heals the matching online player. Unlike feed and fly, the targeted
 * path sends no confirmation to the sender.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

public class HealCMD implements CommandExecutor {
	private Hestia hestia;
	
	public HealCMD(final Hestia hestia) {
		this.hestia = hestia;
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("heal")) {
        	if (sender.hasPermission("hestia.heal")) {
        		if (args.length > 0) {
        			// Naming any player, including oneself, needs "hestia.heal.other" as well as
        			// "hestia.heal".
        			if (sender.hasPermission("hestia.heal.other")) {
        				Player player = Bukkit.getPlayer(args[0]);
            			if (player != null) {
            				// 20.0 health is ten full hearts, and food is set to the full bar of
            				// 20.
            				player.setHealth(20.0);
            				player.setFoodLevel(20);
            				player.getActivePotionEffects().clear();
            				player.sendMessage(hestia.getMessageUtil().fileM("essentials", "heal"));
            				// Each effect is removed by its type, one call per effect found on the
            				// player; here the "heal" message has already gone out before this
            				// loop runs.
            				for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
            			} else {
            				sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
            			}
        			} else {
        				sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        			}
        		} else {
        			if (sender instanceof Player) {
        				Player player = (Player) sender;
        				player.setHealth(20.0);
        				player.setFoodLevel(20);
        				// On the self path the effects are removed before the message, and the
        				// "heal" template gets {player} filled with the sender's name.
        				for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
        				sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "heal").replace("{player}", player.getName()));
        			} else {
        				sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
        			}
        		}
        	} else {
        		sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        	}
        }
        return true;
	}
}
