/*
 * Lists the online staff to the sender, grouped by rank in the order that hestia.getUtil().sorted
 * gives for a rank-to-priority map. A player is included only with the hestia.staff permission,
 * when not in VanishCMD's vanished set, when Disguise.getRealName returns null for their name, and
 * when their profile's rank string names a loaded rank. Ranks come from the MySQL or the MongoDB
 * store, depending on the data-storage setting. The joined lines fill the {players} placeholder of
 * each line of the essentials/onlinestaff message list.
 */
package me.quartz.hestia.commands.essentials;

import java.util.HashMap;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.core.disguise.Disguise;
import me.quartz.hestia.commands.staff.vanish.VanishCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class OnlineStaffCMD implements CommandExecutor {

    private Hestia hestia;

    public OnlineStaffCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check commands
        if (command.getName().equalsIgnoreCase("onlinestaff")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.onlinestaff")) {
                List<Rank> ranks;
                // Only a data-storage value equal to MySQL, ignoring case, selects the MySQL
                // store; every other value reads ranks from MongoDB.
                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                    ranks = hestia.getRankMySQL().getRanks();
                } else {
                    ranks = hestia.getRankMongoDB().getRanks();
                }

                // Maps each rank to its priority so the util can order the ranks; the keys are the
                // same objects as in ranks, which the identity check further down relies on.
                HashMap<Rank, Integer> ranksHashmap = new HashMap<Rank, Integer>();

                for (Rank rank : ranks) {
                    ranksHashmap.put(rank, rank.getPriority());
                }

                StringBuilder playerSB = new StringBuilder();

                HashMap<Player, Rank> playerHashmap = new HashMap<Player, Rank>();

                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.hasPermission("hestia.staff") && !VanishCMD.getVanished().contains(player)) {
                        // Players for whom Disguise.getRealName returns a name are left out of the
                        // list.
                        if (Disguise.getRealName(player.getName()) == null) {
                            Profile profile;

                            profile = Profile.getProfile(player.getUniqueId(), hestia);

                            if (profile != null) {
                                Rank rank = null;

                                // The rank is matched to the profile's rank string by name,
                                // ignoring case; the loop does not break, so if two ranks share a
                                // name the last one wins.
                                for (Rank rankies : ranks) {
                                    if (rankies.getName().equalsIgnoreCase(profile.getRankString(true))) {
                                        rank = rankies;
                                    }
                                }

                                // Staff whose rank string matches no loaded rank are dropped
                                // rather than listed without a rank.
                                if (rank != null) {
                                    playerHashmap.put(player, rank);
                                }
                            }
                        }
                    }
                }

                // The outer loop fixes the rank order, but players within one rank come out in
                // HashMap iteration order, which is unspecified.
                for (Rank rank : hestia.getUtil().sorted(ranksHashmap).keySet()) {
                    for (Player player : playerHashmap.keySet()) {
                        // This uses == rather than equals, which works because both maps hold the
                        // very Rank objects from the ranks list.
                        if (playerHashmap.get(player) == rank) {
                            // Each line is prefix, color, optional bold and italic codes, the
                            // name, then a reset to white and a newline; for example a bold red
                            // rank gives prefix + red + bold + "Steve" + white + "\n".
                            playerSB.append(rank.getPrefix()).append(rank.getColor()).append(rank.isBold() ? ChatColor.BOLD + "" : "").append(rank.isItalic() ? ChatColor.ITALIC + "" : "").append(player.getName()).append(ChatColor.WHITE).append("\n");
                        }
                    }
                }

                for (String string : hestia.getMessageUtil().fileMList("essentials", "onlinestaff")) {
                    // The {online} count is every online player, not only the staff listed; color
                    // codes are translated after substitution, so & codes in rank fields are
                    // converted too.
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', string.replace("{players}", playerSB.toString()).replace("{max}", Bukkit.getMaxPlayers() + "").replace("{online}", Bukkit.getOnlinePlayers().size() + "")));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }
}
