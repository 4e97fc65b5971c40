/*
 * Handles the alert command. It joins the arguments into one colour-translated message and fills
 * the essentials "alert" template. It then routes the message by the "sync-storage" setting: with
 * Redis it is published on the "alert" channel and not broadcast here, and with BungeeCord it is
 * broadcast to this server's players. Senders without permission or without arguments get a reply
 * instead.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AlertCMD implements CommandExecutor {
	private Hestia hestia;
	
	public AlertCMD(final Hestia hestia) {
		this.hestia = hestia;
	}
	
	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("alert")) {
        	if (sender.hasPermission("hestia.alert")) {
        		if (args.length > 0) {
        			StringBuilder sb = new StringBuilder();
        			// Each argument is followed by a space, so "Hi" and "&cthere" become "Hi
        			// &cthere " before '&' codes turn into colours; the trailing space is kept.
        			for (String s : args) sb.append(s).append(" ");
        			String bc = hestia.getMessageUtil().fileM("essentials", "alert").replace("{message}", ChatColor.translateAlternateColorCodes('&', sb.toString()));
        			// Both branches compare the setting ignoring case, so "redis" also matches; a
        			// value matching neither branch sends nothing at all.
        			if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
        				hestia.getRedisManager().getRedisPublish().pub("alert", bc);
        			} else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
        				if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {}
        				Bukkit.broadcastMessage(bc);
        			}
        		} else {
        			sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/" + command.getName().toLowerCase() + " [Message]").replace("{usage-c}", "/" + command.getName().toLowerCase() + "" + ChatColor.WHITE + " [Message]"));
        		}
        	} else {
        		sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        	}
        }
        // Returning true on every path stops Bukkit from printing the plugin.yml usage text, so
        // all feedback comes from the message templates.
        return true;
	}
}
