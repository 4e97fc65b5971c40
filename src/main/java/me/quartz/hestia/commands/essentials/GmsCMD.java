/*
 * Shortcut command that sets survival mode, either on a named online player through the util's
 * setGamemode or on the sender through setGamemodePersonal. A console sender with no argument is
 * told only players can use it.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GmsCMD implements CommandExecutor {
	private Hestia hestia;

	public GmsCMD(final Hestia hestia) {
		this.hestia = hestia;
	}

	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("gms")) {
        	// Holding the general gamemode node, its ".other" node, or either survival node is
        	// enough to pass this gate.
        	if (sender.hasPermission("hestia.gamemode") || sender.hasPermission("hestia.gamemode.other") || sender.hasPermission("hestia.gamemode.survival") || sender.hasPermission("hestia.gamemode.survival.other")) {
        		if (args.length > 0) {
        			final Player player = Bukkit.getPlayer(args[0]);
            		// When no online player matches the name, this branch sends no reply.
            		if (player != null) {
            			hestia.getUtil().setGamemode(sender, player, GameMode.SURVIVAL, hestia);
            		}
        		} else {
        			if (sender instanceof Player) {
        				final Player player = (Player) sender;
            			hestia.getUtil().setGamemodePersonal(sender, player, GameMode.SURVIVAL, hestia);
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
