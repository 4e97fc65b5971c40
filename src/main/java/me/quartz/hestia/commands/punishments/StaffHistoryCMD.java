/*
 * Opens a 45-slot chest menu for the player running /staffhistory, listing the punishments a named
 * staff member has issued, newest first. onCommand checks the permission, that the sender is a
 * player and that a name argument is given, then resolves the Profile. It loads that punisher's
 * records from MySQL or MongoDB according to the data-storage setting. It can narrow them to the
 * single Type stored for the viewer in the static playersType map. The frame (glass borders, page
 * torches, type selector skull, close block) is placed before the menu opens, and up to 27 records
 * are then written into the open view.
 */
package me.quartz.hestia.commands.punishments;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Holds only the plugin handle per instance; the per-viewer type filter is static, so it persists
 * across command runs and is reachable through getPlayersType.
 */
public class StaffHistoryCMD implements CommandExecutor {

    private Hestia hestia;

    /**
     * Maps each viewing player to the one punishment Type the menu should show; a viewer with no
     * entry sees every type. Keyed by the Player object and shared by all instances of this class.
     */
    private static HashMap<Player, Type> playersType = new HashMap<>();

    public static HashMap<Player, Type> getPlayersType() { return playersType; }

    public StaffHistoryCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("staffhistory")) {
            if(sender.hasPermission("hestia.staffhistory")) {
                if(sender instanceof Player) {
                    Player player = (Player) sender;
                    if(args.length > 0) {
                        Profile profile = Profile.getProfile(args[0], hestia);
                        if(profile != null) {
                            UUID uuid = profile.getUuid();
                            String name = profile.getName();
                            if(uuid != null) {
                                List<Punishment> punishments;
                                // The setting is compared case-insensitively with MySQL; any other
                                // value uses the MongoDB store. StaffRollbackCMD passes a cutoff
                                // Date in the second position; here null is passed.
                                if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                    punishments = hestia.getPunishmentMySQL().getPunisherPunishments(uuid, null);
                                } else {
                                    punishments = hestia.getPunishmentMongoDB().getPunisherPunishments(uuid, null);
                                }
                                // Keyed by the added Date in reverse order, so iteration runs
                                // newest first. Two punishments with the same added Date share one
                                // key, and the one met later in the list replaces the earlier.
                                Map<Date, Punishment> map = new TreeMap<>(Comparator.reverseOrder());
                                for (Punishment punishment : punishments) {
                                    // With no entry for the viewer every punishment is kept; with
                                    // an entry only punishments of exactly that Type are kept,
                                    // e.g. a BAN filter drops kicks, mutes and warns.
                                    if(!getPlayersType().containsKey(player)) {
                                        map.put(punishment.getAdded(), punishment);
                                    } else {
                                        if(punishment.getType() == getPlayersType().get(player)) {
                                            map.put(punishment.getAdded(), punishment);
                                        }
                                    }
                                }
                                // Page count uses 27 per page. For example, 0 entries gives 0, 27
                                // gives 26/27 = 0, and 28 gives 27/27 = 1. The title therefore
                                // shows [1/1], [1/1] and [1/2].
                                int invs = (map.size() == 0 ? map.size() : map.size() - 1) / 27;
                                // The title embeds the profile name and page count; the fill loop
                                // below compares against this exact string to confirm the menu is
                                // still the one on screen.
                                Inventory inventory = Bukkit.createInventory(null, 45, ChatColor.GREEN + "History " + name + ChatColor.GRAY + " [1/" + (invs + 1) + "]");
                                // Top row, slots 0 to 8, gets filler panes; the next loop fills
                                // the bottom row, slots 36 to 44, since getSize() - 9 is 36. Slots
                                // 0, 4, 8 and 40 are then overwritten with controls.
                                for (int i = 0; i < 9; i++) {
                                    inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
                                }
                                for (int i = inventory.getSize() - 9; i < inventory.getSize(); i++) {
                                    inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
                                }
                                inventory.setItem(0, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Previous Page"));
                                // The selector lists All and each filterable type; the line
                                // matching the viewer's current filter is green and the rest gray,
                                // with All green when the viewer has no map entry.
                                inventory.setItem(4, hestia.getUtil().itemStack(Material.SKULL_ITEM, 1, 3, ChatColor.LIGHT_PURPLE + "Type:", !getPlayersType().containsKey(player) ? ChatColor.GREEN + "» All" : ChatColor.GRAY + "» All", getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.BLACKLIST ? ChatColor.GREEN + "» Blacklist" : ChatColor.GRAY + "» Blacklist", getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.BAN ? ChatColor.GREEN + "» Ban" : ChatColor.GRAY + "» Ban", getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.MUTE ? ChatColor.GREEN + "» Mute" : ChatColor.GRAY + "» Mute", getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.KICK ? ChatColor.GREEN + "» Kick" : ChatColor.GRAY + "» Kick", getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.WARN ? ChatColor.GREEN + "» Warn" : ChatColor.GRAY + "» Warn"));
                                inventory.setItem(8, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Next Page"));
                                inventory.setItem(40, hestia.getUtil().itemStack(Material.REDSTONE_BLOCK, 1, 1, ChatColor.RED + "Close GUI"));
                                List<Punishment> punishmentList = new ArrayList<>(map.values());
                                // Opened before the records are written, so the loop writes
                                // through getOpenInventory rather than into the local inventory.
                                player.openInventory(inventory);
                                // i runs 0 to 26 and maps to slots 9 to 35, the three middle rows
                                // between the borders; only the first 27 entries are shown,
                                // whatever invs is.
                                for (int i = 0; i <= 26; i++) {
                                    // Checked on every pass: if the viewer's top inventory no
                                    // longer has this title (compared ignoring case), the
                                    // remaining slots are left unwritten.
                                    if(player.getOpenInventory() != null && player.getOpenInventory().getTopInventory().getTitle().equalsIgnoreCase(ChatColor.GREEN + "History " + name + ChatColor.GRAY + " [1/" + (invs + 1) + "]")) {
                                        // With fewer than 27 entries the rest of the middle rows
                                        // stay empty.
                                        if (punishmentList.size() > i) {
                                            Punishment punishment = punishmentList.get(i);
                                            String executor;
                                            // A record with no executor is shown under the console
                                            // name from server.console, with & colour codes
                                            // translated.
                                            if (punishment.getExecutor() != null) {
                                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                                    executor = hestia.getProfileMySQL().createPlayer(punishment.getUuid()).getName();
                                                } else {
                                                    executor = hestia.getProfileMongoDB().createPlayer(punishment.getUuid()).getName();
                                                }
                                            } else {
                                                executor = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                                            }
                                            String remover;
                                            // Same rule for the remover: no unbanner means the
                                            // console name is shown.
                                            if (punishment.getUnbanner() != null) {
                                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                                    remover = hestia.getProfileMySQL().createPlayer(punishment.getUnbanner()).getName();
                                                } else {
                                                    remover = hestia.getProfileMongoDB().createPlayer(punishment.getUnbanner()).getName();
                                                }
                                            } else {
                                                remover = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                                            }
                                            // Exactly one of the two item branches runs. An active
                                            // record (getUnbanned null) gets lore ending in the
                                            // removal prompt; a removed one gets lore with
                                            // remover, removal date and removal reason. The
                                            // hh:mm:ss MM/dd/yyyy pattern is a 12-hour clock with
                                            // no AM/PM marker.
                                            if (punishment.getUnbanned() == null)
                                                player.getOpenInventory().setItem(i + 9, hestia.getUtil().itemStack(Material.WOOL, 1, punishment.getUnbanner() == null ? 13 : 14,
                                                        ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")",
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GREEN + "Added To: " + ChatColor.WHITE + executor,
                                                        ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                        " ",
                                                        ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                        ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GRAY + "Click to remove this grant.",
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------"));
                                            // getUnbanned is non-null inside this branch, so the
                                            // ternary picks 14.
                                            if (punishment.getUnbanned() != null)
                                                player.getOpenInventory().setItem(i + 9, hestia.getUtil().itemStack(Material.WOOL, 1, (punishment.getUnbanned() == null) ? 13 : 14,
                                                        ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")",
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GREEN + "Added To: " + ChatColor.WHITE + executor,
                                                        ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                        " ",
                                                        ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                        ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GREEN + "Removed By: " + ChatColor.WHITE + remover,
                                                        ChatColor.GREEN + "Removed Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getUnbanned()),
                                                        ChatColor.GREEN + "Removed Reason: " + ChatColor.WHITE + punishment.getUnbanned_reason(),
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------"));
                                        }
                                    }
                                }
                            } else {
                                // Reached when a profile exists but has no UUID; the reply matches
                                // the one for a missing profile.
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        // Sent when no player name is given; both placeholders are filled, one
                        // plain and one with the argument in white.
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/staffhistory [Player]").replace("{usage-c}", "/staffhistory" + ChatColor.WHITE + " [Player]"));
                    }
                } else {
                    // Console and command-block senders are refused, since the result is an
                    // inventory view.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Every path returns true, so Bukkit never adds its own usage reply.
        return true;
    }
}
