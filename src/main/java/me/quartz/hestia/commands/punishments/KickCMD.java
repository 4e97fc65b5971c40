/*
 * Runs the kick command for a player who is online on this server. It checks permission, takes the
 * reason and silent flag from the words after the name, and builds the kick screen on the calling
 * thread. A worker thread then loads both profiles and refuses a sender whose rank priority is not
 * above the target's unless they are op. It sends each online player's notice from its own thread
 * and records a KICK punishment in the configured store. The kick itself is handed back to the
 * main thread and only happens if the target is still online.
 */
package me.quartz.hestia.commands.punishments;

import java.util.Date;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.data.system.rank.Rank;

import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KickCMD implements CommandExecutor {

    /**
     * Plugin instance, used for config, messages, storage and the scheduler.
     */
    private Hestia hestia;

    public KickCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Always returns true, and each failure is answered with a message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("kick")) {
            if (sender.hasPermission("hestia.kick")) {
                if (args.length > 0) {
                    // Only online players can be matched here. A null result sends
                    // "player-not-found" with the typed name.
                    Player target = Bukkit.getPlayer(args[0]);

                    if (target != null) {
                        // Defaults used when no words follow the name: the configured kick reason,
                        // and silent only when auto-silent is on.
                        String reason = hestia.getConfig().getString("punishment.kick-reason");
                        boolean silent = hestia.getConfig().getBoolean("punishment.auto-silent");
                        if (args.length > 1) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 1; i < args.length; i++) {
                                // A "-s" word makes the kick silent. With "punishment.auto-silent"
                                // on it is silent from the start, even with no reason words.
                                if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.auto-silent")) {
                                    silent = true;
                                }
                                // Each "-s" word is left out and each word gets a trailing
                                // space. Args "Steve -s" give " ", which falls back to the
                                // configured kick reason.
                                sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                            }
                            if (sb.toString().trim().isEmpty()) {
                                reason = hestia.getConfig().getString("punishment.kick-reason");
                            } else {
                                reason = sb.toString();
                            }
                        }

                        boolean finalSilent = silent;
                        String finalReason = reason;

                        // The screen is built before the thread starts, with colour codes
                        // translated. Its {reason} placeholder is left in and filled at kick time.
                        StringBuilder screen = new StringBuilder();
                        for (String line : hestia.getMessageUtil().fileMList("punishment", "kick-screen")) {
                            screen.append(ChatColor.translateAlternateColorCodes('&', line)).append("\n");
                        }

                        // Lookups, notices and the storage write run off the main thread, and only
                        // the kick is scheduled back.
                        new Thread(() -> {
                            Profile playerP = null;

                            if (sender instanceof Player) {
                                playerP = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                            }

                            // The target's profile is loaded by UUID from whichever store
                            // data-storage selects, with MongoDB used for any value other than
                            // "MySQL".
                            Profile targetP = null;
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                targetP = hestia.getProfileMySQL().createPlayer(target.getUniqueId());
                            } else {
                                targetP = hestia.getProfileMongoDB().createPlayer(target.getUniqueId());
                            }

                            Rank playerR = null;
                            Rank targetR = null;

                            if (playerP != null) {
                                playerR = playerP.getRank(false);
                            }
                            if (targetP != null) {
                                targetR = targetP.getRank(false);
                            }

                            // A sender whose rank priority is equal to or lower than the target's
                            // is refused unless op. For example, 5 against 5 is refused, while 6
                            // against 5 goes ahead. If either rank is null, as for console
                            // senders, there is no check.
                            if (playerR != null && targetR != null && playerR.getPriority() <= targetR.getPriority()) {
                                if (!sender.isOp()) {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "no-higher"));
                                    return;
                                }
                            }

                            // Each player's notice is sent from a separate new thread. Notices can
                            // therefore arrive in any order, both among themselves and relative to
                            // the history write and the kick.
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                Rank finalPlayerR = playerR;
                                Rank finalTargetR = targetR;
                                new Thread(() -> {
                                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                    // Staff with "hestia.notify", alerts turned on and clickable
                                    // messages enabled get the "silent-kick" or "kick" text with a
                                    // reason hover. Others get "kick" only when the command is not
                                    // silent.
                                    if (player.hasPermission("hestia.notify") && profile != null && profile.isAlerts() && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (finalSilent ? "silent-" : "") + "kick").replace("{player}", finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))).replace("{target}", (finalTargetR != null ? finalTargetR.getColor() + (finalTargetR.isBold() ? ChatColor.BOLD + "" : "") + (finalTargetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName()).replace("{reason}", finalReason));
                                        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Reason: " + ChatColor.RED + finalReason).create()));
                                        player.spigot().sendMessage(message);
                                    } else if (!finalSilent) {
                                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", "kick").replace("{player}", finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))).replace("{target}", (finalTargetR != null ? finalTargetR.getColor() + (finalTargetR.isBold() ? ChatColor.BOLD + "" : "") + (finalTargetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName()).replace("{reason}", finalReason));
                                        player.spigot().sendMessage(message);
                                    }
                                }).start();
                            }

                            // The issuer UUID is null for console senders, and the third
                            // constructor argument is null.
                            Punishment punishment = new Punishment(Type.KICK, new Date(), null, finalReason, target.getUniqueId(), (sender instanceof Player ? ((Player) sender).getUniqueId() : null));
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                hestia.getPunishmentMySQL().createHistory(punishment);
                            } else {
                                hestia.getPunishmentMongoDB().createHistory(punishment);
                            }
                            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.punishments-log.enabled")) {
                            }

                            // The kick runs on the main thread. The isOnline check covers a target
                            // who left while the worker ran.
                            Bukkit.getScheduler().runTask(hestia, () -> {
                                if (target.isOnline()) {
                                    // {reason} is filled in here, and colour codes are translated
                                    // a second time so that any codes inside the reason also
                                    // apply.
                                    target.kickPlayer(ChatColor.translateAlternateColorCodes('&', screen.toString().replace("{reason}", finalReason)));
                                }
                            });
                        }).start();
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                    }
                } else {
                    // {usage} gets the plain syntax, and {usage-c} gets the arguments shown in
                    // white.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/kick [Player] <Reason> <-s>").replace("{usage-c}", "/kick" + ChatColor.WHITE + " [Player] <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
