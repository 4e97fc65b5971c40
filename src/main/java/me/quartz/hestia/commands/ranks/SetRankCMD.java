/*
 * Handles /setrank, which gives a player's profile a rank, optionally with a duration that sets an
 * expiry, plus a free-text reason. Once the profile and rank are resolved, the profile's rank and
 * expiry are updated. A history entry is then written to MySQL or MongoDB according to the
 * data-storage setting, and the permission util is handed the previous rank together with the
 * updated profile.
 */
package me.quartz.hestia.commands.ranks;

import java.util.Date;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.rank.RankHistory;
import me.quartz.hestia.utils.TimeUtil;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetRankCMD implements CommandExecutor {

    private Hestia hestia;

    public SetRankCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("setrank")) {
            if (sender.hasPermission("hestia.setrank")) {
                if (args.length > 1) {
                    // Both lookups run before either result is checked, and a missing profile is
                    // reported first, as never-joined, even when the rank is missing too.
                    Profile profile = Profile.getProfile(args[0], hestia);
                    Rank rank = Rank.getRank(args[1], hestia);
                    if (profile != null) {
                        if (rank != null) {
                            // The profile and history receive a null expiry when no valid duration
                            // is given; the reason defaults to None when nothing follows the rank.
                            Date expire = null;
                            String reason = "None";
                            if (args.length > 2) {
                                // The third argument counts as a duration only if TimeUtil.check
                                // accepts it; otherwise it becomes the first word of the reason.
                                // With args Steve, VIP, X, big, thanks, an accepted X sets the
                                // expiry and gives the reason "big thanks ", while a rejected X
                                // leaves the expiry null and gives "X big thanks "; each word is
                                // followed by one space.
                                if (TimeUtil.check(args[2])) {
                                    TimeUtil time = TimeUtil.parseString(args[2]);
                                    long millis = time.toMilliseconds();
                                    // Expiry is counted from the current clock, so it is now plus
                                    // the parsed length in milliseconds.
                                    expire = new Date(System.currentTimeMillis() + millis);
                                    if (args.length > 3) {
                                        StringBuilder sb = new StringBuilder();
                                        for (int i = 3; i < args.length; i++) {
                                            sb.append(args[i]).append(" ");
                                        }
                                        reason = sb.toString();
                                    }
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 2; i < args.length; i++) {
                                        sb.append(args[i]).append(" ");
                                    }
                                    reason = sb.toString();
                                }
                            }

                            // The rank is shown with its colour, then the bold and italic codes
                            // when those flags are set, before the name.
                            sender.sendMessage(hestia.getMessageUtil().fileM("rank", "set")
                                    .replace("{player}", profile.getName())
                                    .replace("{rank}", rank.getColor()
                                            + (rank.isBold() ? ChatColor.BOLD + "" : "")
                                            + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + rank.getName()));

                            // Read before setRank, so the permission util is still given the rank
                            // being replaced.
                            Rank oldRank = profile.getRank(false);
                            profile.setRank(rank.getName());
                            profile.setExpireRank(expire);
                            // The history records the new rank, the time of issue, the expiry, the
                            // reason, the target's UUID and the issuer's UUID, which is null when
                            // the sender is the console or any other non-player.
                            RankHistory rankHistory = new RankHistory(rank.getName(), new Date(), expire, reason, profile.getUuid(),
                                    sender instanceof Player ? ((Player) sender).getUniqueId() : null);
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                hestia.getRankHistoryMySQL().createHistory(rankHistory);
                            } else {
                                hestia.getRankHistoryMongoDB().createHistory(rankHistory);
                            }
                            hestia.getPermissionUtil().changeRank(oldRank, profile);

                            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord")) {
                                if (hestia.getConfig().getBoolean("discord.grants-log.enabled")) {
                                }
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                            .replace("{usage}", "/setrank [Player] [Rank] <Time> <Reason>")
                            .replace("{usage-c}", "/setrank" + ChatColor.WHITE + " [Player] [Rank] <Time> <Reason>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }
}
