/*
 * Handles every chat message a player sends and decides where, if anywhere, it goes. Pending
 * prompts come first: a grant's duration or reason, a removal reason for a grant or punishment,
 * and a disguise name or skin. Each prompt is tracked in static maps or lists keyed by the
 * player's UUID in GrantCMD, InventoryClickListener and DisguiseCMD, and it takes the message and
 * cancels it. Other messages pass through a chain of checks in a fixed order: stored mute, staff
 * chat, admin chat, muted chat, slow-chat cooldown, the player's own chat toggle, the word filter
 * and freeze. Messages that pass are broadcast by this listener itself.
 */
package me.quartz.hestia.listeners;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.chat.MuteChatCMD;
import me.quartz.hestia.commands.chat.SlowChatCMD;
import me.quartz.hestia.commands.core.disguise.DisguiseCMD;
import me.quartz.hestia.commands.ranks.GrantCMD;
import me.quartz.hestia.commands.staff.freeze.FreezeCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.rank.RankHistory;
import me.quartz.hestia.data.system.tag.Tag;
import me.quartz.hestia.utils.TimeUtil;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Bukkit chat listener. It also holds setRank, which ends the grant prompt once a reason has been
 * typed.
 */
public class AsyncChatListener implements Listener {

    /**
     * Plugin instance, used for config, storage back ends, message files, permissions and
     * scheduling.
     */
    private Hestia hestia;

