/*
 * Reports a player's connection latency, read by reflection: getHandle is invoked on the player's
 * runtime class, and an int field named ping is read from the object it returns. Without arguments
 * the sender gets their own ping and must be a player. With an argument, the hestia.ping.other
 * permission is also needed, and the named online player's ping is reported. Any reflective
 * failure caught here replies with a plain red "Error.".
 */
package me.quartz.hestia.commands.essentials;

import java.lang.reflect.InvocationTargetException;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PingCMD implements CommandExecutor {

    private Hestia hestia;

    public PingCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check commands
        if (command.getName().equalsIgnoreCase("ping")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.ping")) {
                // Arguments after the first are ignored; a console sender can use the argument
                // form, since only the no-argument form needs a player.
                if (args.length > 0) {
                    // Check permissions of the command
                    if (sender.hasPermission("hestia.ping.other")) {
                        // Bukkit.getPlayer looks only at online players and returns null when none
                        // matches.
                        Player player = Bukkit.getPlayer(args[0]);

                        if (player != null) {
                            try {
                                // getHandle is looked up by name on the player's runtime class; if
                                // that class has no such public method, NoSuchMethodException
                                // leads to the error reply.
                                Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);

                                // Field.get returns a boxed value, which the cast unboxes to int;
                                // the field must be public, because getField finds only public
                                // fields.
                                int ping = (int) entityPlayer.getClass().getField("ping").get(entityPlayer);

                                sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "ping-other").replace("{ping}", ping + "").replace("{player}", player.getName()));
                            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | NoSuchFieldException e) {
                                // Any of the six reflective exceptions produces the same generic
                                // message, so the cause is not reported.
                                sender.sendMessage(ChatColor.RED + "Error.");
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
                    }
                } else {
                    // Check if the sender is a player
                    if (sender instanceof Player) {
                        Player player = (Player) sender;

                        try {
                            Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);

                            int ping = (int) entityPlayer.getClass().getField("ping").get(entityPlayer);

                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "ping").replace("{ping}", ping + ""));
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | NoSuchFieldException e) {
                            sender.sendMessage(ChatColor.RED + "Error.");
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                    }
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }
}
