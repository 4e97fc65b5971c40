/*
 * Handles /helpop <reason> for players with hestia.helpop and sends a staff alert built from the
 * "helpop" template with the sender's rank colour and name, the reason and this server's name.
 * With Redis sync the alert is published on the "helpop" channel. With BungeeCord it goes to
 * online players on this server who have alerts on and hestia.notify. Each use starts a 60-second
 * per-player cooldown held in an in-memory map and counted down by a repeating task. Console
 * senders, players without a profile and players still on cooldown are refused.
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

public class HelpopCMD implements CommandExecutor {

    private Hestia hestia;
    /**
     * Maps player UUID to seconds left. An entry's presence, not its value, blocks the command,
     * and the map belongs to this executor instance only.
     */
    private HashMap<UUID, Integer> cooldown = new HashMap<>();

    public HelpopCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("helpop")) {
            if (sender.hasPermission("hestia.helpop")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // Even an entry already at 0 blocks the command until the timer removes it on
                    // its next run.
                    if (!cooldown.containsKey(player.getUniqueId())) {
                        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                        if (profile != null) {
                            if (args.length > 0) {
                                // The sender is told the report was sent before the alert is built
                                // or delivered.
                                sender.sendMessage(hestia.getMessageUtil().fileM("staff", "report-sent"));
                                StringBuilder reason = new StringBuilder();
                                // Each word gets a trailing space, so need help becomes "need help
                                // " in {reason}.
                                for (String arg: args){
                                    reason.append(arg).append(" ");
                                }
                                Rank rank = profile.getRank(true);
                                // {player} is the rank colour directly followed by the profile
                                // name; & codes are translated only when the alert is shown
                                // locally, not before publishing.
                                String message = hestia.getMessageUtil().fileM("staff", "helpop").replace("{player}",
                                        rank.getColor() + profile.getName())
                                        .replace("{reason}", reason.toString())
                                        .replace("{server}", hestia.getConfig().getString("server.server-name"));
                                if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                    hestia.getRedisManager().getRedisPublish().pub("helpop", message);
                                } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                    if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {

                                    }
                                    // Each online player is checked on a new thread of its own.
                                    // Both the profile's alerts flag and hestia.notify are needed,
                                    // and the sender also receives the alert if they qualify.
                                    for (Player players : Bukkit.getOnlinePlayers()) {
                                        new Thread(() -> {
                                            Profile profiles = Profile.getProfile(players.getUniqueId(), hestia);
                                            if (profiles != null && profiles.isAlerts()) {
                                                if (players.hasPermission("hestia.notify")) {
                                                    players.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                                                }
                                            }
                                        }).start();
                                    }
                                }
                                if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord")) {
                                    if (hestia.getConfig().getBoolean("discord.helpops-log.enabled")) {
                                    }
                                }
                                // Trace: the timer's first run is immediate and sets 59, and each
                                // later run, 20 ticks apart, subtracts one. The run at tick 1180
                                // sets 0, and the run at tick 1200 removes the entry and cancels
                                // the task, about 60 seconds after use.
                                cooldown.put(player.getUniqueId(), 60);
                                // Counts the cooldown down once per second and clears it at zero
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        if (cooldown.containsKey(player.getUniqueId())) {
                                            // Zero is reached one run before removal, so the
                                            // cooldown message can show 0 for up to a second.
                                            if (cooldown.get(player.getUniqueId()) == 0) {
                                                cooldown.remove(player.getUniqueId());
                                                cancel();
                                            } else {
                                                cooldown.put(player.getUniqueId(), cooldown.get(player.getUniqueId()) - 1);
                                            }
                                        }
                                    }
                                }.runTaskTimer(hestia, 0L, 20L);
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                                        .replace("{usage}", "/helpop [Reason]")
                                        .replace("{usage-c}", "/helpop " + ChatColor.WHITE
                                                + "[Reason]"));
                            }
                        } else {
                            // A player without a loaded profile is refused with the only-players
                            // message.
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                        }
                    } else {
                        // {time} is the number of seconds still stored, e.g. 42 means about 42
                        // seconds remain.
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "cooldown")
                                .replace("{time}", cooldown.get(player.getUniqueId()) + ""));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
