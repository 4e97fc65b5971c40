/*
 * Removes one node from a rank's bungee permission list, which is a separate list from the one
 * delperm edits. Unlike delperm, it makes no permission util call for online players.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class DelBungeePermCMD implements IRankCMD {

    private Hestia hestia;

    public DelBungeePermCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.delbungeeperm")) {
            if (args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if (rank != null) {
                    // List.contains uses String.equals, so the node must match exactly, including
                    // case.
                    if(rank.getBpermissions().contains(args[2])) {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "del-perm").replace("{rank}", rank.getName()).replace("{permission}", args[2]));
                        // remove(Object) drops only the first equal entry. setBpermissions then
                        // receives the same list object that was just edited.
                        List<String> permissions = rank.getBpermissions();
                        permissions.remove(args[2]);
                        rank.setBpermissions(permissions);
                    } else {
                        // The not-added reply echoes the typed rank name, not the stored one.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "not-added").replace("{rank}", args[1]).replace("{permission}", args[2]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank delbungeeperm [Rank] [Permission]")
                                           .replace("{usage-c}", "/rank delbungeeperm" + ChatColor.WHITE + " [Rank] [Permission]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
