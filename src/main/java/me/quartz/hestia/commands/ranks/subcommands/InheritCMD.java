/*
 * Handles "/rank inherit". After the permission and argument checks it looks up two ranks and
 * makes the second rank inherit from the first. It does this by appending the first rank's name to
 * the second rank's inheritance list and passing both ranks to the permission utility. Each
 * failure path sends one configured message, and the command returns true in every case.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class InheritCMD implements IRankCMD {

    private Hestia hestia;

    public InheritCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if(sender.hasPermission("hestia.rank.inherit")) {
            // args[0] is the subcommand word, so three entries are needed: "/rank inherit Member
            // VIP" gives [inherit, Member, VIP].
            if(args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null) {
                    Rank inherit = Rank.getRank(args[2], hestia);
                    if(inherit != null) {
                        // The contains check keeps a name from being added twice; a repeated
                        // request only gets the already-inherit message.
                        if (!inherit.getInheritance().contains(rank.getName())) {
                            sender.sendMessage(hestia.getMessageUtil().fileM("rank", "inherit").replace("{rank}", inherit.getName()).replace("{inherit}", rank.getName()));
                            // The list is edited in place and handed back through setInheritance,
                            // and then the permission utility receives the same pair of ranks.
                            List<String> inheritance = inherit.getInheritance();
                            inheritance.add(rank.getName());
                            inherit.setInheritance(inheritance);
                            hestia.getPermissionUtil().inheritToRank(inherit, rank);
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("rank", "already-inherit").replace("{rank}", inherit.getName()).replace("{inherit}", rank.getName()));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[2]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank inherit [Rank] [Rank]").replace("{usage-c}", "/rank inherit" + ChatColor.WHITE + " [Rank] [Rank]"));
            }
        }else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
