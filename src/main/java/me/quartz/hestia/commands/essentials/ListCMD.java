/*
 * Sends the sender a formatted player list built from the ranks held in the configured store,
 * MySQL or otherwise MongoDB. It fills one comma-separated line of rank names and one of online
 * players grouped by rank, both in the key order of the map that getUtil().sorted returns for the
 * rank priorities. Vanished players are left out unless the sender has hestia.notify, in which
 * case they appear with an [S] tag.
 */
package me.quartz.hestia.commands.essentials;

import java.util.HashMap;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.staff.vanish.VanishCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ListCMD implements CommandExecutor {

    private Hestia hestia;

    public ListCMD (Hestia hestia) {
        this.hestia = hestia;
    }

    @SuppressWarnings("Duplicates") @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("list")) {
            if (sender.hasPermission("hestia.list")) {
                List<Rank> ranks;
                // Any data-storage value other than MySQL, in any case, reads ranks from MongoDB.
                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                    ranks = hestia.getRankMySQL().getRanks();
                } else {
                    ranks = hestia.getRankMongoDB().getRanks();
                }

                // Ranks List
                StringBuilder rankSB = new StringBuilder();
                HashMap<Rank, Integer> ranksHashmap = new HashMap<Rank, Integer>();
                for (Rank rank : ranks) {
                    ranksHashmap.put(rank, rank.getPriority());
                }
                // Each name gets its colour and optional bold and italic codes, then ends with
                // white and ", " so the next entry starts unstyled.
                for (Rank rank : hestia.getUtil().sorted(ranksHashmap).keySet()) {
                    rankSB.append(rank.getColor()).append((rank.isBold() ? ChatColor.BOLD + "" : "")).append((rank.isItalic() ? ChatColor.ITALIC + "" : "")).append(rank.getName()).append(ChatColor.WHITE).append(", ");
                }

                // Players List
                StringBuilder playerSB = new StringBuilder();
                HashMap<Player, Rank> playerHashmap = new HashMap<Player, Rank>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                    if (profile != null) {
                        Rank rank = null;
                        // The loop does not stop at a match, so if several ranks share the
                        // profile's rank name ignoring case, the last one in the list is used. A
                        // player whose rank name matches none is left out of the list.
                        for (Rank rankies : ranks) {
                            if (rankies.getName().equalsIgnoreCase(profile.getRankString(true))) {
                                rank = rankies;
                            }
                        }
                        if (rank != null) {
                            playerHashmap.put(player, rank);
                        }
                    }
                }
                for (Rank rank : hestia.getUtil().sorted(ranksHashmap).keySet()) {
                    for (Player player : playerHashmap.keySet()) {
                        // Ranks are compared by reference, so a player is listed under the same
                        // Rank object that was stored for them from this run's list.
                        if (playerHashmap.get(player) == rank) {
                            if (!VanishCMD.getVanished().contains(player)) {
                                playerSB.append(rank.getColor()).append((rank.isBold() ? ChatColor.BOLD + "" : "")).append((rank.isItalic() ? ChatColor.ITALIC + "" : "")).append(player.getName()).append(ChatColor.WHITE).append(", ");
                            } else {
                                if (sender.hasPermission("hestia.notify")) {
                                    playerSB.append(ChatColor.AQUA).append("[S] ").append(rank.getColor()).append((rank.isBold() ? ChatColor.BOLD + "" : "")).append((rank.isItalic() ? ChatColor.ITALIC + "" : "")).append(player.getName()).append(ChatColor.WHITE).append(", ");
                                }
                            }
                        }
                    }
                }




                for (String string : hestia.getMessageUtil().fileMList("essentials", "list")) {
                    // Both lines drop their trailing ", " by cutting two characters, so "Owner, "
                    // becomes "Owner", and an empty builder gives an empty string. {online}
                    // subtracts the size of the whole vanished set from the online count.
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', string.replace("{ranks}", (rankSB.toString().length() > 1 ? rankSB.toString().substring(0, rankSB.toString().length()-2) : "")).replace("{players}", (playerSB.toString().length() > 1 ? playerSB.toString().substring(0, playerSB.toString().length()-2) : "")).replace("{max}", Bukkit.getMaxPlayers() + "").replace("{online}", (Bukkit.getOnlinePlayers().size()-VanishCMD.getVanished().size()) + "")));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
