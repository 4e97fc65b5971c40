/*
 * Removes one node from a rank's permission list, writes the list back through the setter, and
 * then takes the node off online holders through the permission util.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class DelPermCMD implements IRankCMD {

    private Hestia hestia;

    public DelPermCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.delperm")) {
            if (args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if (rank != null) {
                    // The check is an exact, case-sensitive match against the stored entries.
                    if(rank.getPermissions().contains(args[2])) {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "del-perm").replace("{rank}", rank.getName()).replace("{permission}", args[2]));
                        // The list is edited in place and then passed back through setPermissions.
                        List<String> permissions = rank.getPermissions();
                        permissions.remove(args[2]);
                        rank.setPermissions(permissions);

                        // This call must come after setPermissions. The permission util leaves
                        // alone any node the rank still holds, so calling it earlier would keep
                        // the node on online holders.
                        hestia.getPermissionUtil().removePermToRank(rank, args[2]);
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "not-added").replace("{rank}", args[1]).replace("{permission}", args[2]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank delperm [Rank] [Permission]")
                                           .replace("{usage-c}", "/rank delperm" + ChatColor.WHITE + " [Rank] [Permission]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
