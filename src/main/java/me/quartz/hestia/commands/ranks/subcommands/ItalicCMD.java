/*
 * Handles "/rank italic": after a permission check it flips the italic flag of the named rank and
 * reports the new state.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class ItalicCMD implements IRankCMD {

    private Hestia hestia;

    public ItalicCMD(Hestia hestia){
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.italic")) {
            // args[1] holds the rank name, so at least two entries are required.
            if(args.length > 1) {
                Rank rank = Rank.getRank(args[1], hestia);
                if(rank != null) {
                    // The message is built before the flag flips, so it prints the negation of the
                    // current value, which is the value about to be set. A rank that is italic
                    // reports "false" and then becomes non-italic.
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "italic").replace("{rank}", rank.getName()).replace("{italic}", rank.isItalic() ? "false" : "true"));
                    rank.setItalic(!rank.isItalic());
                }else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank italic [Rank]").replace("{usage-c}", "/rank italic" + ChatColor.WHITE + " [Rank]"));
            }
        }else{
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
