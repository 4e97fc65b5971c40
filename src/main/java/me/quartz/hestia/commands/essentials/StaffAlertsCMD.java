/*
 * Toggles the sender's staff-alert flag on their profile and reports the new state as enabled or
 * disabled. Only players with a loaded profile can use it; what the flag controls lies with
 * whatever code reads isAlerts.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffAlertsCMD implements CommandExecutor {

    private Hestia hestia;

    public StaffAlertsCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check command
        if (command.getName().equalsIgnoreCase("staffalerts")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.staffalerts")) {
                // Check if the sender is a player
                if (sender instanceof Player) {
                    Player player = (Player) sender;

                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);

                    if (profile != null) {
                        // The toggle runs before isAlerts is read, so the reply shows the state
                        // after the change.
                        profile.toggleAlerts();

                        sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "staffalert").replace("{player}", sender.getName()).replace("{toggle}", profile.isAlerts() ? "enabled" : "disabled"));
                    } else {
                        // A missing profile gets the only-players reply, the same text a console
                        // sender receives.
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
