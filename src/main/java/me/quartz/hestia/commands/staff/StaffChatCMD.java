/*
 * Handles /staffchat for players holding hestia.staffchat: it toggles the staff chat flag on their
 * profile and then reports the new state, reading it back from the profile to show "enabled" or
 * "disabled". Console senders, and players without a loaded profile, get the "only-players" reply.
 */
package me.quartz.hestia.commands.staff;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffChatCMD implements CommandExecutor {
    private Hestia hestia;
    public StaffChatCMD(Hestia hestia) {
        this.hestia=hestia;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("staffchat")) {
            if(sender.hasPermission("hestia.staffchat")) {
                if(sender instanceof Player) {
                    Player player = (Player) sender;
                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                    if(profile!=null) {
                        // The state shown is read back only after the toggle, so the reply always
                        // reflects the flag as it now stands on the profile.
                        profile.toggleStaffChat(true);
                        sender.sendMessage(hestia.getMessageUtil().fileM("staff","staffchat")
                                .replace("{player}",sender.getName())
                                .replace("{toggle}",profile.isStaffChat() ? "enabled" : "disabled"));
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general","only-players"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general","only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general","no-perms"));
            }
        }
        return true;
    }
}
