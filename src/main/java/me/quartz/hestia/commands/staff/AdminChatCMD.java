/*
 * Handles /adminchat: a player with hestia.adminchat has their profile's admin-chat setting
 * toggled and is told whether it is now enabled or disabled. Console senders, players without a
 * loaded profile and players lacking the permission each get the matching error message.
 */
package me.quartz.hestia.commands.staff;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AdminChatCMD implements CommandExecutor {

    private Hestia hestia;

    public AdminChatCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("adminchat")) {
            if (sender.hasPermission("hestia.adminchat")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                    if (profile != null) {
                        profile.toggleAdminChat(true);
                        // The state is read after the toggle, so the message reports the new
                        // setting.
                        sender.sendMessage(hestia.getMessageUtil().fileM("staff", "adminchat")
                                .replace("{player}", sender.getName())
                                .replace("{toggle}", profile.isAdminChat() ? "enabled" : "disabled"));
                    } else {
                        // A player whose profile lookup returns null gets the same message as the
                        // console.
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always returns true, so Bukkit never prints the registered usage text.
        return true;
    }
}
