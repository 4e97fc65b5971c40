/*
 * Runs the blacklist command: it checks permission and arguments, looks up the target's profile by
 * name, and builds the reason and silent flag from the words after the name. The rest runs on a
 * worker thread. That thread compares the sender's and target's rank priorities, announces the
 * blacklist to online players, records a BLACKLIST punishment in the configured data store and
 * builds the kick screen. Kicks are handed back to the main server thread, where they are either
 * published on the Redis "kick" channel or carried out locally. The target is handled first, then,
 * from a second thread, each other profile the store returns for the target's IP address.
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

public class BlacklistCMD implements CommandExecutor {

    /**
     * Plugin instance, read on every call for config values, message files, storage back ends, the
     * Redis publisher and the scheduler.
     */
    private Hestia hestia;

    public BlacklistCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Always returns true, so the server never prints its own usage text. Each failure gets its
     * reply from the "general" or "punishment" message file.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other command name routed to this executor falls through to return true with no
        // reply.
        if (command.getName().equalsIgnoreCase("blacklist")) {
            if (sender.hasPermission("hestia.blacklist")) {
                if (args.length > 0) {
                    // A null result means no profile exists for this name, and the sender gets the
                    // "never-joined" message at the bottom.
                    Profile target = Profile.getProfile(args[0], hestia);

                    if (target != null) {
                        // Defaults for a bare "/blacklist Steve": the configured reason, and
                        // silent only when auto-silent is on.
                        String reason = hestia.getConfig().getString("punishment.blacklist-reason");
                        boolean silent = hestia.getConfig().getBoolean("punishment.auto-silent");
                        if (args.length > 1) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 1; i < args.length; i++) {
                                // A "-s" word makes the command silent. With
                                // "punishment.auto-silent" on it is silent from the start, even
                                // with no words after the name.
                                if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.auto-silent")) {
                                    silent = true;
                                }
                                // Each "-s" word is left out of the reason, and each word
                                // gets a trailing space. Args "Steve griefing -s" give reason
                                // "griefing  " with two spaces. Args "Steve -s" give " ", which
                                // falls back to the configured reason.
                                sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                            }
                            if (sb.toString().trim().isEmpty()) {
                                reason = hestia.getConfig().getString("punishment.blacklist-reason");
                            } else {
                                reason = sb.toString();
                            }
                        }

                        // Effectively final copies, because the lambdas below cannot capture the
                        // reassigned reason and silent variables.
                        boolean finalSilent = silent;
                        String finalReason = reason;
                        // Profile and rank lookups, announcements and the storage write run on a
                        // new thread, so onCommand returns straight away.
                        new Thread(() -> {
                            Profile playerP = null;

                            // Console and other non-player senders have no profile, so playerR
                            // stays null and the rank check below is skipped.
                            if (sender instanceof Player) {
                                playerP = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                            }

                            Rank targetR = target.getRank(false);
                            Rank playerR = null;

                            if (playerP != null) {
                                playerR = playerP.getRank(false);
                            }

                            // A sender whose rank priority is equal to or lower than the target's
                            // is refused unless they are op. For example, 10 against 10 is
                            // refused, while 20 against 10 goes ahead. If either rank is null,
                            // there is no check.
                            if (playerR != null && targetR != null && playerR.getPriority() <= targetR.getPriority()) {
                                if (!sender.isOp()) {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "no-higher"));
                                    return;
                                }
                            }

                            // Staff with "hestia.notify", alerts turned on and clickable messages
                            // enabled get a message with a hover showing the reason, using the
                            // "silent-blacklist" key when silent. Everyone else gets the plain
                            // "blacklist" message, and only when the command is not silent, so a
                            // silent blacklist reaches only those staff.
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                Rank finalPlayerR = playerR;
                                Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                if (player.hasPermission("hestia.notify") && profile != null && profile.isAlerts() && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                    // {player} becomes the sender's name in their rank colour with
                                    // bold and italic codes, or the configured console label when
                                    // the sender has no rank. {target} is the target's name after
                                    // its rank formatting, if it has a rank.
                                    TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (finalSilent ? "silent-" : "") + "blacklist").replace("{player}", finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))).replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName()).replace("{reason}", finalReason));
                                    message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Reason: " + ChatColor.RED + finalReason).create()));
                                    player.spigot().sendMessage(message);
                                } else if (!finalSilent) {
                                    TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", "blacklist").replace("{player}", finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))).replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName()).replace("{reason}", finalReason));
                                    player.spigot().sendMessage(message);
                                }
                            }

                            // The issuer UUID is null when the sender is not a player, and the
                            // third constructor argument is passed as null.
                            Punishment punishment = new Punishment(Type.BLACKLIST, new Date(), null, finalReason, target.getUuid(),(sender instanceof Player ? ((Player) sender).getUniqueId() : null));
                            // Any data-storage value other than "MySQL", in any case, sends the
                            // record to MongoDB.
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                hestia.getPunishmentMySQL().createHistory(punishment);
                            } else {
                                hestia.getPunishmentMongoDB().createHistory(punishment);
                            }

                            // The screen is built once from the "blacklist-screen" lines, with
                            // {reason} filled in, & colour codes translated and a newline after
                            // each line. The same text is reused for every IP-linked kick below.
                            StringBuilder screen = new StringBuilder();
                            for (String line : hestia.getMessageUtil().fileMList("punishment", "blacklist-screen")) {
                                screen.append(ChatColor.translateAlternateColorCodes('&', line
                                        .replace("{reason}", punishment.getReason()))).append("\n");
                            }

                            Profile finalPlayerP = playerP;
                            // Runs on the main server thread. playerP is copied first so the later
                            // lambdas can capture it.
                            Bukkit.getScheduler().runTask(hestia, () -> {
                                // Kick payload: "<name>/-/<screen>"
                                String post = target.getName() + "/-/" + screen.toString();
                                // With Redis sync the payload is only published, and no local kick
                                // happens here. With BungeeCord sync the target is kicked only if
                                // they are online on this server. Any other sync-storage value
                                // kicks no one.
                                if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                    hestia.getRedisManager().getRedisPublish().pub("kick", post);
                                } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                    if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                    }
                                    Player targetPlayer = Bukkit.getPlayer(target.getName());
                                    if (targetPlayer != null) {
                                        // Index 1 of the split is the screen part of the payload,
                                        // whose colour codes are translated again before the kick.
                                        targetPlayer.kickPlayer(ChatColor.translateAlternateColorCodes('&', post.split("/-/")[1]));
                                    }
                                }

                                if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.punishments-log.enabled")) {
                                }
                            });

                            // Kick every account sharing the target's IP address
                            new Thread(() -> {
                                // This thread starts while the target's own kick task may still be
                                // queued, so the order of the two sets of kicks is not fixed.
                                if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                    // Each profile returned for the target's IP gets its own kick
                                    // task on the main thread.
                                    for (Profile bannedIPProfile : hestia.getProfileMySQL().createPlayerIp(target.getIpAddress())) {
                                        // This is a reference comparison with the profile fetched
                                        // for the sender. For a console sender that profile is
                                        // null, so no returned profile is skipped.
                                        if (bannedIPProfile != finalPlayerP) {
                                            Bukkit.getScheduler().runTask(hestia, () -> {
                                                // Same payload format and dispatch as the target's
                                                // kick, using this profile's name.
                                                String post = bannedIPProfile.getName() + "/-/" + screen.toString();
                                                if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                                    hestia.getRedisManager().getRedisPublish().pub("kick", post);
                                                } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                                    if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                                    }
                                                    Player targetPlayer = Bukkit.getPlayer(bannedIPProfile.getName());
                                                    if (targetPlayer != null) {
                                                        targetPlayer.kickPlayer(ChatColor.translateAlternateColorCodes('&', post.split("/-/")[1]));
                                                    }
                                                }

                                                if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.punishments-log.enabled")) {
                                                }
                                            });

                                        }
                                    }
                                } else {
                                    // MongoDB branch. It matches the MySQL loop and differs only
                                    // in the lookup method.
                                    for (Profile bannedIPProfile : hestia.getProfileMongoDB().createPlayerFromIP(target.getIpAddress())) {
                                        if (bannedIPProfile != finalPlayerP) {
                                            Bukkit.getScheduler().runTask(hestia, () -> {
                                                String post = bannedIPProfile.getName() + "/-/" + screen.toString();
                                                if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                                    hestia.getRedisManager().getRedisPublish().pub("kick", post);
                                                } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                                    if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                                    }
                                                    Player targetPlayer = Bukkit.getPlayer(bannedIPProfile.getName());
                                                    if (targetPlayer != null) {
                                                        targetPlayer.kickPlayer(ChatColor.translateAlternateColorCodes('&', post.split("/-/")[1]));
                                                    }
                                                }

                                                if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.punishments-log.enabled")) {
                                                }
                                            });
                                        }
                                    }
                                }
                            }).start();
                        }).start();
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));
                    }
                } else {
                    // {usage} gets the plain syntax, and {usage-c} gets a version with the
                    // arguments shown in white.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/blacklist [Player] <Reason> <-s>").replace("{usage-c}", "/blacklist" + ChatColor.WHITE + " [Player] <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
