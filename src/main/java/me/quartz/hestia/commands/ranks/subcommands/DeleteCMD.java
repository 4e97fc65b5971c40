/*
 * Deletes a rank unless it is the default-rank named in the settings file. The rank is dropped
 * from the loaded list and deleted from MySQL or MongoDB. One second later, a main-thread task
 * moves this server's online holders off it. If Redis sync is on, updaterank is published right
 * away for other servers. The delayed task captures the Rank object, so it can still use the name
 * after the rank is gone from the list.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DeleteCMD implements IRankCMD {

    private Hestia hestia;

    public DeleteCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.delete")) {
            if(args.length > 1) {
                Rank rank = Rank.getRank(args[1], hestia);
                if (rank != null) {

                    // The names are compared case-insensitively, so the default rank cannot be
                    // deleted under any casing.
                    if(!hestia.getSettingsFile().getSettingsConfig().getString("default-rank").equalsIgnoreCase(rank.getName())) {
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "deleted").replace("{rank}", rank.getName()));
                        // Every loaded copy goes too, or Rank.getRank would still find it.
                        hestia.getRanks().removeIf(r -> r != null && r.getName().equalsIgnoreCase(rank.getName()));

                        // The store is chosen the same way as in create: any value other than
                        // MySQL goes to MongoDB.
                        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                            hestia.getRankMySQL().deleteRank(rank.getName());
                        } else {
                            hestia.getRankMongoDB().deleteRank(rank.getName());
                        }
                        // Once the store has dropped it (a second later, as updaterank reads back),
                        // online holders fall back and lose the deleted rank's nodes. Other servers
                        // drop their loaded copy on updaterank.
                        Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> {
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                // Only players whose stored rank string names this rank, in any
                                // case, are touched. getRank(false) is called before changeRank
                                // receives the deleted rank and the profile.
                                if (profile != null && rank.getName().equalsIgnoreCase(profile.getRankString(false))) {
                                    profile.getRank(false);
                                    hestia.getPermissionUtil().changeRank(rank, profile);
                                }
                            }
                        }, 20);
                        // This publish is not delayed, so it goes out before the one-second task
                        // runs here.
                        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
                            hestia.getRedisManager().getRedisPublish().pub("updaterank", rank.getName());
                    } else {
                        // The default rank is refused with its own message, and nothing is
                        // removed.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "delete-default").replace("{rank}", args[1]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank delete [Rank]")
                                           .replace("{usage-c}", "/rank delete" + ChatColor.WHITE + " [Rank]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }
}
