/*
 * Handles /gamemode [GameMode] <Player>. The first argument names the mode and the optional second
 * names a target. The mode text is turned into a GameMode by the plugin util, which then applies
 * it: setGamemode for a named target and setGamemodePersonal for the sender. With no arguments the
 * sender gets the usage text.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GamemodeCMD implements CommandExecutor {
	private Hestia hestia;

	public GamemodeCMD(final Hestia hestia) {
		this.hestia = hestia;
	}

	@Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (command.getName().equalsIgnoreCase("gamemode")) {
        	// Any one of these eight nodes admits the sender. This method does not itself check
        	// that the held node matches the requested mode or target.
        	if (sender.hasPermission("hestia.gamemode") || sender.hasPermission("hestia.gamemode.other") || sender.hasPermission("hestia.gamemode.creative") || sender.hasPermission("hestia.gamemode.survival") || sender.hasPermission("hestia.gamemode.adventure") || sender.hasPermission("hestia.gamemode.creative.other") || sender.hasPermission("hestia.gamemode.survival.other") || sender.hasPermission("hestia.gamemode.adventure.other")) {
        		if (args.length > 0) {
        			// The mode comes first, so "/gamemode creative Steve" looks up args[1] =
        			// "Steve" and passes "creative" on for conversion.
        			if (args.length > 1) {
        				final Player player = Bukkit.getPlayer(args[1]);
            			if (player != null) {
            				// The mode text is converted with the target player passed in, and the
            				// result goes straight to the util without a null check here.
            				final GameMode gameMode = hestia.getUtil().getGameMode(player, args[0]);
            				hestia.getUtil().setGamemode(sender, player, gameMode, hestia);
            			} else {
            				sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[1]));
            			}
        			} else {
        				// With only a mode given, the sender is the target, which rules out the
        				// console.
        				if (sender instanceof Player) {
        					final Player player = (Player) sender;
    						final GameMode gameMode = hestia.getUtil().getGameMode(player, args[0]);
    						hestia.getUtil().setGamemodePersonal(sender, player, gameMode, hestia);
            			} else {
            				sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
            			}
        			}
        		} else {
        			sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/gamemode [GameMode] <Player>").replace("{usage-c}", "/gamemode" + ChatColor.WHITE + " [GameMode] <Player>"));
        		}
        	} else {
        		sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        	}
        }
        return true;
	}
}
