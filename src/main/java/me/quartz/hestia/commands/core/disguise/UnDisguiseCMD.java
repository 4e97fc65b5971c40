/*
 * Handles /undisguise. With no argument it reverts the sending player, and with a name it reverts
 * the online player whose real or disguised name matches. A revert calls DisguiseCMD.changePlayer
 * with the stored real name, skin and rank, then removes the record from the shared list.
 */
package me.quartz.hestia.commands.core.disguise;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnDisguiseCMD implements CommandExecutor {

	private Hestia hestia;

	public UnDisguiseCMD(Hestia hestia) {
		this.hestia = hestia;
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		if (command.getName().equalsIgnoreCase("undisguise")) {

			if (sender.hasPermission("hestia.undisguise")) {

				if (args.length == 0) {

					if (sender instanceof Player) {

						Player player = (Player) sender;
						
						// The lookup uses the sender's current name, which may match the record
						// through its fake name.
						Disguise disguise = Disguise.getRealName(player.getName());
						
						if (disguise != null) {
							// changePlayer builds a Disguise whose real name is the player's
							// current name. When that name matches this record, the constructor
							// updates it instead of adding one, so the removal on the next line
							// leaves no entry for the player.
							DisguiseCMD.changePlayer(disguise.getRealname(), disguise.getRealskin(), disguise.getRealrank(), player, false, hestia);
							DisguiseCMD.getDisguises().remove(disguise);
							sender.sendMessage(hestia.getMessageUtil().fileM("disguise", "undisguised"));
						} else {
							sender.sendMessage(hestia.getMessageUtil().fileM("disguise", "not-disguised"));
						}

					} else {
						// A console sender without an argument is answered as if its own name were
						// an unknown player.
						sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", sender.getName()));
					}

				} else {

					Disguise disguise = Disguise.getRealName(args[0]);

					if (disguise != null) {

						Player player = Bukkit.getPlayer(disguise.getUuid());
						// When the matched player is offline, nothing is sent and the record stays
						// in the list.
						if(player != null) {
							DisguiseCMD.changePlayer(disguise.getRealname(), disguise.getRealskin(), disguise.getRealrank(), player, false, hestia);
							DisguiseCMD.getDisguises().remove(disguise);
							sender.sendMessage(hestia.getMessageUtil().fileM("disguise", "undisguised-other").replace("{player}", player.getName()));
						}
					} else {
						sender.sendMessage(hestia.getMessageUtil().fileM("disguise", "not-disguised-other"));
					}

				}

			} else {
				sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
			}

		}

		return true;
	}

}
