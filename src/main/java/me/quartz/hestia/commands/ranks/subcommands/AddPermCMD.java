/*
 * Runs /rank addperm, adding one node to a rank's permission list and granting it at once through
 * the permission util. Arguments arrive with the subcommand at args[0], so the rank is args[1] and
 * the node args[2]. The sender needs hestia.rank.addperm; a missing rank or an already present
 * node leaves everything unchanged.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class AddPermCMD implements IRankCMD {

    private Hestia hestia;

    public AddPermCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (sender.hasPermission("hestia.rank.addperm")) {
            if (args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);

                if (rank != null) {
                    if (!rank.getPermissions().contains(args[2])) {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "add-perm")
                                .replace("{rank}", rank.getName()).replace("{permission}", args[2]));
                        // The rank's list is extended and handed back through setPermissions
                        // first, then addPermToRank is given just the single new node rather than
                        // the whole list.
                        List<String> permissions = rank.getPermissions();
                        permissions.add(args[2]);
                        rank.setPermissions(permissions);
                        hestia.getPermissionUtil().addPermToRank(rank, args[2]);
                    } else {
                        // The reply echoes the rank name as typed, not the stored name used in the
                        // success message.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "already-added")
                                .replace("{rank}", args[1]).replace("{permission}", args[2]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/rank addperm [Rank] [Permission]")
                        .replace("{usage-c}", "/rank addperm" + ChatColor.WHITE + " [Rank] [Permission]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }
}
