/*
 * Issues a warning and stores a new WARN punishment instead of lifting one. After the name comes
 * an optional duration, if TimeUtil.check accepts args[1], then reason words and an optional "-s"
 * flag. A background thread first compares rank priorities and stops with "no-higher" if the
 * sender does not outrank the target. If the check passes, it starts one notice thread per online
 * player and then saves the record to MySQL or MongoDB, as "data-storage" selects. Only the name
 * lookup and argument parsing happen on the calling thread.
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

public class WarnCMD implements CommandExecutor {

    /**
     * Plugin instance giving access to the config, the storage back ends and the messages.
     */
    private Hestia hestia;

    public WarnCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Other command names get no reply, yet still return true.
        if (command.getName().equalsIgnoreCase("warn")) {
            if (sender.hasPermission("hestia.warn")) {
                if (args.length > 0) {
                    Profile target = Profile.getProfile(args[0], hestia);
                    if (target != null) {
                        String reason = hestia.getConfig().getString("punishment.warn-reason");
                        // Silence defaults to "punishment.warn-silent", not the auto-silent
                        // setting the unwarn-style commands use.
                        boolean silent = hestia.getConfig().getBoolean("punishment.warn-silent");
                        // Stays null unless a duration is parsed. The record then has no expiry,
                        // and the hover shows "Perm".
                        Date expire = null;
                        if (args.length > 1) {
                            int argI = 1;
                            // If args[1] is not a duration it is kept as the first word of the
                            // reason, since argI stays 1.
                            if (TimeUtil.check(args[1])) {
                                TimeUtil time = TimeUtil.parseString(args[1]);
                                long millis = time.toMilliseconds();
                                // Expiry is now plus the parsed length; a duration of 3,600,000 ms
                                // puts it one hour ahead.
                                expire = new Date(System.currentTimeMillis() + millis);
                                argI++;
                            }
                            StringBuilder sb = new StringBuilder();
                            // The reason words start after the duration if one was taken. The
                            // "punishment.warn-silent" setting makes every warn silent, with or
                            // without such words.
                            for (int i = argI; i < args.length; i++) {
                                if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.warn-silent")) {
                                    silent = true;
                                }
                                // "-s" adds only its space, so "/warn Steve 1h -s" builds " " and
                                // falls back to the default reason below.
                                sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                            }
                            if (sb.toString().trim().isEmpty()) {
                                reason = hestia.getConfig().getString("punishment.warn-reason");
                            } else {
                                reason = sb.toString();
                            }
                        }
                        // Effectively final copies that the thread lambdas can capture.
                        boolean finalSilent = silent;
                        String finalReason = reason;
                        Date finalExpire = expire;
                        // Everything from here runs after onCommand has returned, so a "no-higher"
                        // reply reaches the sender a moment later.
                        new Thread(() -> {
                            Profile playerP = null;
                            if (sender instanceof Player) {
                                playerP = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                            }
                            Rank targetR = target.getRank(false);
                            Rank playerR = null;
                            if (playerP != null) {
                                playerR = playerP.getRank(false);
                            }
                            // The check applies only when both sender and target have a rank, so
                            // console and unranked parties skip it, as do ops. Equal priority is
                            // refused: 10 against 10 stops here, while 11 against 10 goes on.
                            if (playerR != null && targetR != null && playerR.getPriority() <= targetR.getPriority() && !sender.isOp()) {
                                sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "no-higher"));
                                // Returning here sends no notices and saves no record.
                                return;
                            }
                            // Notice threads start before the record is created, and none of them
                            // are awaited.
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                Rank finalPlayerR = playerR;
                                new Thread(() -> {
                                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                    // Qualifying staff get the hover message and the "silent-"
                                    // template when silent. Everyone else sees the plain template
                                    // only when the warn is not silent.
                                    if (player.hasPermission("hestia.notify") && profile != null && profile.isAlerts() && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                        // Without a sender rank, {player} becomes the translated
                                        // "server.console" text instead of the sender's name.
                                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (finalSilent ? "silent-" : "") + "warn")
                                                .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "": "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "": "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                .replace("{reason}", finalReason)
                                                );
                                        // The time left is expire + 1000 - now. For an expiry
                                        // 3,600,000 ms out, checked 50 ms later, that is 3,600,000
                                        // + 1000 - 50 = 3,600,950 ms, which is passed to
                                        // TimeUtil.toString.
                                        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Reason: " + ChatColor.RED+ finalReason + "\n" + ChatColor.YELLOW + "Duration: " + ChatColor.RED + (finalExpire != null ? TimeUtil.toString((finalExpire.getTime() + 1000) - (new Date()).getTime()) : "Perm")).create()));
                                        player.spigot().sendMessage(message);
                                    } else if(!finalSilent) {
                                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", "warn")
                                                .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "": "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "": "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                .replace("{reason}", finalReason)
                                        );
                                        player.spigot().sendMessage(message);
                                    }
                                }).start();
                            }
                            // The record holds the issue time, the optional expiry, the reason
                            // (with any trailing spaces), the target, and the issuer's UUID, or
                            // null for console.
                            Punishment punishment = new Punishment(Type.WARN, new Date(), finalExpire, finalReason, target.getUuid(), (sender instanceof Player ? ((Player)sender).getUniqueId() : null));
                            if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")){
                                // The record is stored as a new history entry in the chosen back
                                // end.
                                hestia.getPunishmentMySQL().createHistory(punishment);
                            }else{
                                hestia.getPunishmentMongoDB().createHistory(punishment);
                            }
                            if(hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.punishments-log.enabled")){
                            }
                        }).start();
                    } else {
                        // The name was not found as a profile.
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));
                    }
                } else {
                    // The usage text lists the optional time before the reason.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/warn [Player] <Time> <Reason> <-s>").replace("{usage-c}", "/warn" + ChatColor.WHITE + " [Player] <Time> <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always true, so Bukkit never shows its own usage message.
        return true;
    }

}
