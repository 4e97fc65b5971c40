/*
 * Handles the broadcast command, which fills the essentials "broadcast" template with the joined
 * arguments and sends it to every player on this server. Unlike alert, it has no sync-storage
 * routing.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BroadcastCMD implements CommandExecutor {
	private Hestia hestia;
	
	public BroadcastCMD(final Hestia hestia) {
		this.hestia = hestia;
	}
	
	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("broadcast")) {
        	if (sender.hasPermission("hestia.broadcast")) {
        		if (args.length > 0) {
        			StringBuilder sb = new StringBuilder();
        			for (String s : args) sb.append(s).append(" ");
        			// Only the argument text has its '&' codes translated here. For example, args
        			// "Server" and "&arestart" become "Server §arestart " inside {message}.
        			Bukkit.broadcastMessage(hestia.getMessageUtil().fileM("essentials", "broadcast").replace("{message}", ChatColor.translateAlternateColorCodes('&', sb.toString())));
        		} else {
        			// The usage template gets two forms: {usage} is plain text, and {usage-c} puts
        			// white before the argument part so the template can colour the command name.
        			sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/" + command.getName().toLowerCase() + " [Message]").replace("{usage-c}", "/" + command.getName().toLowerCase() + "" + ChatColor.WHITE + " [Message]"));
        		}
        	} else {
        		sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        	}
        }
        return true;
	}
}
