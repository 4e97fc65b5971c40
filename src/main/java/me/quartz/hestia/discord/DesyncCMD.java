/*
 * Handles the desync command, which removes the Discord link stored on the sender's profile.
 * Several checks run in order: the hestia.desync permission, a player sender, the enabled
 * Hestia-Discord plugin, and a loaded profile. Each failed check sends its own message and stops.
 * The method always returns true, so Bukkit never shows the command's usage text.
 */
package me.quartz.hestia.discord;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DesyncCMD implements CommandExecutor {

    /**
     * The field is static, so each new instance replaces the Hestia reference that all instances
     * share.
     */
    private static Hestia hestia;

    public DesyncCMD(Hestia hestia) {
        DesyncCMD.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("desync")) {
            if (sender.hasPermission("hestia.desync")) {
                if(sender instanceof Player) {
                    if(hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord")) {
                        Player player = (Player) sender;
                        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);

                        if (profile != null) {
                            // A null id and an empty id both count as not linked.
                            if(profile.getDiscordid() == null || profile.getDiscordid().equalsIgnoreCase("")) {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "not-linked"));
                            } else {
                                if (hestia.getConfig().getBoolean("discord.sync.enabled")) {
                                }

                                // Setting the id to null means a later desync sees the profile as
                                // not linked.
                                profile.setDiscordid(null);
                                sender.sendMessage(hestia.getMessageUtil().fileM("discord", "unsync"));
                            }
                        } else {
                            // A profile that cannot be loaded gets the same "only-players" message
                            // as a non-player sender.
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                        }
                    } else {
                        sender.sendMessage(ChatColor.RED + "The discord addon of 'Hestia' is not imported!");
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
