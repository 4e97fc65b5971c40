/*
 * Handles "/rank suffix": it sets the named rank's suffix from the rest of the command, translates
 * & colour codes, and echoes the stored suffix.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class SuffixCMD implements IRankCMD {

    private Hestia hestia;

    public SuffixCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if(sender.hasPermission("hestia.rank.suffix")) {
            if(args.length > 2) {
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null) {
                    StringBuilder sb = new StringBuilder();
                    // Words from args[2] onward are rejoined with single spaces: [suffix, VIP,
                    // &7the, best] gives "&7the best".
                    for(int i = 2; i < args.length; i++) {
                        sb.append(args[i]).append(" ");
                    }

                    // The trailing space added after the last word is dropped; args.length > 2
                    // guarantees at least one word, so the string is never empty here.
                    String suffix = sb.toString().substring(0, sb.toString().length() - 1);
                    rank.setSuffix(ChatColor.translateAlternateColorCodes('&', suffix));
                    // The echo reads the suffix back from the rank, so colours appear already
                    // translated.
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "suffix").replace("{rank}", rank.getName()).replace("{suffix}", rank.getSuffix()));
                }else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank suffix [Rank] [Suffix]").replace("{usage-c}", "/rank suffix" + ChatColor.WHITE + " [Rank] [Suffix]"));
            }
        }else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
