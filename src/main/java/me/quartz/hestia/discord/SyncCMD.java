/*
 * Handles the sync command and guards it with the same ordered checks as desync: the hestia.sync
 * permission, a player sender, the enabled Hestia-Discord plugin, and a loaded profile. Each
 * failed check sends one message and stops.
 */
package me.quartz.hestia.discord;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SyncCMD implements CommandExecutor {

    /**
     * The field is static, so the last constructor call sets the Hestia reference that every
     * instance uses.
     */
    private static Hestia hestia;

    public SyncCMD(Hestia hestia) {
        SyncCMD.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("sync")) {
            if (sender.hasPermission("hestia.sync")) {
                if(sender instanceof Player) {
                    // The addon is looked up by the plugin name "Hestia-Discord". When it is
                    // absent or disabled, the sender gets a fixed red message instead of one from
                    // the message files.
                    if(hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord")) {
                        Player player = (Player) sender;
                        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);

                        if (profile != null) {
                            if (profile.getDiscordid() != null && profile.getDiscordid().equalsIgnoreCase("")) {
                            }
                        } else {
                            // A profile that cannot be loaded reuses the "only-players" message.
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
        // Always returning true keeps Bukkit from printing the usage text, even when the command
        // name does not match.
        return true;
    }
}
