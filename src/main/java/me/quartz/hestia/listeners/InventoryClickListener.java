/*
 * Handles clicks in the plugin's chest menus and picks the behaviour from the clicked inventory's
 * title. The menus cover inventory views, tags, a four-step grant flow, grant and punishment lists
 * with paging and type filters, and a three-step disguise flow. Each menu passes state forward in
 * two ways: through its title, from which the target name and the "[page/total]" counter are
 * parsed back, and through static maps keyed by the viewer, both here and in GrantCMD,
 * DisguiseCMD, PunishmentsCMD and StaffHistoryCMD. Several branches do storage lookups on a new
 * thread and hand inventory work back to the server thread with runTask. The grant steps must run
 * in order (rank, duration, reason), because setRank reads what the earlier clicks stored.
 */
package me.quartz.hestia.listeners;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;
import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.core.disguise.DisguiseCMD;
import me.quartz.hestia.commands.punishments.PunishmentsCMD;
import me.quartz.hestia.commands.punishments.StaffHistoryCMD;
import me.quartz.hestia.commands.ranks.GrantCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.rank.RankHistory;
import me.quartz.hestia.data.system.tag.Tag;
import me.quartz.hestia.utils.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * A Bukkit listener holding one plugin reference for config, storage backends, messages and
 * scheduling. All per-viewer menu state is kept in static maps and lists, so it is shared across
 * instances and is not cleared by this class when a menu closes.
 */
@DoNotRename
@ControlFlowObfuscation(value = "disable")
@ExtensiveFlowObfuscation(value = "disable")
public class InventoryClickListener implements Listener {

    /**
     * Main plugin instance. Every storage call reads its "data-storage" setting: the value MySQL
     * (any case) selects the MySQL backend, and any other value selects MongoDB. It is also the
     * owner passed to each scheduled task.
     */
    private Hestia hestia;

    /* Grants */
    @Getter
    @DoNotRename
    private static HashMap<UUID, Integer> code = new HashMap<>();
    /**
     * Together with code above, this records which grant a viewer clicked for removal. code holds
     * the grant's numeric id and target holds the UUID of the player it belongs to, both keyed by
     * the viewer's UUID. The Grants branch fills both before sending the remove-grant message, and
     * a later click by the same viewer overwrites both entries.
     */
    @Getter
    @DoNotRename
    private static HashMap<UUID, UUID> target = new HashMap<>();

    /* Punishments */
    @Getter
    @DoNotRename
    private static HashMap<UUID, Integer> codeP = new HashMap<>();
    /**
     * This is the same pairing as code and target, but for punishments. codeP above holds the
     * clicked punishment id and targetP holds the punished player's UUID. The Check and History
     * branches both fill these maps, so the last click wins.
     */
    @Getter
    @DoNotRename
    private static HashMap<UUID, UUID> targetP = new HashMap<>();

    /* Disguise */
    @Getter
    @DoNotRename
    private static List<UUID> nameList = new ArrayList<>();
    /**
     * nameList above and skinList hold viewers who clicked Customize in the name or skin menu and
     * were sent the matching chat instructions. This class only adds to them. Because they are
     * lists, a viewer who clicks Customize twice is added twice.
     */
    @Getter
    @DoNotRename
    private static List<UUID> skinList = new ArrayList<>();

