/*
 * Handles /teleporthere, which pulls a named online player to the sender's position. The checks
 * run in a fixed order: command name, the hestia.teleporthere permission, at least one argument, a
 * player sender, then a target that can be found. The first check that fails decides which message
 * from the plugin's message util is sent.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportHereCMD implements CommandExecutor {

    /**
     * Plugin instance, used only to reach its message util for every reply.
     */
    private Hestia hestia;

    public TeleportHereCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("teleporthere")) {

            if (sender.hasPermission("hestia.teleporthere")) {

                if (args.length > 0) {

                    if (sender instanceof Player) {

                        Player player = (Player) sender;
                        // Only args[0] is read, and further arguments are ignored. A null result
                        // means no online player matched, which the else branch handles.
                        Player target = Bukkit.getPlayer(args[0]);

                        if (target != null) {

                            target.teleport(player);
                            target.sendMessage(hestia.getMessageUtil().fileM("essentials", "teleport")
                                .replace("{player}", player.getName()));

                            // When senders name themselves, only the target message is sent, so
                            // they don't get two messages for one teleport.
                            if (target != player) {
                                player.sendMessage(hestia.getMessageUtil().fileM("essentials", "teleport-here")
                                    .replace("{player}", target.getName()));
                            }

                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found")
                                .replace("{player}", args[0]));
                        }

                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                    }

                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/teleporthere [Player]")
                        .replace("{usage-c}", "/teleporthere" + ChatColor.WHITE + " [Player]"));
                }

            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always true, so Bukkit never falls back to the usage text from the plugin description;
        // usage is sent by hand above.
        return true;
    }
}
