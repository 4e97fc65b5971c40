/*
 * Handles the fly command, which flips whether a player is allowed to fly. With no argument it
 * applies to the sender, who must be a player. With a name it needs the ".other" permission and
 * applies to the matching online player, and both target and sender are told the new state.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FlyCMD implements CommandExecutor {
	private Hestia hestia;
	
	public FlyCMD(final Hestia hestia) {
		this.hestia = hestia;
	}
	
	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("fly")) {
        	if (sender.hasPermission("hestia.fly")) {
        		if (args.length > 0) {
        			// Naming any player, including oneself, needs the ".other" permission on top
        			// of "hestia.fly".
        			if (sender.hasPermission("hestia.fly.other")) {
        				Player player = Bukkit.getPlayer(args[0]);
            			if (player != null) {
            				// The toggle reads the current state and writes its negation, so
            				// running the command twice returns to the starting state.
            				player.setAllowFlight(!player.getAllowFlight());
            				// The flag is read after the toggle, so a player who could not fly
            				// before sees "enabled".
            				player.sendMessage(hestia.getMessageUtil().fileM("essentials", "fly").replace("{toggle}", player.getAllowFlight() ? "enabled" : "disabled"));
        					// The sender is told only when it is a different object from the
        					// target, so flying yourself by name yields one message.
        					if (player != sender) sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "fly-other").replace("{player}", player.getName()).replace("{toggle}", player.getAllowFlight() ? "enabled" : "disabled"));
            			} else {
            				sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
            			}
        			} else {
        				sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        			}
        		} else {
        			if (sender instanceof Player) {
        				Player player = (Player) sender;
        				// Same flip as the targeted path; here the template also gets {player}
        				// filled with the sender's own name.
        				player.setAllowFlight(!player.getAllowFlight());
        				sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "fly").replace("{player}", player.getName()).replace("{toggle}", player.getAllowFlight() ? "enabled" : "disabled"));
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
