/*
 * Handles /grant and /grants for senders with hestia.grant. /grant builds a rank-picker chest for
 * a known profile, and /grants opens page 1 of that profile's grant history, built by
 * InventoryClickListener.grantsPage. Ranks and history come from the MySQL store when data-storage
 * is MySQL and from the MongoDB store otherwise. The four static maps hold each staff member's
 * pending grant, shared by every GrantCMD instance. Code outside this class fills and reads them
 * through the static getters, and nothing here writes them.
 */
package me.quartz.hestia.commands.ranks;

import com.allatori.annotations.DoNotRename;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.rank.RankHistory;
import me.quartz.hestia.listeners.InventoryClickListener;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * /grant [player] opens the rank menu the grant flow starts from (InventoryClickListener takes
 * it from there). /grants [player] opens the first page of the player's grant history; the
 * listener pages through it and handles removals.
 */
public class GrantCMD implements CommandExecutor {

    private Hestia hestia;

    /**
     * The pending grant, keyed by the staff member's UUID: the chat step ("Duration"/"Reason"),
     * the duration text or "Perm", the rank name and the target's UUID.
     */
    @DoNotRename
    private static HashMap<UUID, String> step = new HashMap<>();
    @DoNotRename
    private static HashMap<UUID, String> expire = new HashMap<>();
    @DoNotRename
    private static HashMap<UUID, String> rank = new HashMap<>();
    @DoNotRename
    private static HashMap<UUID, UUID> target = new HashMap<>();

    /**
     * Each getter returns the live static map, not a copy, so entries put by callers persist
     * between commands.
     */
    @DoNotRename
    public static HashMap<UUID, String> getStep() {
        return step;
    }

    @DoNotRename
    public static HashMap<UUID, String> getExpire() {
        return expire;
    }

    @DoNotRename
    public static HashMap<UUID, String> getRank() {
        return rank;
    }

    @DoNotRename
    public static HashMap<UUID, UUID> getTarget() {
        return target;
    }

    public GrantCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("grant")) {
            if (sender.hasPermission("hestia.grant")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (args.length > 0) {
                        // The profile is looked up by the given name; when none exists, the sender
                        // gets never-joined and no menu opens.
                        Profile profile = Profile.getProfile(args[0], hestia);
                        if (profile != null) {
                            // Maps each rank to its priority for Util.sorted; the keys are ranks,
                            // so two ranks with equal priority do not collide.
                            HashMap<Rank, Integer> ranks = new HashMap<>();
                            List<Rank> rankList;
                            // Ranks are read from the storage store rather than from the plugin's
                            // in-memory list.
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                rankList = hestia.getRankMySQL().getRanks();
                            } else {
                                rankList = hestia.getRankMongoDB().getRanks();
                            }
                            for (Rank r : rankList) {
                                ranks.put(r, r.getPriority());
                            }

                            // The listener reads the target name back from this title.
                            Inventory inventory = Bukkit.createInventory(null, invSize(ranks.size()), ChatColor.GREEN + "Grant " + profile.getName());
                            // Every slot starts as a filler pane, so the top and bottom rows and
                            // any unused middle slots stay filled.
                            for (int i = 0; i < inventory.getSize(); i++) {
                                inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 15, " "));
                            }

                            // Highest priority first, from slot 9 on. The stripped item name is
                            // the rank name the listener looks up.
                            int i = 9;
                            for (Rank r : hestia.getUtil().sorted(ranks).keySet()) {
                                // Stops before the last row: with 10 ranks, invSize gives 36 and
                                // they take slots 9 to 18; with 54 slots, ranks can use 9 to 44,
                                // so at most 36 are shown and any further ones are left out.
                                if (i >= inventory.getSize() - 9) break;
                                inventory.setItem(i, hestia.getUtil().itemStack(Material.BOOK, 1, 0, r.getColor() + r.getName(),
                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "---------------------",
                                        ChatColor.GRAY + "Prefix: " + ChatColor.translateAlternateColorCodes('&', r.getPrefix()),
                                        ChatColor.GRAY + "Suffix: " + ChatColor.translateAlternateColorCodes('&', r.getSuffix()),
                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "---------------------"));
                                i++;
                            }
                            player.openInventory(inventory);
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/grant [Player]").replace("{usage-c}", "/grant" + ChatColor.WHITE + " [Player]"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        } else if (command.getName().equalsIgnoreCase("grants")) {
            if (sender.hasPermission("hestia.grant")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (args.length > 0) {
                        Profile profile = Profile.getProfile(args[0], hestia);
                        if (profile != null) {
                            List<RankHistory> grants;
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                grants = hestia.getRankHistoryMySQL().getRankHistory(profile.getUuid());
                            } else {
                                grants = hestia.getRankHistoryMongoDB().getRankHistory(profile.getUuid());
                            }
                            // Page 1, built as the listener builds the pages it turns to.
                            player.openInventory(InventoryClickListener.grantsPage(profile.getName(), grants, 1, hestia));
                        } else {
                            // For the same missing-profile case, grants reports player-not-found
                            // where grant reports never-joined.
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/grants [Player]").replace("{usage-c}", "/grants" + ChatColor.WHITE + " [Player]"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always true, so Bukkit never prints the plugin.yml usage; usage errors are sent as
        // messages above.
        return true;
    }

    /**
     * One row per nine ranks plus a filler row above and below: up to 9 ranks → 27 slots, up to
     * 18 → 36, up to 27 → 45, more → 54.
     */
    private int invSize(int i) {
        // The argument is the number of ranks loaded, not the number that fit, so zero ranks still
        // give 27 slots.
        if (i <= 9) {
            return 27;
        } else if (i <= 18) {
            return 36;
        } else if (i <= 27) {
            return 45;
        }
        return 54;
    }
}
