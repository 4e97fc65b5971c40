/*
 * Sets the sender's fly speed while they are flying, or their walk speed otherwise, from a number
 * between 0 and 10. The number is divided by 10 to fit Bukkit's speed scale, so "/speed 4" sets
 * 0.4. Bad numbers, out-of-range values and missing arguments each get their own message.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpeedCMD implements CommandExecutor {

    private Hestia hestia;

    public SpeedCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check command
        if (command.getName().equalsIgnoreCase("speed")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.speed")) {
                // Check if the sender is a player
                if (sender instanceof Player) {
                    if (args.length > 0) {
                        Player player = (Player) sender;

                        // isParsable takes only what parseDouble reads, so hex forms and type
                        // letters such as "5f" or "5L" get the no-number reply.
                        if (NumberUtils.isParsable(args[0])) {
                            double speed = Double.parseDouble(args[0]);

                            // Both ends are allowed: 0 stops movement and 10 gives the Bukkit
                            // maximum of 1.0; anything outside gets maxspeed.
                            if (speed > 10 || speed < 0) {
                                sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "maxspeed"));
                            } else {
                                // Only the speed for the current mode changes; the other keeps its
                                // old value until the command is run in that mode.
                                if (player.isFlying()) {
                                    // The division is done in double, then narrowed to float for
                                    // the Bukkit setters; 2.5 gives 0.25f.
                                    player.setFlySpeed((float) (speed / 10));

                                    // Concatenating a double shows a decimal point, so "/speed 4"
                                    // reports "4.0".
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "flyspeed").replace("{speed}", speed + ""));
                                } else {
                                    player.setWalkSpeed((float) (speed / 10));

                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "walkspeed").replace("{speed}", speed + ""));
                                }
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-number"));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/speed [Speed]").replace("{usage-c}", "/speed" + ChatColor.WHITE + " [Speed]"));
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