    public AsyncChatListener(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Branches are tested in order and each handled case cancels the event and returns, so one
     * message serves at most one prompt. A player with both a grant step and a disguise prompt
     * open therefore answers the grant first. When this runs off the main thread, command dispatch
     * is pushed onto the main thread further down.
     */
    @EventHandler
    public void asyncPlayerChatEvent(AsyncPlayerChatEvent event) {
        // The step defaults to "None", so players with no grant in progress skip this branch. If
        // the text fails TimeUtil.check, "cancel" in any case abandons the step. Any other text
        // gets an error and leaves the step in place, so the next message is tried again.
        if (GrantCMD.getStep().getOrDefault(event.getPlayer().getUniqueId(), "None").equalsIgnoreCase("Duration")) {
            if (TimeUtil.check(event.getMessage())) {
                // The raw text is stored unparsed; setRank parses it later, or treats "Perm" as no
                // expiry.
                GrantCMD.getExpire().put(event.getPlayer().getUniqueId(), event.getMessage());
                GrantCMD.getStep().remove(event.getPlayer().getUniqueId());
                // The grant target's UUID was put in GrantCMD's target map earlier; its profile is
                // handed to openReason.
                Profile profile = Profile.getProfile(GrantCMD.getTarget().get(event.getPlayer().getUniqueId()), hestia);
                InventoryClickListener.openReason(event.getPlayer(), profile, hestia);
            } else {
                if (event.getMessage().equalsIgnoreCase("cancel")) {
                    GrantCMD.getStep().remove(event.getPlayer().getUniqueId());
                    event.getPlayer().sendMessage(ChatColor.RED + "Cancelled.");
                } else {
                    event.getPlayer().sendMessage(ChatColor.RED + "Time not found!");
                }
            }
            // Cancelling keeps the typed duration out of public chat, and the return stops the
            // mute and chat checks below from seeing it.
            event.setCancelled(true);
            return;
        }
        // The whole message becomes the grant reason. Only the step entry is cleared here; the
        // target, rank and expire entries stay in GrantCMD's maps.
        if (GrantCMD.getStep().getOrDefault(event.getPlayer().getUniqueId(), "None").equalsIgnoreCase("Reason")) {
            if (event.getMessage().equalsIgnoreCase("cancel")) {
                GrantCMD.getStep().remove(event.getPlayer().getUniqueId());
                event.getPlayer().sendMessage(ChatColor.RED + "Cancelled.");
            } else {
                setRank(event.getPlayer(), event.getMessage());
                GrantCMD.getStep().remove(event.getPlayer().getUniqueId());
            }
            event.setCancelled(true);
            return;
        }

        // A staff member with an entry in getCode is being asked why a grant is removed. The code
        // maps to a rank history record, and the full message text becomes the removal reason.
        if (InventoryClickListener.getCode().containsKey(event.getPlayer().getUniqueId())) {
            RankHistory rankHistory;
            // A data-storage value of "MySQL" (any case) reads from MySQL; every other value goes
            // to MongoDB. The same switch appears throughout this file.
            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                rankHistory = hestia.getRankHistoryMySQL().getHistory(InventoryClickListener.getCode().get(event.getPlayer().getUniqueId()));
            } else {
                rankHistory = hestia.getRankHistoryMongoDB().getHistory(InventoryClickListener.getCode().get(event.getPlayer().getUniqueId()));
            }
            if (rankHistory != null) {
                // The removal time, the remover's UUID and the reason are each set on the record,
                // with the plugin instance passed along.
                rankHistory.setRemoved(new Date(), hestia);
                rankHistory.setRemover(event.getPlayer().getUniqueId(), hestia);
                rankHistory.setRemovedReason(event.getMessage(), hestia);
                UUID uuid = InventoryClickListener.getTarget().get(event.getPlayer().getUniqueId());
                Profile profile = Profile.getProfile(uuid, hestia);

                if (profile != null) {
                    // The old rank is read before the recompute, so changeRank gets it with the updated profile.
                    Rank oldRank = profile.getRank(false);
                    List<RankHistory> ranks;
                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                        ranks = hestia.getRankHistoryMySQL().getRankHistory(profile.getUuid());
                    } else {
                        ranks = hestia.getRankHistoryMongoDB().getRankHistory(profile.getUuid());
                    }
                    // Reverse date order puts the most recently added grant first. Only grants
                    // without a removal date are kept, and grants sharing the same added Date keep
                    // only the one iterated last. Example: active grants added at 10:00 and 12:00
                    // are tried 12:00 first. If that rank no longer resolves, the 10:00 grant is
                    // used.
                    Map<Date, RankHistory> map = new TreeMap<>(Comparator.reverseOrder());
                    for (RankHistory rankHistories : ranks) {
                        if (rankHistories.getRemoved() == null) {
                            map.put(rankHistories.getAdded(), rankHistories);
                        }
                    }

                    // Stays false when no active grant's rank resolves; the check below then falls
                    // back to the configured default rank.
                    boolean done = false;

                    // Newest active grant whose rank still exists becomes the current rank
                    if (map.size() > 0) {
                        for (Date date : map.keySet()) {
                            RankHistory rank = map.get(date);

                            Rank joinRank = Rank.getRank(rank.getRank(), hestia);

                            if (joinRank != null) {
                                profile.setRank(joinRank.getName());
                                // The rank's expiry is taken from the chosen grant, so a timed
                                // grant keeps its end date.
                                profile.setExpireRank(rank.getExpired());
                                done = true;
                                break;
                            }
                        }
                    } else {
                        profile.setRank(hestia.getSettingsFile().getSettingsConfig().getString("default-rank"));
                    }

                    if (!done) {
                        profile.setRank(hestia.getSettingsFile().getSettingsConfig().getString("default-rank"));
                    }
                    // Runs after the new rank is set, so changeRank sees both the previous rank
                    // and the recomputed profile.
                    hestia.getPermissionUtil().changeRank(oldRank, profile);

                    // {rank} is the removed grant's rank name and {player} the target's name.
                    event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("rank", "removed-grant").replace("{rank}", rankHistory.getRank()).replace("{player}", profile.getName()));

                    // Bukkit commands must run on the main thread. From the async chat thread the
                    // "grants" command is scheduled for the next tick instead, and it runs as the
                    // staff member.
                    if (Bukkit.isPrimaryThread()) Bukkit.dispatchCommand(event.getPlayer(), "grants " + profile.getName());
                    else Bukkit.getScheduler().runTask(hestia, () -> Bukkit.dispatchCommand(event.getPlayer(), "grants " + profile.getName()));
                }
            }
            // Both entries are cleared even when the record or profile was not found, so the next
            // chat message is not taken as a reason again.
            InventoryClickListener.getTarget().remove(event.getPlayer().getUniqueId());
            InventoryClickListener.getCode().remove(event.getPlayer().getUniqueId());
            event.setCancelled(true);
            return;
        }

        // Same pattern for punishments: getCodeP maps the staff member to a punishment id, and the
        // message becomes the unban reason. The target's punishment view is then opened with
        // "check".
        if (InventoryClickListener.getCodeP().containsKey(event.getPlayer().getUniqueId())) {
            Punishment punishment;
            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                punishment = hestia.getPunishmentMySQL().getPunishment(InventoryClickListener.getCodeP().get(event.getPlayer().getUniqueId()));
            } else {
                punishment = hestia.getPunishmentMongoDB().getPunishment(InventoryClickListener.getCodeP().get(event.getPlayer().getUniqueId()));
            }
            if (punishment != null) {
                punishment.setUnbanned(new Date(), hestia);
                punishment.setUnbanner(event.getPlayer().getUniqueId(), hestia);
                punishment.setUnbanned_reason(event.getMessage(), hestia);
                UUID uuid = InventoryClickListener.getTargetP().get(event.getPlayer().getUniqueId());
                Profile profile = Profile.getProfile(uuid, hestia);

                if (profile != null) {
                    event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("punishment", "removed-punish").replace("{player}", profile.getName()));
                    if (Bukkit.isPrimaryThread()) Bukkit.dispatchCommand(event.getPlayer(), "check " + profile.getName());
                    else Bukkit.getScheduler().runTask(hestia, () -> Bukkit.dispatchCommand(event.getPlayer(), "check " + profile.getName()));
                }
            }
            InventoryClickListener.getTargetP().remove(event.getPlayer().getUniqueId());
            InventoryClickListener.getCodeP().remove(event.getPlayer().getUniqueId());
            event.setCancelled(true);
            return;
        }

        // Disguise name prompt, answered with the first space-separated word of the message. A
        // message starting with a space yields an empty first word.
        if (InventoryClickListener.getNameList().contains(event.getPlayer().getUniqueId())) {
            String name = event.getMessage().split(" ")[0];

            if (name.equalsIgnoreCase("cancel")) {
                event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("disguise", "cancelled"));
                InventoryClickListener.getNameList().remove(event.getPlayer().getUniqueId());
                event.setCancelled(true);
                return;
            }

            // Blacklisted names are compared case-insensitively against the word as typed. The
            // player stays in the name list, so the next message is tried again.
            for (String s : hestia.getConfig().getStringList("disguise.blacklisted-names")) {
                if (s.equalsIgnoreCase(name)) {
                    event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("disguise", "blacklisted-name"));
                    event.setCancelled(true);
                    return;
                }
            }

            // Colour codes are stripped only for the online-player lookup. If a player with that
            // name is online, the prompt stays open.
            Player player = Bukkit.getPlayer(ChatColor.stripColor(name));
            if (player == null) {
                // The name is stored with any colour codes it was typed with, and the player is
                // moved on to the skin prompt on a new thread.
                DisguiseCMD.getDisguiseName().put(event.getPlayer().getUniqueId(), name);
                InventoryClickListener.getNameList().remove(event.getPlayer().getUniqueId());
                new Thread(() -> InventoryClickListener.openSkin(event.getPlayer(), hestia)).start();
            } else {
                event.getPlayer().sendMessage(ChatColor.RED + "This player is online.");
            }
            event.setCancelled(true);
            return;
        }

        // Skin prompt, handled like the name prompt above, but checked against the skin blacklist.
        if (InventoryClickListener.getSkinList().contains(event.getPlayer().getUniqueId())) {
            String name = event.getMessage().split(" ")[0];

            if (name.equalsIgnoreCase("cancel")) {
                event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("disguise", "cancelled"));
                InventoryClickListener.getSkinList().remove(event.getPlayer().getUniqueId());
                event.setCancelled(true);
                return;
            }

            for (String s : hestia.getConfig().getStringList("disguise.blacklisted-skins")) {
                if (s.equalsIgnoreCase(name)) {
                    event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("disguise", "blacklisted-skin"));
                    event.setCancelled(true);
                    return;
                }
            }

            // Leaving the list before changePlayer means the next chat message is treated as
            // normal chat.
            InventoryClickListener.getSkinList().remove(event.getPlayer().getUniqueId());

            DisguiseCMD.getDisguiseSkin().put(event.getPlayer().getUniqueId(), name);
            // Name and skin fall back to the player's real name, and rank falls back to the
            // profile's rank string. Profile.getProfile is evaluated as the default argument even
            // when a disguise rank is stored.
            DisguiseCMD.changePlayer(DisguiseCMD.getDisguiseName().getOrDefault(event.getPlayer().getUniqueId(), event.getPlayer().getName()), DisguiseCMD.getDisguiseSkin().getOrDefault(event.getPlayer().getUniqueId(), event.getPlayer().getName()), DisguiseCMD.getDisguiseRank().getOrDefault(event.getPlayer().getUniqueId(), Profile.getProfile(event.getPlayer().getUniqueId(), hestia).getRankString(false)), event.getPlayer(), true, hestia);
            event.setCancelled(true);
            return;
        }

        // Any recent punishment of type MUTE stops the message. Cancelling happens before the mute
        // screen is sent.
        Punishment punishment;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
            punishment = hestia.getPunishmentMySQL().getRecentPunishment(event.getPlayer().getUniqueId(), Type.MUTE);
        } else {
            punishment = hestia.getPunishmentMongoDB().getRecentPunishment(event.getPlayer().getUniqueId(), Type.MUTE);
        }
        if (punishment != null) {
            event.setCancelled(true);

            // A null expiry picks "mute-screen", otherwise "temp-mute-screen". {expire} is the
            // time left in milliseconds formatted by TimeUtil: an expiry 90,000 ms after now gives
            // TimeUtil.toString(90000).
            for (String line : hestia.getMessageUtil().fileMList("punishment", (punishment.getExpired() == null ? "" : "temp-") + "mute-screen")) {
                event.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', line.replace("{reason}", punishment.getReason()).replace("{expire}", (punishment.getExpired() == null ? "Never" : TimeUtil.toString(punishment.getExpired().getTime() - (new Date().getTime()))))));
            }

            Profile profile = Profile.getProfile(event.getPlayer().getUniqueId(), hestia);

            // Players with hestia.notify are told of the attempt. The key is "tried-punish" or
            // "tried-temp-punish", with {punish} set to "muted" or "temporarily muted".
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("hestia.notify")) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', hestia.getMessageUtil().fileM("punishment", "tried" + (punishment.getExpired() == null ? "" : "-temp") + "-punish").replace("{player}", profile.getRank(false).getColor() + profile.getName()).replace("{try}", "speak").replace("{punish}", ((punishment.getExpired() == null ? "" : "temporarily ") + "muted")).replace("{expire}", punishment.getExpired() == null ? "Never" : TimeUtil.toString(punishment.getExpired().getTime() - (new Date().getTime())))));
                }
            }
        } else {
            // Without a profile none of the branches below run and the event is left uncancelled,
            // so the server's normal chat handles the message.
            Profile profile = Profile.getProfile(event.getPlayer().getUniqueId(), hestia);
            if (profile != null) {
                // The staff chat toggle alone is enough. The "!" or "#" prefix only counts with
                // hestia.staffchat. The toggle has priority over the admin chat branch below.
                if (profile.isStaffChat() || ((event.getMessage().startsWith("!") || event.getMessage().startsWith("#")) && event.getPlayer().hasPermission("hestia.staffchat"))) {
                    Rank rank = profile.getRank(true);
                    // Each replaceFirst removes one leading symbol. "!#hi" loses "!" and then "#",
                    // leaving "hi".
                    if (event.getMessage().startsWith("!")) event.setMessage(event.getMessage().replaceFirst("!", ""));
                    if (event.getMessage().startsWith("#")) event.setMessage(event.getMessage().replaceFirst("#", ""));
                    // {player} is the rank colour plus optional italic and bold codes and the
                    // profile name. {server} comes from server.server-name.
                    String message = hestia.getConfig().getString("chat.staffchat-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + profile.getName()).replace("{message}", event.getMessage()).replace("{server}", hestia.getConfig().getString("server.server-name"));


                    // With Redis, the message is only published on the "staffchat" channel and
                    // nothing is sent locally here. With BungeeCord, it goes to local players. Any
                    // other sync-storage value sends it nowhere, though the event is still
                    // cancelled.
                    if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                        hestia.getRedisManager().getRedisPublish().pub("staffchat", message);
                    } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                        Bukkit.getScheduler().runTask(hestia, () -> {
                            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {

                            }
                        });

                        // Recipients need a loaded profile, alerts turned on and hestia.staffchat.
                        // '&' codes are translated on delivery.
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            Profile profiles = Profile.getProfile(player.getUniqueId(), hestia);
                            if (profiles != null && profiles.isAlerts() && player.hasPermission("hestia.staffchat")) {
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                            }
                        }
                    }

                    event.setCancelled(true);
                } else if (profile.isAdminChat() || (event.getMessage().startsWith("@") && event.getPlayer().hasPermission("hestia.adminchat"))) {
                    Rank rank = profile.getRank(true);
                    if (event.getMessage().startsWith("@")) event.setMessage(event.getMessage().replaceFirst("@", ""));
                    String message = hestia.getConfig().getString("chat.adminchat-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + profile.getName()).replace("{message}", event.getMessage()).replace("{server}", hestia.getConfig().getString("server.server-name"));


                    if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                        hestia.getRedisManager().getRedisPublish().pub("adminchat", message);
                    } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                        Bukkit.getScheduler().runTask(hestia, () -> {
                            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {

                            }
                        });

                        for (Player player : Bukkit.getOnlinePlayers()) {
                            Profile profiles = Profile.getProfile(player.getUniqueId(), hestia);
                            if (profiles != null && profiles.isAlerts() && player.hasPermission("hestia.adminchat")) {
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                            }
                        }
                    }

                    event.setCancelled(true);
                } else if (MuteChatCMD.getMuteChat() && !event.getPlayer().hasPermission("hestia.mutechat.bypass")) {
                    event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("chat", "mutedchat"));
                    event.setCancelled(true);
                } else if (SlowChatCMD.getCooldown().containsKey(profile.getUuid()) && !event.getPlayer().hasPermission("hestia.slowchat.bypass")) {
                    event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("chat", "cooldown").replace("{time}", SlowChatCMD.getCooldown().get(profile.getUuid()) + ""));
                    event.setCancelled(true);
                } else if (profile.isGlobalchat()) {
                    Rank rank = profile.getRank(true);
                    Tag tag = profile.getTag();

                    // Words match as case-insensitive substrings: "bad" catches "so BAD" and
                    // "badge". The first match stops the message. The sender still sees it in
                    // normal chat format, while staff get the filter format.
                    if (hestia.getConfig().getBoolean("filter.enabled")) {
                        for (String word : hestia.getConfig().getStringList("filter.words")) {
                            if (event.getMessage().toLowerCase().contains(word.toLowerCase())) {
                                // {message} is replaced after translateAlternateColorCodes, so '&'
                                // codes typed by the player stay literal. The same order is used
                                // in every chat format below.
                                String message = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + event.getPlayer().getName()).replace("{prefix}", rank.getPrefix()).replace("{suffix}", rank.getSuffix()).replace("{tag}", tag != null ? tag.getPrefix() : "")).replace("{message}", event.getMessage());

                                event.getPlayer().sendMessage(message);
                                String filter = ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.filter-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + event.getPlayer().getName()).replace("{prefix}", rank.getPrefix()).replace("{suffix}", rank.getSuffix()).replace("{tag}", tag != null ? tag.getPrefix() : "")).replace("{message}", event.getMessage());
                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    if (player.hasPermission("hestia.notify")) {
                                        // With clickable messages on, clicking the staff notice
                                        // runs filter.punish-cmd with {player} set to the sender's
                                        // name.
                                        if (hestia.getConfig().getBoolean("server.clickable-messages")) {
                                            TextComponent mute = new TextComponent(filter);
                                            mute.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cMute '" + event.getPlayer().getName() + "'")).create()));
                                            mute.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, hestia.getConfig().getString("filter.punish-cmd").replace("{player}", event.getPlayer().getName())));
                                            player.spigot().sendMessage(mute);
                                        } else {
                                            player.sendMessage(filter);
                                        }
                                    }
                                }
                                if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.filters-log.enabled")) {

                                }
                                event.setCancelled(true);
                                return;
                            }
                        }
                    }

                    // FreezeCMD stores Player objects. A frozen player sees their own message,
                    // notified staff see it in freeze format, and nobody else receives it.
                    if (FreezeCMD.getFrozen().contains(event.getPlayer())) {
                        event.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + event.getPlayer().getName()).replace("{prefix}", rank.getPrefix()).replace("{suffix}", rank.getSuffix()).replace("{tag}", tag != null ? tag.getPrefix() : "")).replace("{message}", event.getMessage()));
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (player.hasPermission("hestia.notify")) {
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.freeze-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + event.getPlayer().getName()).replace("{prefix}", rank.getPrefix()).replace("{suffix}", rank.getSuffix()).replace("{tag}", tag != null ? tag.getPrefix() : "")).replace("{message}", event.getMessage()));
                            }
                        }
                        event.setCancelled(true);
                        return;
                    }

                    // With chat.chat off nothing is broadcast or logged. The cooldown below still
                    // applies and the event is still cancelled.
                    if (hestia.getConfig().getBoolean("chat.chat")) {
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            // {player} carries the rank colour, as in every other use of
                            // chat-format; {color} is filled too. The console line below strips
                            // every colour code.
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + event.getPlayer().getName()).replace("{color}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "")).replace("{prefix}", rank.getPrefix()).replace("{suffix}", rank.getSuffix()).replace("{tag}", tag != null ? tag.getPrefix() : "")).replace("{message}", event.getMessage()));
                        }
                        Bukkit.getLogger().info(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("chat.chat-format").replace("{player}", rank.getColor() + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + (rank.isBold() ? ChatColor.BOLD + "" : "") + event.getPlayer().getName()).replace("{prefix}", rank.getPrefix()).replace("{suffix}", rank.getSuffix()).replace("{tag}", tag != null ? tag.getPrefix() : "")).replace("{message}", event.getMessage())));
                    }

                    // The count starts one above the setting and the timer first runs on the next
                    // tick. With slowchat 3: 4, then 3, 2, 1 and 0 a second apart, then the entry
                    // is removed about four seconds later. The player waits roughly slowchat + 1
                    // seconds.
                    if (SlowChatCMD.slowchat > 0) {
                        SlowChatCMD.getCooldown().put(profile.getUuid(), SlowChatCMD.slowchat + 1);

                        // Counts the cooldown down once per second until it runs out
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                // The entry is dropped and the timer ends once the count reaches
                                // zero or the entry is already gone.
                                if (SlowChatCMD.getCooldown().containsKey(profile.getUuid()) && SlowChatCMD.getCooldown().get(profile.getUuid()) > 0) {
                                    SlowChatCMD.getCooldown().put(profile.getUuid(), SlowChatCMD.getCooldown().get(profile.getUuid()) - 1);
                                } else {
                                    SlowChatCMD.getCooldown().remove(profile.getUuid());
                                    cancel();
                                }
                            }
                        }.runTaskTimer(hestia, 0L, 20L);
                    }
                } else {
                    event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("chat", "chat-disabled"));
                }
                // Every branch for a loaded profile ends cancelled. The server's own chat never
                // broadcasts, and delivery happens only through the sends above.
                event.setCancelled(true);
            }
        }
    }


    /**
     * Ends the grant prompt using what GrantCMD's maps hold for this staff member: target UUID,
     * colour-stripped rank name and the duration text. If the target or rank does not resolve,
     * nothing is sent or stored.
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
        // "Perm" in any case leaves the expiry null. Otherwise the expiry is now plus the parsed
        // length: 3,600,000 ms gives one hour from now.
        if (!GrantCMD.getExpire().get(player.getUniqueId()).equalsIgnoreCase("Perm")) {
            TimeUtil time = TimeUtil.parseString(GrantCMD.getExpire().get(player.getUniqueId()));
            long millis = time.toMilliseconds();
            expire = new Date(System.currentTimeMillis() + millis);
        }

        if (rank != null && profile != null) {
            // The confirmation is sent before the rank changes; bold is placed before italic here.
            player.sendMessage(hestia.getMessageUtil().fileM("rank", "set").replace("{player}", profile.getName()).replace("{rank}", rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + rank.getName()));
            // The previous rank is read before setRank so changeRank can compare old and new.
            Rank oldRank = profile.getRank(false);

            profile.setRank(rank.getName());
            hestia.getPermissionUtil().changeRank(oldRank, profile);
            profile.setExpireRank(expire);

            // History record holds rank name, added time, expiry, reason, target UUID and the
            // granting staff member's UUID. It is stored through the same MySQL or MongoDB switch.
            RankHistory rankHistory = new RankHistory(rank.getName(), new Date(), expire, reason, profile.getUuid(), player.getUniqueId());

            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                hestia.getRankHistoryMySQL().createHistory(rankHistory);
            } else {
                hestia.getRankHistoryMongoDB().createHistory(rankHistory);
            }

            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.grants-log.enabled")) {

            }
        }
    }
}
