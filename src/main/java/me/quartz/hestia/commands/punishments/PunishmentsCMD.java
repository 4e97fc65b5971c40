/*
 * Opens a chest view of one player's punishment history for a player sender with
 * hestia.punishments. History comes from MySQL or MongoDB according to the data-storage setting
 * and is sorted newest first. It is then narrowed to the type stored for the viewer in the shared
 * static map, if there is one. The first 27 entries fill the middle three rows of a 45-slot
 * inventory framed by panes, page buttons, a type selector and a close button. Each entry becomes
 * a wool item whose lore gives who added it, when, why and when it expires, plus removal details
 * once it has been removed.
 */
package me.quartz.hestia.commands.punishments;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

public class PunishmentsCMD implements CommandExecutor {

    /**
     * Plugin instance used for config, messages, storage back ends and the item-building helper.
     */
    private Hestia hestia;

    /**
     * Per-viewer type filter that is read here and exposed through the static getter. A viewer
     * with no entry sees every type, and this class never adds or removes entries.
     */
    @DoNotRename
    private static HashMap<Player, Type> playersType = new HashMap<>();

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public static HashMap<Player, Type> getPlayersType() {
        // Returns the map itself, so changes made through it change the filter this command reads.
        return playersType;
    }

    public PunishmentsCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("punishments")) {
            if (sender.hasPermission("hestia.punishments")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (args.length > 0) {
                        // Name lookup; a null profile and a profile with a null UUID both end with
                        // player-not-found.
                        Profile profile = Profile.getProfile(args[0], hestia);
                        if (profile != null) {
                            // The UUID keys the history query, while the name is only used in the
                            // inventory title.
                            UUID uuid = profile.getUuid();
                            String name = profile.getName();
                            if (uuid != null) {
                                List<Punishment> punishments;
                                // Same storage choice as elsewhere: "MySQL" in any case selects
                                // MySQL, and anything else selects MongoDB.
                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                    punishments = hestia.getPunishmentMySQL().getPunishmentHistory(uuid);
                                } else {
                                    punishments = hestia.getPunishmentMongoDB().getPunishmentHistory(uuid);
                                }
                                // Reverse date order puts the newest punishment first. Entries are
                                // keyed by id, so two with an equal added date are both kept.
                                punishments.sort(Comparator.comparing(Punishment::getAdded).reversed());
                                // Insertion order keeps the newest-first sort. Putting an id that
                                // is already present replaces the value but keeps its first
                                // position.
                                Map<Integer, Punishment> map = new LinkedHashMap<>();
                                for (Punishment punishment : punishments) {
                                    // With no stored filter every punishment is kept; with one,
                                    // only punishments of exactly that type are kept.
                                    if (!getPlayersType().containsKey(player)) {
                                        map.put(punishment.getId(), punishment);
                                    } else {
                                        if (punishment.getType() == getPlayersType().get(player)) {
                                            map.put(punishment.getId(), punishment);
                                        }
                                    }
                                }

                                // Page count minus one, at 27 per page. 0 or 27 entries give 0
                                // (one page), 28 entries give 27/27 = 1 (two pages). Subtracting
                                // one first keeps an exact multiple from adding an empty page.
                                int invs = (map.size() == 0 ? map.size() : map.size() - 1) / 27;

                                // The title carries the total page count, so 28 entries give
                                // "[1/2]". The fill loop below matches on this exact title.
                                Inventory inventory = Bukkit.createInventory(null, 45, ChatColor.GREEN + "Check " + name + ChatColor.GRAY + " [1/" + (invs + 1) + "]");

                                // The top row (slots 0 to 8) and bottom row (36 to 44) get filler
                                // panes; the buttons set next overwrite some of them.
                                for (int i = 0; i < 9; i++) {
                                    inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
                                }
                                for (int i = inventory.getSize() - 9; i < inventory.getSize(); i++) {
                                    inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
                                }
                                // Slot 0 is previous page, 4 the type selector, 8 next page and 40
                                // close. The selector lore lists All and five types, with the
                                // active filter in green and the rest in gray.
                                inventory.setItem(0, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Previous Page"));
                                inventory.setItem(4, hestia.getUtil().itemStack(Material.SKULL_ITEM, 1, 3, ChatColor.LIGHT_PURPLE + "Type:", ((!getPlayersType().containsKey(player)) ? ChatColor.GREEN + "» All" : ChatColor.GRAY + "» All"),
                                        ((getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.BLACKLIST) ? ChatColor.GREEN + "» Blacklist" : ChatColor.GRAY + "» Blacklist"),
                                        ((getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.BAN) ? ChatColor.GREEN + "» Ban" : ChatColor.GRAY + "» Ban"),
                                        ((getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.MUTE) ? ChatColor.GREEN + "» Mute" : ChatColor.GRAY + "» Mute"),
                                        ((getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.KICK) ? ChatColor.GREEN + "» Kick" : ChatColor.GRAY + "» Kick"),
                                        ((getPlayersType().containsKey(player) && getPlayersType().get(player) == Type.WARN) ? ChatColor.GREEN + "» Warn" : ChatColor.GRAY + "» Warn")));
                                inventory.setItem(8, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Next Page"));
                                inventory.setItem(40, hestia.getUtil().itemStack(Material.REDSTONE_BLOCK, 1, 1, ChatColor.RED + "Close GUI"));

                                // Map values in newest-first order, indexed by position in the
                                // loop below.
                                List<Punishment> punishmentList = new ArrayList<>(map.values());

                                // The view is opened before it is filled, and items are written
                                // through the player's open view rather than through the local
                                // inventory.
                                player.openInventory(inventory);

                                // Indices 0 to 26 map to slots 9 to 35, the three middle rows. A
                                // slot is written only while the open top inventory still has this
                                // page's title, compared ignoring case. Indices past the end of
                                // the list leave their slot empty.
                                for (int i = 0; i <= 26; i++) {
                                    if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory().getTitle().equalsIgnoreCase(ChatColor.GREEN + "Check " + name + ChatColor.GRAY + " [1/" + (invs + 1) + "]")) {
                                        if (punishmentList.size() > i) {
                                            Punishment punishment = punishmentList.get(i);

                                            String executor;
                                            // The executor's name comes from the storage's profile
                                            // for that UUID. A null executor shows the configured
                                            // console name with & colour codes translated.
                                            if (punishment.getExecutor() != null) {
                                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                                    executor = hestia.getProfileMySQL().createPlayer(punishment.getExecutor()).getName();
                                                } else {
                                                    executor = hestia.getProfileMongoDB().createPlayer(punishment.getExecutor()).getName();
                                                }
                                            } else {
                                                executor = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                                            }
                                            String remover;
                                            // The remover's name is resolved the same way from the
                                            // unbanner UUID, falling back to the console name.
                                            if (punishment.getUnbanner() != null) {
                                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                                    remover = hestia.getProfileMySQL().createPlayer(punishment.getUnbanner()).getName();
                                                } else {
                                                    remover = hestia.getProfileMongoDB().createPlayer(punishment.getUnbanner()).getName();
                                                }
                                            } else {
                                                remover = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                                            }


                                            // Entry not yet removed: the wool data is 13 when no
                                            // unbanner is set and 14 otherwise. The lore shows who
                                            // added it, the added date, the reason and the expiry,
                                            // or "Never" when there is none, and ends with a click
                                            // hint. Dates use the pattern hh:mm:ss MM/dd/yyyy.
                                            if (punishment.getUnbanned() == null) {
                                                player.getOpenInventory().setItem(i + 9, hestia.getUtil().itemStack(Material.WOOL, 1, ((punishment.getUnbanner() == null) ? 13 : 14), ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")", // name
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------", // lore
                                                        ChatColor.GREEN + "Added By: " + ChatColor.WHITE + executor,
                                                        ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                        " ",
                                                        ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                        ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ?
                                                                new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GRAY + "Click to remove this grant.",
                                                        ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------"));
                                            }
                                            // Removed entry: the lore repeats the added details
                                            // and then adds the remover, the removal date and the
                                            // removal reason in place of the click hint.
                                            if (punishment.getUnbanned() != null) {
                                                player.getOpenInventory().setItem(i + 9, hestia.getUtil().itemStack(Material.WOOL, 1, ((punishment.getUnbanned() == null) ? 13 : 14), ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")", // name
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------", // lore
                                                        ChatColor.GREEN + "Added By: " + ChatColor.WHITE + executor,
                                                        ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                        " ",
                                                        ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                        ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ?
                                                                new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GREEN + "Removed By: " + ChatColor.WHITE + remover,
                                                        ChatColor.GREEN + "Removed Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getUnbanned()),
                                                        ChatColor.GREEN + "Removed Reason: " + ChatColor.WHITE + punishment.getUnbanned_reason(),
                                                        ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "----------------------------"));
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Reached when a profile exists but carries no UUID, so no history
                                // query can be made.
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/punishments [Player]").replace("{usage-c}", "/punishments" + ChatColor.WHITE + " [Player]"));
                    }
                } else {
                    // Only a player can have an inventory view, so other senders get the
                    // only-players message.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
