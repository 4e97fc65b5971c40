/*
 * Handles the /player command, which adds or removes single permission nodes on a player's stored
 * profile. The player is looked up by name through Profile, the node is changed on the profile,
 * and, when the player is online, it is also pushed straight to them through the plugin's
 * permission util; for an offline player only the stored profile changes. Every reply text comes
 * from the message util, and an unknown or missing subcommand falls back to the help list.
 */
package me.quartz.hestia.commands.ranks;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlayerCMD implements CommandExecutor {

    private Hestia hestia;
    public PlayerCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage line and every error is
     * reported through configured messages instead. The checks run in a fixed order: command name,
     * then the hestia.player permission, then the subcommand word, which is matched without regard
     * to case.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("player")) {
            if (sender.hasPermission("hestia.player")) {
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("addperm")) {
                        // Needs the subcommand, a name and a node, as in /player addperm Steve
                        // some.node; any words after the node are ignored.
                        if (args.length > 2) {
                            Profile profile = Profile.getProfile(args[1], hestia);
                            if (profile != null) {
                                // A node already on the profile is refused with
                                // already-added-player, and that reply echoes the name as typed
                                // rather than the profile's stored name.
                                if (!profile.getPermissions().contains(args[2])) {
                                    // The confirmation goes out before the profile is changed.
                                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "add-perm-player")
                                            .replace("{player}", profile.getName()).replace("{permission}", args[2]));
                                    profile.addPermissions(args[2]);
                                    // Bukkit.getPlayer by UUID returns null for a player who is
                                    // not online, so the live grant is skipped and only the stored
                                    // profile holds the new node.
                                    Player player = Bukkit.getPlayer(profile.getUuid());
                                    if (player != null) {
                                        hestia.getPermissionUtil().addPermToPlayer(player, args[2]);
                                    }
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "already-added-player")
                                            .replace("{player}", args[1]).replace("{permission}", args[2]));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found")
                                        .replace("{player}", args[1]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                                    .replace("{usage}", "/player addperm [Player] [Permission]")
                                    .replace("{usage-c}", "/player addperm" + ChatColor.WHITE + " [Player] [Permission]"));
                        }
                    } else if (args[0].equalsIgnoreCase("delperm")) {
                        if (args.length > 2) {
                            Profile profile = Profile.getProfile(args[1], hestia);
                            if (profile != null) {
                                // Mirror of addperm: removal happens only when the node is on the
                                // profile; otherwise not-added-player is sent and nothing changes.
                                if (profile.getPermissions().contains(args[2])) {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "del-perm-player")
                                            .replace("{player}", profile.getName()).replace("{permission}", args[2]));
                                    profile.removePermissions(args[2]);
                                    // As with adding, only an online player has the node withdrawn
                                    // live.
                                    Player player = Bukkit.getPlayer(profile.getUuid());
                                    if (player != null) {
                                        hestia.getPermissionUtil().delPermFromPlayer(player, args[2]);
                                    }
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "not-added-player")
                                            .replace("{player}", args[1]).replace("{permission}", args[2]));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found")
                                        .replace("{player}", args[1]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                                    .replace("{usage}", "/player delperm [Player] [Permission]")
                                    .replace("{usage-c}", "/player delperm" + ChatColor.WHITE + " [Player] [Permission]"));
                        }
                    } else {
                        // Any subcommand other than addperm or delperm shows the help lines with &
                        // colour codes translated, as does giving no arguments at all below.
                        for (String s : hestia.getMessageUtil().fileMList("rank", "help-player")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                        }
                    }
                } else {
                    for (String s : hestia.getMessageUtil().fileMList("rank", "help-player")) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                    }
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }
}
