/*
 * Runs /rank addbungeeperm, adding one node to a rank's bungee permission list. The executor
 * receives the full /rank arguments, so args[1] is the rank and args[2] the node; extra words are
 * ignored. A node already present gets the already-added message, a missing rank gets
 * doesnt-exist, and the sender needs hestia.rank.addbungeeperm.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class AddBungeePermCMD implements IRankCMD {

    private Hestia hestia;

    public AddBungeePermCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (sender.hasPermission("hestia.rank.addbungeeperm")) {
            if (args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);

                if (rank != null) {
                    if (!rank.getBpermissions().contains(args[2])) {
                        // The confirmation is sent before the list changes.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "add-perm")
                                .replace("{rank}", rank.getName()).replace("{permission}", args[2]));
                        // The list is read, extended and passed back through setBpermissions, so
                        // the change goes through the rank's setter. Unlike addperm, nothing is
                        // pushed to online players here.
                        List<String> permissions = rank.getBpermissions();
                        permissions.add(args[2]);
                        rank.setBpermissions(permissions);
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "already-added")
                                .replace("{rank}", args[1]).replace("{permission}", args[2]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/rank addbungeeperm [Rank] [Permission]")
                        .replace("{usage-c}", "/rank addbungeeperm" + ChatColor.WHITE + " [Rank] [Permission]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }
}
