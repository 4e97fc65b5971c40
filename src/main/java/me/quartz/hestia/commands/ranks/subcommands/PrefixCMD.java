/*
 * Handles "/rank prefix": it sets the named rank's prefix from the rest of the command, translates
 * & colour codes, and echoes the stored prefix.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class PrefixCMD implements IRankCMD {

    private Hestia hestia;

    public PrefixCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if(sender.hasPermission("hestia.rank.prefix")) {
            if(args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null) {
                    StringBuilder sb = new StringBuilder();
                    // Words from args[2] onward are rejoined with single spaces, so a prefix may
                    // contain spaces: [prefix, Admin, &c[Admin], Staff] gives "&c[Admin] Staff".
                    for(int i = 2; i < args.length; i++) {
                        sb.append(args[i]).append(" ");
                    }

                    // The trailing space left by the loop is cut off; args.length > 2 guarantees
                    // at least one word, so the string is never empty here.
                    String prefix = sb.toString().substring(0, sb.toString().length() - 1);
                    rank.setPrefix(ChatColor.translateAlternateColorCodes('&', prefix));
                    // The confirmation reads the prefix back from the rank, so it shows the
                    // translated colours rather than the raw & codes.
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "prefix").replace("{rank}", rank.getName()).replace("{prefix}", rank.getPrefix()));
                }else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank prefix [Rank] [Prefix]").replace("{usage-c}", "/rank prefix" + ChatColor.WHITE + " [Rank] [Prefix]"));
            }
        }else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
