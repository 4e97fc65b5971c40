/*
 * Makes a named online player run a command or send a chat line, made from the arguments after the
 * player name. Text starting with a slash is run as a command with the first slash removed;
 * anything else is sent as chat from that player. The sender gets a confirmation echoing what was
 * run.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SudoCMD implements CommandExecutor {

    private Hestia hestia;

    public SudoCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checking commands
        if (command.getName().equalsIgnoreCase("sudo")) {
            if (sender.hasPermission("hestia.sudo")) {
                // At least a player and one word are needed; a lone player name gets the usage
                // message.
                if (args.length > 1) {
                    // Bukkit.getPlayer searches only online players and can match a partial name,
                    // so the affected player may differ from what was typed.
                    Player player = Bukkit.getPlayer(args[0]);

                    if (player != null) {
                        StringBuilder commandS = new StringBuilder();

                        // Words from index 1 onward are joined, each followed by a space, so
                        // execute always ends with one trailing space.
                        for (int i = 1; i < args.length; i++) {
                            commandS.append(args[i]).append(" ");
                        }

                        String execute = commandS.toString();

                        if (execute.startsWith("/")) {
                            // replaceFirst removes only the first slash: "/sudo Steve /spawn now"
                            // runs "spawn now " as Steve.
                            player.performCommand(execute.replaceFirst("/", ""));
                        } else {
                            player.chat(execute);
                        }

                        // The substring drops the trailing space added by the join, so the
                        // confirmation shows "/spawn now"; execute always has at least one
                        // character here, so the end index is never negative.
                        sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "sudo").replace("{player}", player.getName()).replace("{execute}", execute.substring(0, execute.length() - 1)));
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/sudo [Player] [Execute]").replace("{usage-c}", "/sudo" + ChatColor.WHITE + " [Player] [Execute]"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }
}
