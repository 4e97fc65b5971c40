/*
 * Handles /checkdisguise by finding an active disguise through a player's real or disguised name,
 * loading that player's profile, and sending a configured list of lines. The lines show two sample
 * chat messages: one styled with the real rank and real name, and one with the disguised rank and
 * disguised name. The lookup goes through Disguise.getRealName, so only records in DisguiseCMD's
 * shared list are found.
 */
package me.quartz.hestia.commands.core.disguise;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CheckDisguiseCMD implements CommandExecutor {

	private Hestia hestia;

	public CheckDisguiseCMD(Hestia hestia) {
		this.hestia = hestia;
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		if (command.getName().equalsIgnoreCase("checkdisguise")) {

			if (sender.hasPermission("hestia.checkdisguise")) {

				if (args.length > 0) {

					// The argument may be either the real or the disguised name, because
					// getRealName matches both. Any extra arguments are ignored.
					Disguise disguise = Disguise.getRealName(args[0]);
					
					if (disguise != null) {
						
						Profile profile = Profile.getProfile(disguise.getUuid(), hestia);
						
						if(profile != null) {
							
							// getRank(false) supplies the styling for the real-name sample and
							// getRank(true) the styling for the disguised one.
							Rank realRank = profile.getRank(false);
							
							// Colour codes are translated before {prefix} and {suffix} are filled
							// in, so '&' codes inside those rank strings stay raw here. They are
							// translated afterwards, when this string is put into {normal} and the
							// whole line is translated again.
							String normal = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format").replace("{player}", realRank.getColor() + (realRank.isItalic() ? ChatColor.ITALIC + "" : "") + (realRank.isBold() ? ChatColor.BOLD + "" : "") + disguise.getRealname())).replace("{prefix}", realRank.getPrefix()).replace("{suffix}", realRank.getSuffix()).replace("{tag}", "").replace("{message}", "I'm using my own skin.");
							
							Rank fakeRank = profile.getRank(true);
							
							String fake = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format").replace("{player}", fakeRank.getColor() + (fakeRank.isItalic() ? ChatColor.ITALIC + "" : "") + (fakeRank.isBold() ? ChatColor.BOLD + "" : "") + disguise.getFakename())).replace("{prefix}", fakeRank.getPrefix()).replace("{suffix}", fakeRank.getSuffix()).replace("{tag}", "").replace("{message}", "I'm using " + disguise.getFakeskin() + "'s skin.");
							
							// Each configured line gets all eight placeholders replaced, then a
							// colour translation, and is sent on its own.
							for (String s : hestia.getMessageUtil().fileMList("disguise", "check-disguise")) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', s.replace("{normal}", normal).replace("{disguise}", fake).replace("{name}", disguise.getRealname()).replace("{dname}", disguise.getFakename()).replace("{skin}", disguise.getRealskin()).replace("{dskin}", disguise.getFakeskin()).replace("{rank}", disguise.getRealrank()).replace("{drank}", disguise.getFakerank())));
							}
							
						}
						else {
							// A disguise was found but no profile exists for its UUID, so the
							// reply treats the typed name as an unknown player.
							sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
						}
						
					}else {
						sender.sendMessage(hestia.getMessageUtil().fileM("disguise", "not-disguised-other"));
					}

				} else {

					sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/" + command.getName() + " [Player]").replace("{usage-c}", "/" + command.getName().toLowerCase() + ChatColor.WHITE + " [Player]"));
					
				}

			} else {
				sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
			}

		}

		// Returning true on every path stops Bukkit from printing the command's usage text, even
		// for other command names.
		return true;
	}

}
