/*
 * Handles "/rank default": it writes the named rank's name to the default-rank key of the settings
 * config.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class SetDefaultCMD implements IRankCMD {

    private Hestia hestia;

    public SetDefaultCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if(sender.hasPermission("hestia.rank.default")) {
            if(args.length > 1) {
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null) {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "default").replace("{rank}", rank.getName()));
                    // The value comes from the rank, not args[1], so the key holds the rank's own
                    // spelling even if the sender typed another case; RenameCMD compares against
                    // this key ignoring case.
                    hestia.getSettingsFile().getSettingsConfig().set("default-rank", rank.getName());
                }else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank default [Rank]").replace("{usage-c}", "/rank default" + ChatColor.WHITE + " [Rank]"));
            }
        }else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
