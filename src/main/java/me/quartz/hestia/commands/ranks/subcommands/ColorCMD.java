/*
 * Sets a rank's colour from the third argument. ColourUtils.format resolves that argument and
 * returns null when it cannot map the input. The reply previews the new colour in front of the
 * rank name, and the colour is stored after the reply is sent.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.utils.ColourUtils;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class ColorCMD implements IRankCMD {

    private Hestia hestia;

    public ColorCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.color")) {
            if(args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if (rank != null) {
                    // The same input is formatted up to three times: once for this null check,
                    // once for the {rank-color} preview and once for the stored value.
                    if(ColourUtils.format(args[2]) != null) {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "color")
                                                         .replace("{rank}", rank.getName())
                                                         .replace("{rank-color}", ColourUtils.format(args[2]) + rank.getName()));
                        rank.setColor(ColourUtils.format(args[2]));
                    } else {
                        // An unknown colour leaves the rank untouched. This reply echoes the typed
                        // args[1], not the stored name.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "color-not-found")
                                                         .replace("{rank}", args[1]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank color [Rank] [Color]")
                                           .replace("{usage-c}", "/rank color" + ChatColor.WHITE + " [Rank] [Color]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
