/*
 * Teleports players to one another under hestia.teleport. With one argument, the sender, who must
 * be a player, is moved to the named player. With two or more, hestia.teleporthere is also
 * required, and the first named player is moved to the second; any arguments after that are
 * ignored. The moved player is always told, and the sender is told separately when they are not
 * the one moved.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportCMD implements CommandExecutor {

    private Hestia hestia;

    public TeleportCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check command
        if (command.getName().equalsIgnoreCase("teleport")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.teleport")) {
                // Both start as null and are assigned only inside the branch that uses them.
                Player target = null;
                Player teleporter = null;

                if (args.length == 1) {
                    if (sender instanceof Player) {
                        teleporter = (Player) sender;
                        target = Bukkit.getPlayer(args[0]);

                        if (target != null) {
                            // teleport(Entity) moves the sender to the target's current location,
                            // including the target's world.
                            teleporter.teleport(target);
                            teleporter.sendMessage(hestia.getMessageUtil().fileM("essentials", "teleport").replace("{player}", target.getName()));
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                    }
                } else if (args.length > 1) {
                    // The two-name form works from the console too, since only this permission is
                    // checked and not the sender type.
                    if (sender.hasPermission("hestia.teleporthere")) {
                        teleporter = Bukkit.getPlayer(args[0]);
                        target = Bukkit.getPlayer(args[1]);

                        // The first name is checked before the second, so if both are missing,
                        // only the first is reported.
                        if (teleporter != null) {
                            if (target != null) {
                                teleporter.teleport(target);
                                teleporter.sendMessage(hestia.getMessageUtil().fileM("essentials", "teleport").replace("{player}", target.getName()));

                                // This is a reference comparison; a player who names themselves
                                // first gets only the teleport message, not both.
                                if (teleporter != sender) {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "teleport-other").replace("{player}", teleporter.getName()).replace("{target}", target.getName()));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[1]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/teleport [Player] <Player>").replace("{usage-c}", "/teleport" + ChatColor.WHITE + " [Player] <Player>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }
}
