/*
 * Handles /teleportpos, which moves the sending player to typed x, y, z coordinates in the world
 * they are standing in. The gates run in order: command name, the hestia.teleportpos permission,
 * at least three arguments, a player sender, then all three arguments parsable as numbers.
 * Arguments past the third are ignored. x and z are snapped to block centres before the teleport.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportPosCMD implements CommandExecutor {

    private Hestia hestia;

    public TeleportPosCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("teleportpos")) {

            if (sender.hasPermission("hestia.teleportpos")) {

                if (args.length > 2) {

                    if (sender instanceof Player) {

                        Player player = (Player) sender;

                        // NumberUtils.isParsable accepts decimals and a leading minus, so the
                        // Double.parseDouble calls below only get input it judged parsable.
                        if (NumberUtils.isParsable(args[0]) && NumberUtils.isParsable(args[1]) && NumberUtils.isParsable(args[2])) {

                            // x and z drop any fraction and move half a block away from zero: 10
                            // and 10.7 become 10.5, -10 becomes -10.5, and 0 becomes -0.5 because
                            // the test is > 0. y is used exactly as typed.
                            Location location = new Location(player.getWorld(), (int) Double.parseDouble(args[0]) > 0 ? (int) Double.parseDouble(args[0]) + 0.5 : (int) Double.parseDouble(args[0]) - 0.5,
                                Double.parseDouble(args[1]), (int) Double.parseDouble(args[2]) > 0 ? (int) Double.parseDouble(args[2]) + 0.5 : (int) Double.parseDouble(args[2]) - 0.5);

                            // The four-argument Location leaves yaw and pitch at 0, so the player
                            // also faces a fixed direction after arriving.
                            player.teleport(location);
                            // The reply echoes the raw arguments, not the snapped coordinates, so
                            // typing 10 for x reports 10 while the player lands at 10.5.
                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "teleport-pos")
                                .replace("{location}", args[0] + ", " + args[1] + ", " + args[2]));

                        } else {

                            // Only args[0] fills the {player} placeholder, whichever argument
                            // failed to parse.
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-number")
                                .replace("{player}", args[0]));
                        }

                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                    }

                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/teleportpos [x] [y] [z]")
                        .replace("{usage-c}", "/teleportpos" + ChatColor.WHITE + " [x] [y] [z]"));
                }

            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
