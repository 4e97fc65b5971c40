/*
 * Runs /rank addpermsfrom, copying every permission node of the rank in args[1] into the rank in
 * args[2]. The source rank is resolved and reported missing before the target is looked up. Nodes
 * the target already has are skipped, and each new one is applied through the permission util as
 * soon as it is appended.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class AddPermsFromCMD implements IRankCMD {

    private Hestia hestia;

    public AddPermsFromCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (sender.hasPermission("hestia.rank.addpermsfrom")) {
            if (args.length > 2) {
                Rank from = Rank.getRank(args[1], hestia);

                if (from != null) {
                    Rank to = Rank.getRank(args[2], hestia);

                    if (to != null) {
                        // perms is the target's own list, appended in place and then stored once
                        // through setPermissions after the loop.
                        List<String> perms = to.getPermissions();

                        // With source [a, b] and target [b, c], only a is appended, giving [b, c,
                        // a], and only a is passed to the permission util. Naming the same rank
                        // twice adds nothing.
                        for (String permission : from.getPermissions()) {
                            if (!perms.contains(permission)) {
                                perms.add(permission);
                                hestia.getPermissionUtil().addPermToRank(to, permission);
                            }
                        }

                        // As with addperm, online holders get each added node. Bungee permissions
                        // are not copied.
                        to.setPermissions(perms);
                        // The success message is sent even when no node was new.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "add-perms-from")
                                .replace("{to}", to.getName()).replace("{from}", from.getName()));

                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[2]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/rank addpermsfrom [Rank] [Rank]")
                        .replace("{usage-c}", "/rank addpermsfrom" + ChatColor.WHITE + " [Rank] [Rank]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }
}
