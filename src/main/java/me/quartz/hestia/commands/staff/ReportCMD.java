/*
 * Handles /report for players: the reporter names an online target and a reason, the report is
 * recorded on the target's profile and a formatted alert is sent to staff. Alerts go out over
 * Redis or, for BungeeCord sync storage, straight to online players who have alerts on and the
 * notify permission. After a report, the reporter's UUID is placed in a cooldown map that a
 * repeating Bukkit task counts down once per second until the entry is removed. While the entry
 * exists, every further /report from that player is refused with the remaining seconds.
 */
package me.quartz.hestia.commands.staff;

import java.util.HashMap;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ReportCMD implements CommandExecutor {
    private Hestia hestia;
    /**
     * Maps reporter UUID to the seconds left before they may report again; having any entry at all
     * is what blocks reporting, whatever its value.
     */
    private HashMap<UUID, Integer> cooldown = new HashMap<>();
    public ReportCMD(Hestia hestia) {
        this.hestia=hestia;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("report")) {
            if(sender.hasPermission("hestia.report")) {
                if(sender instanceof Player) {
                    Player player = (Player) sender;
                    if(!cooldown.containsKey(player.getUniqueId())) {
                        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                        if (profile != null) {
                            // At least two arguments are needed, the target name and one word of
                            // reason.
                            if (args.length > 1) {
                                // The target must be online on this server, because the lookup
                                // goes through the live player list before the stored profile is
                                // fetched.
                                Player target = Bukkit.getPlayer(args[0]);
                                if (target != null) {
                                    StringBuilder reason = new StringBuilder();
                                    // Words from index 1 on are joined with a trailing space each,
                                    // so "/report Bob flying fast" gives the reason "flying fast
                                    // ".
                                    for(int i = 1;i<args.length;i++) {
                                        reason.append(args[i]).append(" ");
                                    }
                                    Profile targetProfile = Profile.getProfile(target.getUniqueId(),hestia);
                                    if(targetProfile!=null) {
                                        targetProfile.addReport();
                                        sender.sendMessage(hestia.getMessageUtil().fileM("staff","report-sent"));
                                        // The reporter's and target's rank colours are put before
                                        // their names so the alert shows each in their rank
                                        // colour.
                                        Rank rank = profile.getRank(true);
                                        Rank targetRank = targetProfile.getRank(true);
                                        String message = hestia.getMessageUtil().fileM("staff","report")
                                                .replace("{player}",rank.getColor()+profile.getName())
                                                .replace("{target}",targetRank.getColor()+targetProfile.getName())
                                                .replace("{reason}",reason.toString())
                                                .replace("{server}",hestia.getConfig().getString("server.server-name"));
                                        // With Redis sync the alert is only published on the
                                        // "report" channel, and this branch sends nothing locally,
                                        // so delivery depends on whoever handles that channel.
                                        if(hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                            hestia.getRedisManager().getRedisPublish().pub("report",message);
                                        } else if(hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                            if(hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                            }
                                            // For BungeeCord sync, one new thread per online
                                            // player fetches that player's profile and sends the
                                            // alert only if alerts are enabled and they hold
                                            // hestia.notify.
                                            for(Player players : Bukkit.getOnlinePlayers()) {
                                                new Thread(() -> {
                                                    Profile profiles = Profile.getProfile(players.getUniqueId(), hestia);
                                                    if (profiles != null) {
                                                        if (profiles.isAlerts() && players.hasPermission("hestia.notify")) {
                                                            // Colour codes are translated here for each
                                                            // recipient, since the message itself keeps its raw
                                                            // '&' codes.
                                                            players.sendMessage(ChatColor.translateAlternateColorCodes('&',message));
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }

                                        if(hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.reports-log.enabled")) {
                                        }

                                        // The timer first runs at once, then every 20 ticks: the
                                        // value falls from 60 to 0 over 60 runs, and the 61st run,
                                        // about 60 seconds in at normal tick rate, removes the
                                        // entry and cancels the task.
                                        cooldown.put(player.getUniqueId(),60);
                                        new BukkitRunnable() {
                                            @Override
                                            public void run() {
                                                // The containsKey check keeps the task from reading
                                                // a missing entry, which would unbox null and throw.
                                                if(cooldown.containsKey(player.getUniqueId())) {
                                                    if(cooldown.get(player.getUniqueId())==0) {
                                                        cooldown.remove(player.getUniqueId());
                                                        this.cancel();
                                                    }else {
                                                        cooldown.put(player.getUniqueId(),cooldown.get(player.getUniqueId())-1);
                                                    }
                                                }
                                            }
                                        }.runTaskTimer(hestia,0,20);
                                    } else {
                                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                                    }
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/report [Player] [Reason]").replace("{usage-c}", "/report " + ChatColor.WHITE + "[Player] [Reason]"));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                        }
                    } else {
                        // The reply shows the seconds currently stored for this player, which the
                        // running timer keeps lowering.
                        sender.sendMessage(hestia.getMessageUtil().fileM("general","cooldown").replace("{time}",cooldown.get(player.getUniqueId())+""));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Returning true on every path keeps Bukkit from also printing the plugin.yml usage.
        return true;
    }
}