    /**
     * Keeps the plugin reference; no menu state is created per instance.
     */
    public InventoryClickListener(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Clicks by non-players are ignored, and so are clicks with no clicked inventory, title,
     * current item or item meta. That guard lets every branch below read the current item's meta
     * without its own null check. Branches are tested in order on title prefixes that include the
     * colour code. For example, the trailing space in "Grant " keeps titles such as "Grants Steve"
     * out of the green grant branch, because the "s" follows "Grant".
     */
    @EventHandler
    public void inventoryClickEvent(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            // The item-meta check also covers empty slots in most cases. An air item normally has
            // no meta, so clicking an empty slot falls through every branch and nothing is
            // cancelled.
            if (event.getClickedInventory() != null && event.getClickedInventory().getTitle() != null
                    && event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() != null) {
                /* Inventory See */
                if (event.getClickedInventory().getTitle().startsWith(ChatColor.GRAY + "Inventory of ")) {
                    // Read-only view: cancelling the click keeps items in the viewed inventory
                    // from moving, and nothing else happens.
                    event.setCancelled(true);
                    /* Tags */
                } else if (event.getClickedInventory().getTitle().equalsIgnoreCase(ChatColor.GREEN + "Tags")) {
                    // The click is cancelled before the thread starts. Cancelling only has an
                    // effect while the handler is still running on the server thread.
                    event.setCancelled(true);
                    // Profile and tag lookups run on their own thread, so storage access does not
                    // hold up the click. Closing the inventory is handed back to the server thread
                    // with runTask.
                    new Thread(() -> {
                        // With no profile for the clicking player, the click does nothing beyond
                        // being cancelled.
                        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                        if (profile != null) {
                            Tag tag;
                            // The tag is found by the clicked item's display name with colour
                            // codes stripped, so an item shown as green "Vip" looks up the tag
                            // "Vip".
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                tag = hestia.getTagMySQL().getTag(ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()));
                            } else {
                                tag = hestia.getTagMongoDB().getTag(ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()));
                            }
                            if (tag != null) {
                                // The viewer needs the permission hestia.tags.<tag name>, for
                                // example hestia.tags.Vip for a tag named Vip. Without it the
                                // click is silently ignored: no tag change and no message.
                                if (player.hasPermission("hestia.tags." + tag.getName())) {
                                    profile.setTag(tag.getName());
                                    // The close is scheduled on the server thread, but the message
                                    // is sent from this thread right away, so the chat line may
                                    // arrive before the menu closes.
                                    Bukkit.getScheduler().runTask(hestia, player::closeInventory);
                                    player.sendMessage(hestia.getMessageUtil().fileM("tag", "changed").replace("{player}", profile.getName()).replace("{tag}", tag.getName()));
                                }
                            } else {
                                // This is reached only when no stored tag matched the name. An
                                // item named None (any case, colours stripped) clears the
                                // profile's tag and reports the change with None as the tag.
                                if (ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()).equalsIgnoreCase("None")) {
                                    profile.setTag(null);
                                    Bukkit.getScheduler().runTask(hestia, player::closeInventory);
                                    player.sendMessage(hestia.getMessageUtil().fileM("tag", "changed").replace("{player}", profile.getName()).replace("{tag}", "None"));
                                }
                            }
                        }
                    }).start();
                    /* Grant [Player] */
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.GREEN + "Grant ")) {
                    // First grant step. The title carries the target name after "Grant ", and the
                    // clicked item's stripped display name is the rank to grant.
                    event.setCancelled(true);
                    new Thread(() -> {
                        // For example, a title of green + "Grant Steve" gives the name Steve,
                        // which is reused in the next menu's title.
                        String name = event.getClickedInventory().getTitle().replace(ChatColor.GREEN + "Grant ", "");
                        // A viewer without hestia.grant gets a cancelled click and nothing else.
                        if (player.hasPermission("hestia.grant")) {
                            Rank rank = Rank.getRank(ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()), hestia);
                            if (rank != null) {
                                // Builds the duration menu: a 27-slot inventory filled with panes,
                                // with wool items at slots 10, 12, 14 and 16. The yellow title
                                // keeps the same name so the duration branch can read the target
                                // back out of it.
                                Inventory inventory = Bukkit.createInventory(null, 27, ChatColor.YELLOW + "Grant " + name);
                                for (int i = 0; i < inventory.getSize(); i++) {
                                    inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1,
                                            15, " "));
                                }
                                inventory.setItem(10, hestia.getUtil().itemStack(Material.WOOL, 1, 5,
                                        ChatColor.GREEN + "1 Day"));
                                inventory.setItem(12, hestia.getUtil().itemStack(Material.WOOL, 1, 4,
                                        ChatColor.YELLOW + "1 Month"));
                                inventory.setItem(14, hestia.getUtil().itemStack(Material.WOOL, 1, 1,
                                        ChatColor.RED + "Permanent"));
                                inventory.setItem(16, hestia.getUtil().itemStack(Material.WOOL, 1, 14,
                                        ChatColor.DARK_RED + "Custom"));
                                // The menu opens on the server thread. The rank and target are
                                // stored on this thread straight after, for setRank to read once a
                                // reason is picked.
                                Bukkit.getScheduler().runTask(hestia, () -> player.openInventory(inventory));
                                GrantCMD.getRank().put(player.getUniqueId(), rank.getName());
                                // The target profile is looked up from the title again. If none
                                // matches, the viewer's target entry in GrantCMD is left
                                // unchanged.
                                Profile target = Profile.getProfile(event.getClickedInventory().getTitle().replace(ChatColor.GREEN + "Grant ", ""), hestia);
                                if (target != null) {
                                    GrantCMD.getTarget().put(player.getUniqueId(), target.getUuid());
                                }
                            }
                        }
                    }).start();
                    /* Expire [Player] */
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.YELLOW + "Grant ")) {
                    // Second grant step. The display names are compared with their colour codes,
                    // so they must match the items built in the grant branch exactly, for example
                    // green + "1 Day".
                    event.setCancelled(true);
                    new Thread(() -> {
                        // With no profile for the title's name, the duration click is ignored.
                        // openReason needs the profile for its title.
                        Profile target = Profile.getProfile(event.getClickedInventory().getTitle().replace(ChatColor.YELLOW + "Grant ", ""), hestia);
                        if (target != null) {
                            if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.GREEN + "1 Day")) {
                                // Durations are stored as strings for setRank, which hands them to
                                // TimeUtil. "Perm" is the one value setRank treats as no expiry.
                                GrantCMD.getExpire().put(player.getUniqueId(), "1d");
                                Bukkit.getScheduler().runTask(hestia, () -> openReason(player, target, hestia));
                            } else if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.YELLOW + "1 Month")) {
                                GrantCMD.getExpire().put(player.getUniqueId(), "1M");
                                Bukkit.getScheduler().runTask(hestia, () -> openReason(player, target, hestia));
                            } else if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.RED + "Permanent")) {
                                GrantCMD.getExpire().put(player.getUniqueId(), "Perm");
                                Bukkit.getScheduler().runTask(hestia, () -> openReason(player, target, hestia));
                            } else if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.DARK_RED + "Custom")) {
                                // Custom closes the menu and asks for a duration in chat. The step
                                // marker "Duration" is stored in GrantCMD, and no reason menu is
                                // opened here.
                                Bukkit.getScheduler().runTask(hestia, () -> {
                                    player.closeInventory();
                                    player.sendMessage(hestia.getMessageUtil().fileM("rank", "custom-duration"));
                                });
                                // The step marker is written from this thread, possibly before the
                                // scheduled close has run.
                                GrantCMD.getStep().put(player.getUniqueId(), "Duration");
                            }
                        }
                    }).start();
                    /* Reason [Player] */
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.RED + "Grant ")) {
                    // Third grant step: the red title is the one openReason builds.
                    event.setCancelled(true);
                    new Thread(() -> {
                        // As in the duration step, the title's name must resolve to a profile, or
                        // the click is ignored.
                        Profile target = Profile.getProfile(event.getClickedInventory().getTitle().replace(ChatColor.RED + "Grant ", ""), hestia);
                        if (target != null) {
                            // Each fixed reason closes the menu and calls setRank with its reason
                            // text, Promoted, Demoted or None. Both run on the server thread, in
                            // that order. setRank finishes the grant using the rank, target and
                            // duration stored by the earlier steps.
                            if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.GREEN + "Promotion")) {
                                Bukkit.getScheduler().runTask(hestia, () -> {
                                    player.closeInventory();
                                    setRank(player, "Promoted");
                                });
                            } else if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.YELLOW + "Demotion")) {
                                Bukkit.getScheduler().runTask(hestia, () -> {
                                    player.closeInventory();
                                    setRank(player, "Demoted");
                                });
                            } else if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.RED + "None")) {
                                Bukkit.getScheduler().runTask(hestia, () -> {
                                    player.closeInventory();
                                    setRank(player, "None");
                                });
                            } else if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.DARK_RED + "Custom")) {
                                // Custom reason closes the menu and asks for the reason in chat,
                                // with step marker "Reason". setRank is not called here, so the
                                // grant waits for whatever handles that step.
                                Bukkit.getScheduler().runTask(hestia, player::closeInventory);
                                player.sendMessage(hestia.getMessageUtil().fileM("rank", "custom-reason"));
                                GrantCMD.getStep().put(player.getUniqueId(), "Reason");
                            }
                        }
                    }).start();
                    /* Grants [Player] */
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.GREEN + "Grants ")) {
                    // Grant list opened by grantsPage. Its title has the form "Grants NAME
                    // [page/total]".
                    event.setCancelled(true);
                    new Thread(() -> {
                        // Durability 13 is the colour grantsPage gives to grants that are still
                        // active, and removed ones get 14. So only active grants reach the removal
                        // path.
                        if (event.getCurrentItem().getDurability() == 13) {
                            String s = event.getCurrentItem().getItemMeta().getDisplayName();
                            // Cuts out the text between the parentheses. For example, "Member§7
                            // (#123456)" becomes "#123456" after these two substrings.
                            s = s.substring(s.indexOf("(") + 1);
                            s = s.substring(0, s.indexOf(")"));
                            // Only "#" plus exactly six more characters passes. "#123456" parses
                            // to 123456, while an id such as #42 gives "#42" (length 3), and that
                            // click does nothing.
                            if (s.length() == 7) {
                                int rankId = Integer.parseInt(s.replace("#", ""));
                                RankHistory rankHistory;
                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                    rankHistory = hestia.getRankHistoryMySQL().getHistory(rankId);
                                } else {
                                    rankHistory = hestia.getRankHistoryMongoDB().getHistory(rankId);
                                }
                                // Only an id that exists in the configured backend is recorded,
                                // and a missing one leaves code and target untouched.
                                if (rankHistory != null) {
                                    code.put(player.getUniqueId(), rankId);
                                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                        // The target name is the second space-separated word of
                                        // the title with colours stripped. For example, "§aGrants
                                        // Steve§7 [1/2]" splits into "§aGrants", "Steve§7" and
                                        // "[1/2]", which gives Steve. createPlayer turns that name
                                        // into a profile whose UUID is stored.
                                        target.put(player.getUniqueId(), hestia.getProfileMySQL().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                                    } else {
                                        target.put(player.getUniqueId(), hestia.getProfileMongoDB().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                                    }
                                    Bukkit.getScheduler().runTask(hestia, () -> {
                                        player.sendMessage(hestia.getMessageUtil().fileM("rank", "remove-grant"));
                                        player.closeInventory();
                                    });
                                }
                            }
                        } else if (event.getCurrentItem().getType() == Material.REDSTONE_BLOCK) {
                            Bukkit.getScheduler().runTask(hestia, player::closeInventory);
                        } else if (event.getSlot() == 0 || event.getSlot() == 8) {
                            // Slots 0 and 8 hold the Previous and Next torches that grantsPage
                            // places. Any other slot's click is ignored.
                            List<RankHistory> ranks;
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                // The target's full grant history is reloaded on each page turn,
                                // so the page count reflects storage at click time.
                                ranks = hestia.getRankHistoryMySQL().getRankHistory(hestia.getProfileMySQL().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                            } else {
                                ranks = hestia.getRankHistoryMongoDB().getRankHistory(hestia.getProfileMongoDB().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                            }
                            // Page count: 54 grants give 53 / 27 + 1 = 2 pages, and 55 give 3.
                            int invs = ((ranks.size() == 0 ? ranks.size() : ranks.size() - 1) / 27) + 1;
                            // The current page is read from the title. After the "[" in "[2/3]"
                            // comes "2/3]", and the digits before "/" give 2.
                            String s = event.getInventory().getTitle().substring(event.getInventory().getTitle().indexOf("[") + 1);
                            int page = Integer.parseInt(s.substring(0, s.indexOf("/")));
                            // Turning back from page 1 or forward past the last page ends the
                            // thread without closing or reopening anything.
                            if (event.getSlot() == 0 && page > 1) {
                                page--;
                            } else if (event.getSlot() == 8 && page < invs) {
                                page++;
                            } else {
                                return;
                            }
                            // The close and the open are two separate server-thread tasks.
                            // grantsPage, including its per-entry profile lookups, runs on this
                            // thread between them.
                            Bukkit.getScheduler().runTask(hestia, player::closeInventory);
                            Inventory inventory = grantsPage(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1]), ranks, page, hestia);
                            Bukkit.getScheduler().runTask(hestia, () -> player.openInventory(inventory));
                        }
                    }).start();
                    /* Check [Player] */
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.GREEN + "Check ")) {
                    // Punishment list for a player. Its work runs on a new thread, and its title
                    // has the form "Check NAME [page/total]".
                    event.setCancelled(true);
                    new Thread() {
                        @Override
                        public void run() {
                            // As in the grant list, durability 13 marks a punishment entry that
                            // can be picked for removal. The id between the parentheses must be
                            // "#" plus six characters.
                            if (event.getCurrentItem().getDurability() == 13) {
                                String s = event.getCurrentItem().getItemMeta().getDisplayName();
                                s = s.substring(s.indexOf("(") + 1);
                                s = s.substring(0, s.indexOf(")"));
                                if (s.length() == 7) {
                                    int id = Integer.parseInt(s.replace("#", ""));
                                    Punishment punishment;
                                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                        punishment = hestia.getPunishmentMySQL().getPunishment(id);
                                    } else {
                                        punishment = hestia.getPunishmentMongoDB().getPunishment(id);
                                    }
                                    // codeP and targetP are set only for a punishment found in
                                    // storage. The target UUID comes from the name in the title.
                                    if (punishment != null) {
                                        codeP.put(player.getUniqueId(), id);
                                        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                            targetP.put(player.getUniqueId(), hestia.getProfileMySQL().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                                        } else {
                                            targetP.put(player.getUniqueId(), hestia.getProfileMongoDB().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                                        }
                                        // The message is sent from this thread, and only the close
                                        // is scheduled on the server thread.
                                        player.sendMessage(hestia.getMessageUtil().fileM("punishment", "remove-punish"));
                                        Bukkit.getScheduler().runTask(hestia, player::closeInventory);
                                    }
                                }
                            } else if (event.getCurrentItem().getType() == Material.SKULL_ITEM) {
                                // The head button steps the type filter.
                                stepType(PunishmentsCMD.getPlayersType(), player);
                                // The c command is re-run for the same target so the list is
                                // rebuilt with the new filter (after the close, so the new list stays open).
                                Bukkit.getScheduler().runTask(hestia, () -> { player.closeInventory(); player.performCommand("c " + ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])); });
                            } else if (event.getCurrentItem().getType() == Material.REDSTONE_BLOCK) {
                                // The redstone block at slot 40 only closes the menu.
                                Bukkit.getScheduler().runTask(hestia, () -> player.closeInventory());
                            } else if (event.getCurrentItem().getType() == Material.TORCH) {
                                // Any torch click counts as navigation. The slot check below
                                // decides the direction, and a torch elsewhere ends the thread.
                                List<Punishment> punishments;
                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                    punishments = hestia.getPunishmentMySQL().getPunishmentHistory(hestia.getProfileMySQL().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                                } else {
                                    punishments = hestia.getPunishmentMongoDB().getPunishmentHistory(hestia.getProfileMongoDB().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid());
                                }
                                // Newest first and keyed by id, as /c lists them.
                                punishments.sort(Comparator.comparing(Punishment::getAdded).reversed());
                                // The LinkedHashMap keeps the newest-first order from the sort
                                // while keying entries by id. If the same id appears twice, it
                                // keeps its first position with the later value.
                                Map<Integer, Punishment> map = new LinkedHashMap<>();
                                for (Punishment punishment : punishments) {
                                    // The filter is keyed by the Player object. With no entry
                                    // every type is kept, and otherwise only punishments whose
                                    // type equals the chosen one are kept.
                                    if (!PunishmentsCMD.getPlayersType().containsKey(player)) {
                                        map.put(punishment.getId(), punishment);
                                    } else if (punishment.getType() == PunishmentsCMD.getPlayersType().get(player)) {
                                        map.put(punishment.getId(), punishment);
                                    }
                                }
                                // Page count uses the filtered size, so a filter that leaves 28
                                // entries gives 2 pages even if the full history is longer.
                                int invs = ((map.size() == 0 ? map.size() : map.size() - 1) / 27) + 1;
                                // Current page, parsed from the "[page/total]" part of the title
                                // the same way as in the grant list.
                                String s = event.getInventory().getTitle().substring(event.getInventory().getTitle().indexOf("[") + 1);
                                int page = Integer.parseInt(s.substring(0, s.indexOf("/")));
                                // Out-of-range turns end the thread before any inventory is built
                                // or opened.
                                if (event.getSlot() == 0 && page > 1) {
                                    page--;
                                } else if (event.getSlot() == 8 && page < invs) {
                                    page++;
                                } else {
                                    return;
                                }
                                // Builds the next page with the first page's layout: grey panes on
                                // the top and bottom rows, torches at 0 and 8, the filter head at
                                // 4 and close at 40. The title uses the "Check NAME [page/total]"
                                // form that the next click parses.
                                Inventory inventory = Bukkit.createInventory(null, 45, ChatColor.GREEN + "Check " + ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1]) + ChatColor.GRAY + " [" + page + "/" + invs + "]");
                                for (int i = 0; i < 9; i++) {
                                    inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
                                }
                                for (int i = inventory.getSize() - 9; i < inventory.getSize(); i++) {
                                    inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
                                }
                                inventory.setItem(0, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Previous Page"));
                                // The head's lore lists All and the five types, with the filter in
                                // effect shown in green. All is green only when the viewer has no
                                // filter entry.
                                inventory.setItem(4, hestia.getUtil().itemStack(Material.SKULL_ITEM, 1, 3, ChatColor.LIGHT_PURPLE + "Type:",
                                        !PunishmentsCMD.getPlayersType().containsKey(player) ? ChatColor.GREEN + "» All" : ChatColor.GRAY + "» All",
                                        (PunishmentsCMD.getPlayersType().containsKey(player) && PunishmentsCMD.getPlayersType().get(player) == Type.BLACKLIST) ? ChatColor.GREEN + "» Blacklist" : ChatColor.GRAY + "» Blacklist",
                                        (PunishmentsCMD.getPlayersType().containsKey(player) && PunishmentsCMD.getPlayersType().get(player) == Type.BAN) ? ChatColor.GREEN + "» Ban" : ChatColor.GRAY + "» Ban",
                                        (PunishmentsCMD.getPlayersType().containsKey(player) && PunishmentsCMD.getPlayersType().get(player) == Type.MUTE) ? ChatColor.GREEN + "» Mute" : ChatColor.GRAY + "» Mute",
                                        (PunishmentsCMD.getPlayersType().containsKey(player) && PunishmentsCMD.getPlayersType().get(player) == Type.KICK) ? ChatColor.GREEN + "» Kick" : ChatColor.GRAY + "» Kick",
                                        (PunishmentsCMD.getPlayersType().containsKey(player) && PunishmentsCMD.getPlayersType().get(player) == Type.WARN) ? ChatColor.GREEN + "» Warn" : ChatColor.GRAY + "» Warn"));
                                inventory.setItem(8, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Next Page"));
                                inventory.setItem(40, hestia.getUtil().itemStack(Material.REDSTONE_BLOCK, 1, 1, ChatColor.RED + "Close GUI"));
                                List<Punishment> sortedList = new ArrayList<>(map.values());
                                Bukkit.getScheduler().runTask(hestia, () -> player.openInventory(inventory));
                                // Entries start at slot 9, just below the top row, and 27 per page
                                // fill slots 9 to 35.
                                int slot = 9;
                                // Page 3, for example, covers list indexes 54 to 80. Indexes past
                                // the end are skipped, so a short last page leaves its later slots
                                // as they were built.
                                for (int i = ((page - 1) * 27); i <= ((page * 27) - 1); i++) {
                                    // Entries go into this page's inventory: the task above opens
                                    // it on the main thread, which may be after this loop ran.
                                        if (sortedList.size() > i) {
                                            Punishment punishment = sortedList.get(i);
                                            // A null executor or unbanner shows the configured
                                            // server.console text, with & colour codes translated,
                                            // instead of a player name.
                                            String executor;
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
                                            if (punishment.getUnbanner() != null) {
                                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                                    remover = hestia.getProfileMySQL().createPlayer(punishment.getUnbanner()).getName();
                                                } else {
                                                    remover = hestia.getProfileMongoDB().createPlayer(punishment.getUnbanner()).getName();
                                                }
                                            } else {
                                                remover = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                                            }
                                            // Not removed: the wool is 13 when there is no
                                            // unbanner and 14 otherwise. Only the 13 items pass
                                            // the removal check at the top of this branch.
                                            if (punishment.getUnbanned() == null) {
                                                inventory.setItem(slot, hestia.getUtil().itemStack(Material.WOOL, 1, (punishment.getUnbanner() == null ? 13 : 14),
                                                        ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")",
                                                        ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GREEN + "Added By: " + ChatColor.WHITE + executor,
                                                        ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                        " ",
                                                        ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                        ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                        ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GRAY + "Click to remove this grant.",
                                                        ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------"));
                                            }
                                            // Removed punishments always get durability 14, here
                                            // decided by the unbanned date. Their lore adds who
                                            // removed them, when and why.
                                            if (punishment.getUnbanned() != null) {
                                                inventory.setItem(slot, hestia.getUtil().itemStack(Material.WOOL, 1, (punishment.getUnbanned() == null ? 13 : 14),
                                                        ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")",
                                                        ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GREEN + "Added By: " + ChatColor.WHITE + executor,
                                                        ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                        " ",
                                                        ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                        ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                        ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                        ChatColor.GREEN + "Removed By: " + ChatColor.WHITE + remover,
                                                        ChatColor.GREEN + "Removed Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getUnbanned()),
                                                        ChatColor.GREEN + "Removed Reason: " + ChatColor.WHITE + punishment.getUnbanned_reason(),
                                                        ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------"));
                                            }
                                            // The slot only advances for an entry that exists, so
                                            // entries stay packed from slot 9.
                                            slot++;
                                        }
                                }
                            }
                        }
                    }.start();
                    /* History [Player] */
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.GREEN + "History ")) {
                    // Staff history list. Unlike the Check branch this runs directly in the
                    // handler, so its storage lookups happen on the server thread.
                    if (event.getCurrentItem().getDurability() == 13) {
                        String s = event.getCurrentItem().getItemMeta().getDisplayName();
                        s = s.substring(s.indexOf("(") + 1);
                        s = s.substring(0, s.indexOf(")"));
                        // Same id rule as the other lists: "#" plus six characters between the
                        // parentheses, or the click does nothing.
                        if (s.length() == 7) {
                            int id = Integer.parseInt(s.replace("#", ""));
                            Punishment punishment;
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                punishment = hestia.getPunishmentMySQL().getPunishment(id);
                            } else {
                                punishment = hestia.getPunishmentMongoDB().getPunishment(id);
                            }
                            // A punishment that is not found leaves codeP and targetP unchanged.
                            if (punishment != null) {
                                codeP.put(player.getUniqueId(), id);
                                // The punished player's UUID is taken from the punishment itself,
                                // not from the name in the title.
                                targetP.put(player.getUniqueId(), punishment.getUuid());
                                player.sendMessage(hestia.getMessageUtil().fileM("punishment", "remove-punish"));
                                // Closed directly, since this branch is already on the server
                                // thread.
                                player.closeInventory();
                            }
                        }
                    } else if (event.getCurrentItem().getType() == Material.SKULL_ITEM) {
                        // As in the Check branch: the head steps the filter and re-runs the command.
                        stepType(StaffHistoryCMD.getPlayersType(), player);
                        // The filter here lives in StaffHistoryCMD, separate from the Check list's
                        // filter in PunishmentsCMD, so the two menus keep independent filters.
                        Bukkit.getScheduler().runTask(hestia, () -> { player.closeInventory(); player.performCommand("staffhistory " + ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])); });
                    } else if (event.getCurrentItem().getType() == Material.REDSTONE_BLOCK) {
                        // The redstone block at slot 40 only closes the menu.
                        Bukkit.getScheduler().runTask(hestia, () -> player.closeInventory());
                    } else if (event.getSlot() == 0 || event.getSlot() == 8) {
                        // The punishments are loaded again for the player named in the title,
                        // using the same name-to-UUID step as the other lists.
                        List<Punishment> punishments;
                        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                            punishments = hestia.getPunishmentMySQL().getPunisherPunishments(hestia.getProfileMySQL().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid(), null);
                        } else {
                            punishments = hestia.getPunishmentMongoDB().getPunisherPunishments(hestia.getProfileMongoDB().createPlayer(ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1])).getUuid(), null);
                        }
                        // Keyed by added date, newest first. Two punishments with the same date
                        // keep only the one put last.
                        Map<Date, Punishment> map = new TreeMap<>(Comparator.reverseOrder());
                        for (Punishment punishment : punishments) {
                            // The viewer's type filter applies, as on the first page.
                            if (!StaffHistoryCMD.getPlayersType().containsKey(player) || punishment.getType() == StaffHistoryCMD.getPlayersType().get(player)) {
                                map.put(punishment.getAdded(), punishment);
                            }
                        }
                        // Page count: for example, 0 or 27 punishments give 1 page and 28 give 2.
                        int invs = ((map.size() == 0 ? map.size() : map.size() - 1) / 27) + 1;
                        String s = event.getInventory().getTitle().substring(event.getInventory().getTitle().indexOf("[") + 1);
                        int page = Integer.parseInt(s.substring(0, s.indexOf("/")));
                        // The navigation torches sit at slots 0 and 8, as /staffhistory lays them out.
                        if (event.getSlot() == 0 && page > 1) {
                            page--;
                        } else if (event.getSlot() == 8 && page < invs) {
                            page++;
                        } else {
                            return;
                        }
                        // 45 slots like the first page: 27 entries in slots 9-35 between the top and
                        // bottom rows.
                        Inventory inventory = Bukkit.createInventory(null, 45, ChatColor.GREEN + "History " + ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1]) + ChatColor.GRAY + " [" + page + "/" + invs + "]");
                        for (int i = 0; i < inventory.getSize(); i++) {
                            inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 15, " "));
                        }
                        inventory.setItem(0, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Previous Page"));
                        inventory.setItem(4, hestia.getUtil().itemStack(Material.SKULL_ITEM, 1, 3, ChatColor.LIGHT_PURPLE + "Type:", !StaffHistoryCMD.getPlayersType().containsKey(player) ? ChatColor.GREEN + "» All" : ChatColor.GRAY + "» All", StaffHistoryCMD.getPlayersType().get(player) == Type.BLACKLIST ? ChatColor.GREEN + "» Blacklist" : ChatColor.GRAY + "» Blacklist", StaffHistoryCMD.getPlayersType().get(player) == Type.BAN ? ChatColor.GREEN + "» Ban" : ChatColor.GRAY + "» Ban", StaffHistoryCMD.getPlayersType().get(player) == Type.MUTE ? ChatColor.GREEN + "» Mute" : ChatColor.GRAY + "» Mute", StaffHistoryCMD.getPlayersType().get(player) == Type.KICK ? ChatColor.GREEN + "» Kick" : ChatColor.GRAY + "» Kick", StaffHistoryCMD.getPlayersType().get(player) == Type.WARN ? ChatColor.GREEN + "» Warn" : ChatColor.GRAY + "» Warn"));
                        inventory.setItem(8, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Next Page"));
                        inventory.setItem(40, hestia.getUtil().itemStack(Material.REDSTONE_BLOCK, 1, 1, ChatColor.RED + "Close GUI"));
                        // A one-element array so the slot counter can be changed inside the loop.
                        // Entries start at slot 9.
                        final int[] rankslot = {9};
                        List<Punishment> punishmentList = new ArrayList<>(map.values());
                        // The page is opened first, and each entry is then written into the
                        // player's open view rather than into this inventory.
                        player.openInventory(inventory);
                        for (int i = ((page - 1) * 27); i <= ((page * 27) - 1); i++) {
                            if (punishmentList.size() > i) {
                                Punishment punishment = punishmentList.get(i);
                                String executor;
                                // getUuid is the punished player, so this name goes on the "Banned
                                // Player" line; a null UUID shows the console text.
                                if (punishment.getUuid() != null) {
                                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                        executor = hestia.getProfileMySQL().createPlayer(punishment.getUuid()).getName();
                                    } else {
                                        executor = hestia.getProfileMongoDB().createPlayer(punishment.getUuid()).getName();
                                    }
                                } else {
                                    executor = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                                }
                                String remover;
                                if (punishment.getUnbanner() != null) {
                                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                        remover = hestia.getProfileMySQL().createPlayer(punishment.getUnbanner()).getName();
                                    } else {
                                        remover = hestia.getProfileMongoDB().createPlayer(punishment.getUnbanner()).getName();
                                    }
                                } else {
                                    remover = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                                }
                                // Writes happen only while the open view's title still equals this
                                // page's exact title, colour codes included. This stops entries
                                // landing in some other menu.
                                if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory().getTitle().
                                        equalsIgnoreCase(ChatColor.GREEN + "History " + ChatColor.stripColor(event.getClickedInventory().getTitle().split(" ")[1]) + ChatColor.GRAY + " [" + page + "/" + invs + "]")) {
                                    // Not removed: durability 13, so the entry can be clicked for
                                    // removal.
                                    if (punishment.getUnbanned() == null) {
                                        player.getOpenInventory().setItem(rankslot[0], hestia.getUtil().itemStack(Material.WOOL, 1, (punishment.getUnbanned() == null ? 13 : 14),
                                                ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")",
                                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                ChatColor.GREEN + "Banned Player: " + ChatColor.WHITE + executor,
                                                ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                " ",
                                                ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                ChatColor.GRAY + "Click to remove this punishment.",
                                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------"));
                                    }
                                    // Removed: durability 14, with lines for who removed it, when
                                    // and the removal reason.
                                    if (punishment.getUnbanned() != null) {
                                        player.getOpenInventory().setItem(rankslot[0], hestia.getUtil().itemStack(Material.WOOL, 1, (punishment.getUnbanned() == null ? 13 : 14),
                                                ChatColor.RED + punishment.getType().name() + ChatColor.GRAY + " (#" + punishment.getId() + ")",
                                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                ChatColor.GREEN + "Banned Player: " + ChatColor.WHITE + executor,
                                                ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getAdded()),
                                                " ",
                                                ChatColor.GREEN + "Reason: " + ChatColor.WHITE + punishment.getReason(),
                                                ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (punishment.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getExpired()) : "Never"),
                                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                                                ChatColor.GREEN + "Removed by: " + ChatColor.WHITE + remover,
                                                ChatColor.GREEN + "Removed Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(punishment.getUnbanned()),
                                                ChatColor.GREEN + "Removed Reason: " + ChatColor.WHITE + punishment.getUnbanned_reason(),
                                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------"));
                                    }
                                }
                                // The slot advances even when the title check fails, so every
                                // entry keeps its own slot.
                                rankslot[0]++;
                            }
                        }
                    }
                    // This cancel is skipped when a page turn is out of range, because the return
                    // above leaves the handler first.
                    event.setCancelled(true);
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.GRAY + "Choose a Rank")) {
                    // Disguise step one. Items with no display name or an empty one are ignored,
                    // but the click is still cancelled below.
                    if (event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() != null && event.getCurrentItem().getItemMeta().getDisplayName() != null
                            && !event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("")) {
                        // The chosen rank's name, colours stripped, is kept in DisguiseCMD until
                        // the skin click applies the disguise.
                        DisguiseCMD.getDisguiseRank().put(player.getUniqueId(), ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()));
                        // Builds the name menu, a 27-slot inventory of panes with a Customize book
                        // at 15 and a cycling head at 11.
                        Inventory inventory = Bukkit.createInventory(null, 27, ChatColor.GRAY + "Choose a Name");
                        for (int i = 0; i < inventory.getSize(); i++) {
                            inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, ""));
                        }
                        // A copy of the configured disguise.random-names list; the cycling head
                        // walks through it by index.
                        List<String> players = new ArrayList<>(hestia.getConfig().getStringList("disguise.random-names"));
                        ItemStack custom = new ItemStack(Material.BOOK_AND_QUILL, 1);
                        ItemMeta customMeta = custom.getItemMeta();
                        customMeta.setDisplayName(ChatColor.GREEN + "Customize");
                        customMeta.setLore(Arrays.asList(
                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------",
                                ChatColor.GRAY + "Click here to choose a name.",
                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------"));
                        custom.setItemMeta(customMeta);
                        inventory.setItem(15, custom);
                        // The menu is opened here before the head is placed, and opened again
                        // further down after slot 11 is set.
                        player.openInventory(inventory);
                        ItemStack itemStack = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
                        SkullMeta meta = (SkullMeta) itemStack.getItemMeta();
                        // The start index is random in 1 to size-1. With five names it is 1, 2, 3
                        // or 4, and index 0 is reached only after the first wrap.
                        final int[] randomIndex = {ThreadLocalRandom.current().nextInt(1, players.size())};
                        meta.setOwner(players.get(randomIndex[0]));
                        // The rank falls back to "Default" when no disguise rank is stored, though
                        // the line above has just stored one.
                        Rank rank = Rank.getRank(DisguiseCMD.getDisguiseRank().getOrDefault(player.getUniqueId(), "Default"), hestia);
                        meta.setDisplayName(rank.getColor() + players.get(randomIndex[0]));
                        // Chat preview: chat.chat-format with {player} filled by the rank colour,
                        // italic and bold codes and the name. {prefix} and {suffix} come from the
                        // rank, {tag} is blank and {message} is Example, then & codes are
                        // translated.
                        String chat = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format")
                                .replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "")
                                        + players.get(randomIndex[0])).replace("{prefix}", rank.getPrefix()).replace("{suffix}", rank.getSuffix()).replace("{tag}", "").replace("{message}", "Example"));
                        meta.setLore(Arrays.asList(
                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------",
                                ChatColor.GRAY + "Format: " + chat,
                                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------"));
                        itemStack.setItemMeta(meta);
                        inventory.setItem(11, itemStack);
                        // Reopened with the head in place; this second open shows the finished
                        // menu.
                        player.openInventory(inventory);
                        // Every 30 ticks, starting at once, the head moves to the next name. This
                        // repeats only while the viewer's open view is titled "Choose a Name";
                        // otherwise the task cancels itself, so closing or switching menus stops
                        // it.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (player.getOpenInventory() != null && player.getOpenInventory().getTitle() != null
                                        && player.getOpenInventory().getTitle().equalsIgnoreCase(ChatColor.GRAY + "Choose a Name")) {
                                    // Wraps after the last name: with five names the index goes 4,
                                    // then 0.
                                    randomIndex[0] = randomIndex[0] + 1;
                                    if (players.size() <= randomIndex[0]) {
                                        randomIndex[0] = 0;
                                    }
                                    meta.setOwner(players.get(randomIndex[0]));
                                    meta.setDisplayName(rank.getColor() + players.get(randomIndex[0]));
                                    // The rank is re-read on each tick, so the preview's chat line
                                    // follows a changed disguise rank. The head's name colour
                                    // still uses the rank captured when the menu opened.
                                    Rank currentRank = Rank.getRank(DisguiseCMD.getDisguiseRank().getOrDefault(player.getUniqueId(), "Default"), hestia);
                                    String chat = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format")
                                            .replace("{player}", currentRank.getColor() + (currentRank.isItalic() ? ChatColor.ITALIC + "" : "") + (currentRank.isBold() ? ChatColor.BOLD + "" : "")
                                                    + players.get(randomIndex[0])).replace("{prefix}", currentRank.getPrefix()).replace("{suffix}", currentRank.getSuffix()).replace("{tag}", "").replace("{message}", "Example"));
                                    // From the first tick on, the Format label and the preview are
                                    // separate lore lines.
                                    meta.setLore(Arrays.asList(
                                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------",
                                            ChatColor.GRAY + "Format: ",
                                            chat,
                                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------"));
                                    itemStack.setItemMeta(meta);
                                    // The head is written into the open view, the menu this task
                                    // checked above.
                                    player.getOpenInventory().setItem(11, itemStack);
                                } else {
                                    cancel();
                                }
                            }
                        }.runTaskTimer(hestia, 0L, 30L);
                    }
                    // Cancelled whether or not a rank item was clicked, so nothing can be taken
                    // from the rank menu.
                    event.setCancelled(true);
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.GRAY + "Choose a Name")) {
                    // Disguise step two: only items with a non-empty display name do anything.
                    if (event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() != null && event.getCurrentItem().getItemMeta().getDisplayName() != null
                            && !event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("")) {
                        // The book's name is compared with its colour code, matching the green
                        // "Customize" built for this menu.
                        if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.GREEN + "Customize")) {
                            player.closeInventory();
                            for (String s : hestia.getMessageUtil().fileMList("disguise", "custom-name")) {
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                            }
                            // The viewer is added to nameList after the instructions are sent.
                            nameList.add(player.getUniqueId());
                        } else if (!event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("")) {
                            // A listed name can be used only when Bukkit finds no online player
                            // for it. Otherwise the viewer is told that player is online, and the
                            // menu stays open.
                            Player onlinePlayer = Bukkit.getPlayer(ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()));
                            if (onlinePlayer == null) {
                                // The chosen name is stored for DisguiseCMD, and the skin menu
                                // opens as the last step.
                                DisguiseCMD.getDisguiseName().put(player.getUniqueId(), ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()));
                                openSkin(player, hestia);
                            } else {
                                // The menu stays open so another name can be picked.
                                player.sendMessage(ChatColor.RED + "This player is online!");
                            }
                        }
                    }
                    event.setCancelled(true);
                } else if (event.getClickedInventory().getTitle().startsWith(ChatColor.GRAY + "Choose a Skin")) {
                    if (event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() != null && event.getCurrentItem().getItemMeta().getDisplayName() != null
                            && !event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("")) {
                        // Disguise step three. As in the name menu, the Customize book sends
                        // instructions and records the viewer instead of choosing.
                        if (event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.GREEN + "Customize")) {
                            player.closeInventory();
                            for (String s : hestia.getMessageUtil().fileMList("disguise", "custom-skin")) {
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                            }
                            // The viewer is added to skinList after the instructions are sent.
                            skinList.add(player.getUniqueId());
                        } else if (!event.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("")) {
                            // Stores the skin and applies the disguise at once. The name and skin
                            // fall back to the viewer's own name when DisguiseCMD holds no entry.
                            // The rank falls back to the profile's rank string, which reads the
                            // profile even when a disguise rank is stored.
                            DisguiseCMD.getDisguiseSkin().put(player.getUniqueId(), ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()));
                            DisguiseCMD.changePlayer(DisguiseCMD.getDisguiseName().getOrDefault(player.getUniqueId(), player.getName()),
                                    DisguiseCMD.getDisguiseSkin().getOrDefault(player.getUniqueId(), player.getName()),
                                    DisguiseCMD.getDisguiseRank().getOrDefault(player.getUniqueId(), Profile.getProfile(player.getUniqueId(), hestia).getRankString(false)),
                                    player, true, hestia);
                            // Closed after the disguise is applied; the cycling task then cancels
                            // on its next run, because the title no longer matches.
                            player.closeInventory();
                        }
                    }
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Steps a head button's type filter through all → BLACKLIST → BAN → MUTE → KICK → WARN → all.
     * The filter is keyed by the Player object, not the UUID.
     */
    private static void stepType(Map<Player, Type> types, Player player) {
        // Each click moves one step along the cycle, and one Player's entry changes no one else's.
        if (types.containsKey(player)) {
            if (types.get(player) == Type.BLACKLIST) {
                types.put(player, Type.BAN);
            } else if (types.get(player) == Type.BAN) {
                types.put(player, Type.MUTE);
            } else if (types.get(player) == Type.MUTE) {
                types.put(player, Type.KICK);
            } else if (types.get(player) == Type.KICK) {
                types.put(player, Type.WARN);
            } else if (types.get(player) == Type.WARN) {
                // WARN wraps back to All by removing the entry rather than storing a value for
                // All.
                types.remove(player);
            }
        } else {
            // No entry means All, so the first click selects BLACKLIST.
            types.put(player, Type.BLACKLIST);
        }
    }

    /**
     * Page {@code page} of name's grants: newest first, 27 a page from slot 9, under the title
     * "Grants NAME [page/total]" that the Grants branch parses back. /grants opens page 1.
     */
    public static Inventory grantsPage(String name, List<RankHistory> ranks, int page, Hestia hestia) {
        // Keyed by added date, newest first. Grants added at the same moment collapse to the one
        // put last.
        Map<Date, RankHistory> rankMap = new TreeMap<>(Comparator.reverseOrder());
        for (RankHistory rankHistory : ranks) {
            rankMap.put(rankHistory.getAdded(), rankHistory);
        }
        // Page count is (n - 1) / 27 + 1, and an empty list still has one
        // page. For example, 27 entries give 1 page and 28 give 2.
        int invs = ((ranks.size() == 0 ? ranks.size() : ranks.size() - 1) / 27) + 1;
        // The Grants branch reads the name and the page back out of this title.
        Inventory inventory = Bukkit.createInventory(null, 45, ChatColor.GREEN + "Grants " + name + ChatColor.GRAY + " [" + page + "/" + invs + "]");
        // Grey panes fill the top row, slots 0 to 8, and the bottom row, slots 36 to 44, of the
        // 45-slot inventory.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
        }
        for (int i = inventory.getSize() - 9; i < inventory.getSize(); i++) {
            inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, " "));
        }
        inventory.setItem(0, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Previous Page"));
        // The head at the centre of the top row shows the target's name; it has no click action in
        // the Grants branch.
        inventory.setItem(4, hestia.getUtil().itemStack(Material.SKULL_ITEM, 1, 3, ChatColor.LIGHT_PURPLE + name));
        inventory.setItem(8, hestia.getUtil().itemStack(Material.TORCH, 1, 1, ChatColor.YELLOW + "Next Page"));
        inventory.setItem(40, hestia.getUtil().itemStack(Material.REDSTONE_BLOCK, 1, 1, ChatColor.RED + "Close GUI"));
        // The date-ordered values become an indexed list so a page can take a fixed range of
        // positions.
        List<RankHistory> rankList = new ArrayList<>(rankMap.values());
        int slot = 9;
        // Page 2, for example, takes list indexes 27 to 53 into slots 9 to 35. Indexes past the
        // end are skipped.
        for (int i = ((page - 1) * 27); i <= ((page * 27) - 1); i++) {
            if (rankList.size() > i) {
                RankHistory rankHistory = rankList.get(i);
                String executor;
                if (rankHistory.getExecutor() != null) {
                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                        executor = hestia.getProfileMySQL().createPlayer(rankHistory.getExecutor()).getName();
                    } else {
                        executor = hestia.getProfileMongoDB().createPlayer(rankHistory.getExecutor()).getName();
                    }
                } else {
                    executor = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                }
                String remover;
                if (rankHistory.getRemover() != null) {
                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                        remover = hestia.getProfileMySQL().createPlayer(rankHistory.getRemover()).getName();
                    } else {
                        remover = hestia.getProfileMongoDB().createPlayer(rankHistory.getRemover()).getName();
                    }
                } else {
                    remover = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"));
                }
                Rank rank = Rank.getRank(rankHistory.getRank(), hestia);
                // A grant whose rank was deleted shows its stored name.
                String rankName = rank != null ? rank.getColor() + rank.getName() : rankHistory.getRank();
                ItemStack itemStack = null;
                // Active grants get wool 13, which the Grants branch accepts for removal.
                if (rankHistory.getRemoved() == null) {
                    itemStack = hestia.getUtil().itemStack(Material.WOOL, 1, 13, rankName + ChatColor.GRAY + " (#" + rankHistory.getId() + ")",
                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                            ChatColor.GREEN + "Added By: " + ChatColor.WHITE + executor,
                            ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(rankHistory.getAdded()),
                            " ",
                            ChatColor.GREEN + "Reason: " + ChatColor.WHITE + rankHistory.getReason(),
                            ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (rankHistory.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(rankHistory.getExpired()) : "Never"),
                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                            ChatColor.GRAY + "Click to remove this grant.",
                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------");
                } else if (rankHistory.getRemoved() != null) {
                    // Removed grants always get 14 here and add who removed them, when and why.
                    itemStack = hestia.getUtil().itemStack(Material.WOOL, 1, (rankHistory.getRemoved() == null ? 13 : 14), rankName + ChatColor.GRAY + " (#" + rankHistory.getId() + ")",
                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                            ChatColor.GREEN + "Added By: " + ChatColor.WHITE + executor,
                            ChatColor.GREEN + "Added Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(rankHistory.getAdded()),
                            " ",
                            ChatColor.GREEN + "Reason: " + ChatColor.WHITE + rankHistory.getReason(),
                            ChatColor.GREEN + "Expire: " + ChatColor.WHITE + (rankHistory.getExpired() != null ? new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(rankHistory.getExpired()) : "Never"),
                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------",
                            ChatColor.GREEN + "Removed By: " + ChatColor.WHITE + remover,
                            ChatColor.GREEN + "Removed Date: " + ChatColor.WHITE + new SimpleDateFormat("hh:mm:ss MM/dd/yyyy").format(rankHistory.getRemoved()),
                            ChatColor.GREEN + "Removed Reason: " + ChatColor.WHITE + rankHistory.getRemovedReason(),
                            ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------");
                }
                // Items go into this page's inventory: the task above opens
                // it on the main thread, which may be after this loop ran.
                inventory.setItem(slot, itemStack);
                slot++;
            }
        }
        // Returned unopened; the caller decides when and on which thread to open it.
        return inventory;
    }

    /**
     * Builds and opens the skin menu: panes, a Customize book at 15 and a head at 11. The head
     * cycles through disguise.random-skins every 30 ticks from a random start in 1 to size-1 and
     * wraps to 0 after the last. The cycling task stops once the viewer's open view is no longer
     * titled "Choose a Skin". The menu is opened directly and again by a task on the server
     * thread.
     */
    @DoNotRename
    @ControlFlowObfuscation(value = "disable")
    @ExtensiveFlowObfuscation(value = "disable")
    public static void openSkin(Player player, Hestia hestia) {
        Inventory inventory = Bukkit.createInventory(null, 27, ChatColor.GRAY + "Choose a Skin");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 8, ""));
        }
        List<String> players = new ArrayList<>(hestia.getConfig().getStringList("disguise.random-skins"));
        ItemStack custom = new ItemStack(Material.BOOK_AND_QUILL, 1);
        ItemMeta customMeta = custom.getItemMeta();
        customMeta.setDisplayName(ChatColor.GREEN + "Customize");
        customMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------",
                ChatColor.GRAY + "Click here to choose a skin.",
                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "---------------------"));
        custom.setItemMeta(customMeta);
        inventory.setItem(15, custom);
        player.openInventory(inventory);
        ItemStack itemStack = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
        SkullMeta meta = (SkullMeta) itemStack.getItemMeta();
        final int[] randomIndex = {ThreadLocalRandom.current().nextInt(1, players.size())};
        meta.setOwner(players.get(randomIndex[0]));
        meta.setDisplayName(ChatColor.RED + players.get(randomIndex[0]));
        itemStack.setItemMeta(meta);
        inventory.setItem(11, itemStack);
        Bukkit.getScheduler().runTask(hestia, () -> player.openInventory(inventory));
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.getOpenInventory() != null && player.getOpenInventory().getTitle() != null
                        && player.getOpenInventory().getTitle().equalsIgnoreCase(ChatColor.GRAY + "Choose a Skin")) {
                    randomIndex[0] = randomIndex[0] + 1;
                    if (players.size() <= randomIndex[0]) {
                        randomIndex[0] = 0;
                    }
                    meta.setOwner(players.get(randomIndex[0]));
                    meta.setDisplayName(ChatColor.RED + players.get(randomIndex[0]));
                    itemStack.setItemMeta(meta);
                    player.getOpenInventory().setItem(11, itemStack);
                } else {
                    cancel();
                }
            }
        }.runTaskTimer(hestia, 0L, 30L);
    }

    /**
     * Builds and opens the red "Grant NAME" reason menu, the third grant step. The four wool names
     * must match the Reason branch's comparisons exactly, colour codes included. The duration
     * branch calls this through runTask, so it runs on the server thread.
     */
    @DoNotRename
    @ControlFlowObfuscation(value = "disable")
    @ExtensiveFlowObfuscation(value = "disable")
    public static void openReason(Player player, Profile profile, Hestia hestia) {
        Inventory inventory = Bukkit.createInventory(null, 27, ChatColor.RED + "Grant " + profile.getName());
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 15, " "));
        }
        inventory.setItem(10, hestia.getUtil().itemStack(Material.WOOL, 1, 5, ChatColor.GREEN + "Promotion"));
        inventory.setItem(12, hestia.getUtil().itemStack(Material.WOOL, 1, 4, ChatColor.YELLOW + "Demotion"));
        inventory.setItem(14, hestia.getUtil().itemStack(Material.WOOL, 1, 1, ChatColor.RED + "None"));
        inventory.setItem(16, hestia.getUtil().itemStack(Material.WOOL, 1, 14, ChatColor.DARK_RED + "Custom"));
        player.openInventory(inventory);
    }

    /**
     * Completes a grant from what GrantCMD holds for this viewer: the target UUID, the rank name
     * and the duration string. Without both a found rank and a found profile it changes nothing
     * and sends no message, though the duration is still read first.
     */
    public void setRank(Player player, String reason) {
        Profile profile = null;
        Rank rank = null;
        Date expire = null;
        if (GrantCMD.getTarget().containsKey(player.getUniqueId())) {
            profile = Profile.getProfile(GrantCMD.getTarget().get(player.getUniqueId()), hestia);
        }
        if (GrantCMD.getRank().containsKey(player.getUniqueId())) {
            rank = Rank.getRank(ChatColor.stripColor(GrantCMD.getRank().get(player.getUniqueId())), hestia);
        }
        // Any duration other than Perm (any case) is parsed and its milliseconds added to the
        // current time. A duration parsed as 86,400,000 ms gives an expiry one day after the call.
        // Perm leaves expire null, meaning no expiry.
        if (!GrantCMD.getExpire().get(player.getUniqueId()).equalsIgnoreCase("Perm")) {
            TimeUtil time = TimeUtil.parseString(GrantCMD.getExpire().get(player.getUniqueId()));
            long millis = time.toMilliseconds();
            expire = new Date(System.currentTimeMillis() + millis);
        }
        // The confirmation shows the rank with its colour, then bold and italic codes when set,
        // then its name.
        if (rank != null && profile != null) {
            player.sendMessage(hestia.getMessageUtil().fileM("rank", "set").replace("{player}", profile.getName()).replace("{rank}", rank.getColor()
                    + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + rank.getName()));
            // The old rank is read before setRank, so changeRank gets both the previous rank and
            // the profile already carrying the new one.
            Rank oldRank = profile.getRank(false);
            profile.setRank(rank.getName());
            hestia.getPermissionUtil().changeRank(oldRank, profile);
            profile.setExpireRank(expire);
            // The history entry records the rank name, the current time, the expiry, the reason,
            // the target's UUID and the granting viewer's UUID, in the backend chosen by
            // data-storage.
            RankHistory rankHistory = new RankHistory(rank.getName(), new Date(), expire, reason, profile.getUuid(), player.getUniqueId());
            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                hestia.getRankHistoryMySQL().createHistory(rankHistory);
            } else {
                hestia.getRankHistoryMongoDB().createHistory(rankHistory);
            }
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord")) {
                if (hestia.getConfig().getBoolean("discord.grants-log.enabled")) {

                }
            }
        }
    }

    /**
     * Maps an entry count to a size. It adds a base of 27 plus 2, 4 or 6 for up to 9, 18 or 27
     * entries, then rounds through inventorySizeMultiplier. For example, 12 gives 12 + 27 + 4 =
     * 43, rounded up to 45, and 5 gives 34, rounded to 36. Counts above 27 return 63.
     */
    public int inventorySize(int number) {
        if (number <= 9) {
            return inventorySizeMultiplier(number + 27 + 2);
        } else if (number <= 18) {
            return inventorySizeMultiplier(number + 27 + 4);
        } else if (number <= 27) {
            return inventorySizeMultiplier(number + 27 + 6);
        }
        return 63;
    }

    /**
     * Rounds up to the next of 27, 36, 45 or 54. For example, 30 gives 36 and 46 gives 54, and
     * anything above 54 gives 63.
     */
    public int inventorySizeMultiplier(int number) {
        if (number <= 27) {
            return 27;
        } else if (number <= 36) {
            return 36;
        } else if (number <= 45) {
            return 45;
        } else if (number <= 54) {
            return 54;
        }
        return 63;
    }

}
