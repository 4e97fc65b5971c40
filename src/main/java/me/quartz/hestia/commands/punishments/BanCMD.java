/*
 * Handles /ban, which records a permanent or timed ban against a stored profile, tells online
 * players and removes the target from the server. The main thread parses the name, optional
 * duration, reason and -s flag, and checks permissions. The rest runs on a new thread, which
 * compares ranks, starts one notifier thread per online player, writes the punishment to MySQL or
 * MongoDB and builds the ban screen. The kick is handed back to the main thread through the Bukkit
 * scheduler, then published over Redis or done locally depending on sync-storage.
 */
package me.quartz.hestia.commands.punishments;

import java.util.Date;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.utils.TimeUtil;

import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BanCMD implements CommandExecutor {

    private Hestia hestia;

    public BanCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("ban")) {

            // Either permission lets a sender in; what hestia.tempban alone allows is narrowed
            // further down, once it is known whether a duration was given.
            if (sender.hasPermission("hestia.ban") || sender.hasPermission("hestia.tempban")) {

                if (args.length > 0) {

                    // Looked up by name from stored profiles, so the target need not be online;
                    // null means no profile exists and is answered with never-joined.
                    Profile target = Profile.getProfile(args[0], hestia);

                    if (target != null) {

                        // Defaults used when no reason words follow, e.g. /ban Steve gives the
                        // configured ban-reason and a permanent ban.
                        String reason = hestia.getConfig().getString("punishment.ban-reason");
                        boolean silent = hestia.getConfig().getBoolean("punishment.auto-silent");
                        Date expire = null;

                        if (args.length > 1) {

                            int argI = 1;
                            // A duration is recognised only in the second argument. If
                            // TimeUtil.check rejects it, it becomes the first word of the reason
                            // and expire stays null, meaning permanent.
                            if (TimeUtil.check(args[1])) {

                                TimeUtil time = TimeUtil.parseString(args[1]);
                                long millis = time.toMilliseconds();
                                expire = new Date(System.currentTimeMillis() + millis);

                                ++argI;
                            }

                            // Reads as (argI == 1 && has hestia.ban) || argI == 2. Reason words
                            // are parsed whenever a duration was given, but without one only
                            // hestia.ban holders get a custom reason.
                            if (argI == 1 && sender.hasPermission("hestia.ban") || argI == 2) {

                                StringBuilder sb = new StringBuilder();
                                for (int i = argI; i < args.length; i++) {

                                    // A "-s" anywhere after the name marks the ban silent;
                                    // punishment.auto-silent makes it silent from the start.
                                    if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.auto-silent")) {
                                        silent = true;
                                    }

                                    // -s is dropped from the reason but still leaves a space. e.g.
                                    // /ban Steve 1d griefing -s gives argI 2 and the reason
                                    // "griefing  " with trailing spaces, marked silent, if
                                    // TimeUtil accepts 1d.
                                    sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                                }

                                // When every word after the name was -s, the builder holds only
                                // spaces, so the configured reason is used instead.
                                if (!sb.toString().trim().isEmpty()) {
                                    reason = sb.toString();
                                } else {
                                    reason = hestia.getConfig().getString("punishment.ban-reason");
                                }
                            }
                        }

                        // A sender with only hestia.tempban must supply a duration; a permanent
                        // ban needs hestia.ban.
                        if (expire == null && !sender.hasPermission("hestia.ban")) {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
                            return true;
                        }

                        // Copied into effectively final locals so the lambdas below can capture
                        // them.
                        boolean finalSilent = silent;
                        String finalReason = reason;
                        Date finalExpire = expire;

                        // Everything from here runs on a new thread, so profile lookups and the
                        // storage write happen off the server's main thread.
                        new Thread(() -> {

                            // Stays null for the console or a player without a profile. That skips
                            // the rank check below and makes {player} fall back to server.console.
                            Profile playerP = null;
                            if (sender instanceof Player) {
                                playerP = Profile.getProfile(((Player)sender).getUniqueId(), hestia);
                            }

                            Rank targetR = target.getRank(false);
                            Rank playerR = null;
                            if (playerP != null) {
                                playerR = playerP.getRank(false);
                            }

                            if (playerR != null && targetR != null) {
                                // The sender's priority must be strictly greater, e.g. 60 may ban
                                // 50, but 50 may not ban 50. Ops bypass this, and the check is
                                // skipped when either rank is null.
                                if (playerR.getPriority() <= targetR.getPriority() && !sender.isOp()) {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "no-higher"));
                                    return;
                                }
                            }

                            for (Player player : Bukkit.getOnlinePlayers()) {

                                Rank finalPlayerR = playerR;
                                // One thread per online player, each loading that player's profile
                                // to decide which form of the notice they get.
                                new Thread(() -> {
                                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                    // Staff with hestia.notify and alerts on get the notice even
                                    // for silent bans, with keys like silent-temp-ban and a hover
                                    // showing reason and duration. This branch also needs
                                    // server.clickable-messages.
                                    if (player.hasPermission("hestia.notify") && profile != null && profile.isAlerts()
                                            && hestia.getConfig().getBoolean("server.clickable-messages")) {

                                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment",
                                                (finalSilent ? "silent-": "") + ((finalExpire != null) ? "temp-" : "") + "ban")
                                                .replace("{player}", (finalPlayerR != null) ? finalPlayerR.getColor() +
                                                        ((finalPlayerR.isBold()) ? ChatColor.BOLD + "" : "") +
                                                        ((finalPlayerR.isItalic()) ? ChatColor.ITALIC + "" : "") + sender.getName() :
                                                        ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console")))
                                                .replace("{target}", (targetR != null) ? targetR.getColor() +
                                                        ((targetR.isBold()) ? ChatColor.BOLD + "" : "") +
                                                        ((targetR.isItalic()) ? ChatColor.ITALIC + "" : "") + target.getName() :
                                                        ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console")))
                                                .replace("{reason}", finalReason));
                                        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW +
                                                "Reason: " + ChatColor.RED + finalReason + "\n" + ChatColor.YELLOW + "Duration: "
                                                + ChatColor.RED + ((finalExpire != null) ? TimeUtil.toString(finalExpire.getTime() + 1000 - new Date().getTime()): "Perm")).create()));
                                        player.spigot().sendMessage(message);

                                    } else if (!finalSilent){
                                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment",
                                                ((finalExpire != null) ? "temp-" : "") + "ban")
                                                .replace("{player}", (finalPlayerR != null) ? finalPlayerR.getColor() +
                                                        ((finalPlayerR.isBold()) ? ChatColor.BOLD + "" : "") +
                                                        ((finalPlayerR.isItalic()) ? ChatColor.ITALIC + "" : "") + sender.getName() :
                                                        ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console")))
                                                .replace("{target}", (targetR != null) ? targetR.getColor() +
                                                        ((targetR.isBold()) ? ChatColor.BOLD + "" : "") +
                                                        ((targetR.isItalic()) ? ChatColor.ITALIC + "" : "") + target.getName() :
                                                        ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console")))
                                                .replace("{reason}", finalReason));
                                        player.spigot().sendMessage(message);
                                    }
                                }).start();

                            }

                            // Issued now and expiring at finalExpire, or never when that is null;
                            // the issuer UUID is null for console bans.
                            Punishment punishment = new Punishment(Type.BAN, new Date(), finalExpire, finalReason,
                                    target.getUuid(), (sender instanceof Player) ? ((Player)sender).getUniqueId() : null);
                            // Any data-storage value other than MySQL, ignoring case, goes to
                            // MongoDB.
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                hestia.getPunishmentMySQL().createHistory(punishment);
                            } else {
                                hestia.getPunishmentMongoDB().createHistory(punishment);
                            }

                            StringBuilder sb = new StringBuilder();
                            // Picks ban-screen or temp-ban-screen and joins its lines, each
                            // colour-translated and followed by a newline, filling {reason} and
                            // the time left in {expire}.
                            for (String line : hestia.getMessageUtil().fileMList("punishment",
                                    (((punishment.getExpired() == null) ? "" : "temp-") + "ban-screen"))) {
                                sb.append(ChatColor.translateAlternateColorCodes('&', line.replace("{reason}", punishment.getReason())
                                        .replace("{expire}", (punishment.getExpired() == null) ? "Never" :
                                                TimeUtil.toString(punishment.getExpired().getTime() - new Date().getTime())))).append("\n");
                            }

                            // kickPlayer has to run on the server's main thread, so the kick is
                            // scheduled back there.
                            Bukkit.getScheduler().runTask(hestia, () -> {
                                // Name and screen are joined with /-/ as a separator; the local
                                // branch splits on it and takes the second piece as the kick
                                // message.
                                String post = target.getName() + "/-/" + sb.toString();
                                if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                    // With Redis the post is only published on the kick channel;
                                    // no local kick happens in this branch.
                                    hestia.getRedisManager().getRedisPublish().pub("kick", post);
                                } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {

                                    if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                    }

                                    // Only a player online on this server is kicked; for any other
                                    // target nothing more happens here.
                                    Player player = Bukkit.getPlayer(target.getName());
                                    if (player != null) {
                                        player.kickPlayer(ChatColor.translateAlternateColorCodes('&', post.split("/-/")[1]));
                                    }
                                }

                            });

                            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord")
                                    && hestia.getConfig().getBoolean("discord.punishments-log.enabled")) {
                            }

                        }).start();

                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined")
                            .replace("{player}", args[0]));
                    }

                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/ban [Player] <Time> <Reason> <-s>")
                        .replace("{usage-c}", "/ban" + ChatColor.WHITE + " [Player] <Time> <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always true, so Bukkit never prints the plugin.yml usage; rejected bans also end here
        // after their message.
        return true;
    }
}
