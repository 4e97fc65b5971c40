/*
 * Handles /toggleglobalchat, which flips the sending player's global chat flag on their profile
 * and reports the new state. The sender needs hestia.toggleglobalchat and must be a player whose
 * profile is found by UUID. When any check fails, a general message is sent and the flag is left
 * unchanged.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ToggleGlobalChatCMD implements CommandExecutor {

    private Hestia hestia;

    public ToggleGlobalChatCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("toggleglobalchat")) {

            if (sender.hasPermission("hestia.toggleglobalchat")) {

                if (sender instanceof Player) {

                    Player player = (Player) sender;
                    // Looked up by UUID through Profile with the plugin instance; a null result
                    // ends the command without toggling.
                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);

                    if (profile != null) {

                        profile.toggleGlobalchat();
                        // isGlobalchat is read after the toggle, so {toggle} shows the state now
                        // in force, e.g. enabled if chat was off before.
                        sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "toggleglobalchat")
                                .replace("{player}", sender.getName())
                                .replace("{toggle}", (profile.isGlobalchat() ? "enabled" : "disabled")));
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
