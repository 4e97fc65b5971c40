/*
 * Creates a rank under the typed name when Rank.getRank finds none, then hands it to whichever
 * store the config names.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class CreateCMD implements IRankCMD {

    private Hestia hestia;

    public CreateCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.create")) {
            if(args.length > 1) {
                Rank rank = Rank.getRank(args[1], hestia);
                // Creation is allowed only when the lookup returns null. The new rank keeps the
                // name exactly as typed, case included.
                if (rank == null) {
                    // The confirmation is sent before the Rank object is built or the store is
                    // called.
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "created").replace("{rank}", args[1]));

                    rank = new Rank(hestia, args[1]);
                    // The data-storage value is compared case-insensitively, and any value other
                    // than MySQL goes to MongoDB.
                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                        hestia.getRankMySQL().createRank(rank);
                    } else {
                        hestia.getRankMongoDB().createRank(rank);
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "already-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank create [Rank]")
                        .replace("{usage-c}", "/rank create" + ChatColor.WHITE + " [Rank]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }

}
