/*
 * Runs /rank bold, which flips a rank's bold flag and reports the new setting. The rank name is
 * args[1], since the /rank dispatcher passes the subcommand in args[0]; the sender needs
 * hestia.rank.bold.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class BoldCMD implements IRankCMD {

    private Hestia hestia;

    public BoldCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (sender.hasPermission("hestia.rank.bold")) {
            if (args.length > 1) {
                Rank rank = Rank.getRank(args[1], hestia);

                if (rank != null) {
                    // The message is built before the toggle, so it states the inverse of the
                    // current flag: a rank that is bold now reports false, and that false is then
                    // stored by setBold.
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "bold")
                            .replace("{rank}", rank.getName())
                            .replace("{bold}", rank.isBold() ? "false" : "true"));
                    rank.setBold(!rank.isBold());
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/rank bold [Rank]")
                        .replace("{usage-c}", "/rank bold" + ChatColor.WHITE + " [Rank]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }
}
