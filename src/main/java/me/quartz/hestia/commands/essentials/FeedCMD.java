/*
 * Handles the feed command, which fills a player's hunger bar. With no argument it feeds the
 * sender, who must be a player. With a name, it also needs the ".other" permission and feeds the
 * online player that name resolves to. A replacement message goes back for a missing permission,
 * an unknown player or a console sender.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FeedCMD implements CommandExecutor {
	private Hestia hestia;
	
	public FeedCMD(final Hestia hestia) {
		this.hestia = hestia;
	}
	
	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("feed")) {
        	if (sender.hasPermission("hestia.feed")) {
        		// Any argument counts as a target, so a player who names themselves still needs
        		// "hestia.feed.other".
        		if (args.length > 0) {
        			if (sender.hasPermission("hestia.feed.other")) {
        				Player player = Bukkit.getPlayer(args[0]);
            			if (player != null) {
            				// 20 is the full hunger bar, so the food level is set to it rather
            				// than raised by an amount.
            				player.setFoodLevel(20);
            				player.sendMessage(hestia.getMessageUtil().fileM("essentials", "feed"));
        					// The reference comparison means a player who feeds themselves by name
        					// gets only the "feed" message and not the "feed-other" confirmation
        					// too.
        					if (player != sender) sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "feed-other").replace("{player}", player.getName()));
            			} else {
            				sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
            			}
        			} else {
        				sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        			}
        		} else {
        			if (sender instanceof Player) {
        				Player player = (Player) sender;
        				player.setFoodLevel(20);
        				// Only this self-feed path fills {player} in the "feed" template; the
        				// targeted path sends it without that replacement.
        				sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "feed").replace("{player}", player.getName()));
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
