/*
 * Handles /togglepm, which flips the sending player's private message flag on their profile and
 * tells them whether it is now enabled or disabled. It needs hestia.togglepm and a player sender
 * whose profile is found by UUID. When any check fails, a general message is sent and the flag is
 * left alone.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TogglePMCMD implements CommandExecutor {

    private Hestia hestia;

    public TogglePMCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("togglepm")) {

            if (sender.hasPermission("hestia.togglepm")) {

                if (sender instanceof Player) {

                    Player player = (Player) sender;
                    // A null profile skips the toggle, and the reply is then the same only-players
                    // message that a non-player sender gets.
                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);

                    if (profile != null) {

                        profile.togglePm();
                        // The flag is read back after togglePm, so the message reports the new
                        // state rather than the old one.
                        sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "pms")
                                .replace("{player}", sender.getName())
                                .replace("{toggle}", (profile.isPm() ? "enabled" : "disabled")));
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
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
