/*
 * Handles "/rank priority": after checking the permission, the argument count, and that the value
 * parses as an int, it stores the new priority on the named rank.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class PriorityCMD implements IRankCMD {

    private Hestia hestia;

    public PriorityCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.priority")){
            // args is [priority, rank, value], so three entries are needed before the value can be
            // read.
            if(args.length > 2){
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null){
                    // Validating first means the parseInt below cannot throw. "10" and "-3" pass,
                    // while "abc" or "2147483648", which is past the int range, get the no-number
                    // message.
                    if(isInteger(args[2])){
                        // The message echoes the raw text, so "+5" is shown as typed while 5 is
                        // stored.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "priority").replace("{rank}", rank.getName()).replace("{priority}", args[2]));
                        rank.setPriority(Integer.parseInt(args[2]));
                    }else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-number"));
                    }
                }else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank priority [Rank] [Priority]").replace("{usage-c}", "/rank priority" + ChatColor.WHITE + " [Rank] [Priority]"));
            }
        }else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }

    // Only values that Integer.parseInt accepts count as a priority
    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
