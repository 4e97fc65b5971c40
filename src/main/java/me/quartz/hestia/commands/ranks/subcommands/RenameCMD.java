/*
 * Handles "/rank rename": it gives the named rank a new name unless that rank is the one set as
 * default-rank in the settings file.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class RenameCMD implements IRankCMD {

    private Hestia hestia;

    public RenameCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if(sender.hasPermission("hestia.rank.rename")) {
            if(args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null) {
                    // default-rank holds the rank by name, and the comparison ignores case, so the
                    // default rank is refused under any spelling the rank lookup resolves.
                    if(!hestia.getSettingsFile().getSettingsConfig().getString("default-rank").equalsIgnoreCase(rank.getName())) {
                        // The message is sent before setName, so {rank} still shows the old name
                        // and {name} the new one.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "rename").replace("{rank}", rank.getName()).replace("{name}", args[2]));
                        rank.setName(args[2]);
                    } else {
                        // This branch echoes the name as the sender typed it, not the rank's
                        // stored spelling.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "rename-default").replace("{rank}", args[1]));
                    }
                }else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank rename [Rank] [Name]").replace("{usage-c}", "/rank rename" + ChatColor.WHITE + " [Rank] [Name]"));
            }
        }else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
