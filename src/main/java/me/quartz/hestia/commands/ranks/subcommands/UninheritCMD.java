/*
 * Handles "/rank uninherit", the reverse of InheritCMD. It removes the first rank's name from the
 * second rank's inheritance list and passes both ranks to the permission utility's
 * uninheritToRank. Each failure path sends one configured message, and the command always returns
 * true.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class UninheritCMD implements IRankCMD {

    private Hestia hestia;

    public UninheritCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if(sender.hasPermission("hestia.rank.uninherit")) {
            // As with inherit, args is [uninherit, rank, inheriting rank], so three entries are
            // needed.
            if(args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null) {
                    Rank inherit = Rank.getRank(args[2], hestia);
                    if(inherit != null) {
                        // Only a name already in the list is removed; otherwise the not-inherit
                        // message is sent and nothing changes.
                        if(inherit.getInheritance().contains(rank.getName()) ) {
                            sender.sendMessage(hestia.getMessageUtil().fileM("rank", "uninherit").replace("{rank}", inherit.getName()).replace("{inherit}", rank.getName()));
                            List<String> inheritance = inherit.getInheritance();
                            // List.remove(Object) drops the first matching entry; InheritCMD does
                            // not add a name already present, so one removal clears the link it
                            // created.
                            inheritance.remove(rank.getName());
                            inherit.setInheritance(inheritance);
                            // The permission utility is called after the list is updated, with the
                            // same pair of ranks in the same order as in InheritCMD.
                            hestia.getPermissionUtil().uninheritToRank(inherit, rank);
                        }else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("rank", "not-inherit").replace("{rank}", inherit.getName()).replace("{inherit}", rank.getName()));
                        }
                    }else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[2]));
                    }
                }else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank uninherit [Rank] [Rank]").replace("{usage-c}", "/rank uninherit" + ChatColor.WHITE + " [Rank] [Rank]"));
            }
        }else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
