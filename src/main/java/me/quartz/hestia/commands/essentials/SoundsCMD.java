/*
 * Toggles the sender's sound flag on their profile and reports the new state as enabled or
 * disabled. That flag is what ReplyCMD checks before playing the hit sound to a reply's target.
 * Only players with a loaded profile can use it.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SoundsCMD implements CommandExecutor {

    private Hestia hestia;

    public SoundsCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check command
        if (command.getName().equalsIgnoreCase("sounds")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.sounds")) {
                // Check if the sender is a player
                if (sender instanceof Player) {
                    Player player = (Player) sender;

                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);

                    if (profile != null) {
                        // The toggle runs before isSounds is read, so the reply shows the state
                        // after the change.
                        profile.toggleSounds();

                        sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "sounds").replace("{player}", sender.getName()).replace("{toggle}", profile.isSounds() ? "enabled" : "disabled"));
                    } else {
                        // A player without a loaded profile gets the only-players reply, the same
                        // text a console sender receives.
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
