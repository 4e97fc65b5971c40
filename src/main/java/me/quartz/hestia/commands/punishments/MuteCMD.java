/*
 * Handles the mute command. On the calling thread it checks permissions, resolves the target
 * profile and reads an optional duration, a reason and a silent flag from the arguments. The rest
 * runs on a new thread. There the sender's rank is compared with the target's, each online player
 * is handled on a thread of its own, and a MUTE punishment is written to the storage named by the
 * data-storage setting. Staff with hestia.notify, alerts on and clickable messages enabled get a
 * hover with reason and duration, while other players get a plain notice unless the mute is
 * silent.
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

public class MuteCMD implements CommandExecutor {

    /**
     * Plugin instance that supplies config, messages, profile and rank lookups, and punishment
     * storage.
     */
    private Hestia hestia;

    public MuteCMD(Hestia hestia) {
        this.hestia = hestia;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("mute")) {
            // Either permission gets past this point. Permanent mutes also need hestia.mute,
            // checked further down.
            if (sender.hasPermission("hestia.mute") || sender.hasPermission("hestia.tempmute")) {
                if (args.length > 0) {
                    // The target is looked up by name before any thread starts; a null profile
                    // ends the command with the never-joined message.
                    Profile target = Profile.getProfile(args[0], hestia);
                    if (target != null) {
                        // These config defaults stand when only a player name is given, since
                        // argument parsing below is skipped.
                        String reason = hestia.getConfig().getString("punishment.mute-reason");
                        boolean silent = hestia.getConfig().getBoolean("punishment.auto-silent");
                        // Stays null unless a duration is parsed. Null is treated as permanent
                        // both in the permission check below and in the stored punishment.
                        Date expire = null;
                        if (args.length > 1) {
                            int argI = 1;
                            // When args[1] passes TimeUtil.check, it is read as a duration and the
                            // expiry becomes now plus that many milliseconds. Reason words then
                            // start at index 2 instead of 1.
                            if (TimeUtil.check(args[1])) {
                                TimeUtil time = TimeUtil.parseString(args[1]);
                                long millis = time.toMilliseconds();
                                expire = new Date(System.currentTimeMillis() + millis);
                                argI++;
                            }
                            // Reason parsing runs for a timed mute, or for an untimed one only
                            // with hestia.mute. A sender holding only hestia.tempmute with no
                            // duration skips it and is refused by the permanent-mute check below.
                            // Example: /mute Steve <time> spam -s with a valid time gives argI 2,
                            // reason "spam " and silent true.
                            if ((argI == 1 && sender.hasPermission("hestia.mute")) || (argI == 2)) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = argI; i < args.length; i++) {
                                    // A "-s" word marks the mute silent; with auto-silent enabled
                                    // it is silent from the start.
                                    if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.auto-silent")) {
                                        silent = true;
                                    }
                                    // Each "-s" word is left out of the reason. Each word gets a
                                    // trailing space, so a custom reason always ends in a space.
                                    sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                                }
                                // If every word was "-s", only spaces remain, so the config reason
                                // is put back.
                                if (!sb.toString().trim().isEmpty()) {
                                    reason = sb.toString();
                                } else {
                                    reason = hestia.getConfig().getString("punishment.mute-reason");
                                }
                            }
                        }
                        // No expire means a permanent mute, which needs hestia.mute.
                        if (expire == null && !sender.hasPermission("hestia.mute")) {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
                            return true;
                        }

                        // Effectively final copies, so the lambdas below can capture the values
                        // chosen above.
                        boolean finalSilent = silent;
                        String finalReason = reason;
                        Date finalExpire = expire;
                        new Thread(() -> {
                            Profile playerP = null;
                            // Console and other non-player senders get no profile and so no rank,
                            // which lets them past the priority check.
                            if (sender instanceof Player) {
                                playerP = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                            }
                            Rank targetR = target.getRank(false);
                            Rank playerR = null;
                            if (playerP != null) {
                                playerR = playerP.getRank(false);
                            }
                            // Blocks a sender whose rank priority is at or below the target's,
                            // unless the sender is op; if either rank is missing the mute goes
                            // ahead. Example: sender 10 against target 10 is refused, 11 against
                            // 10 passes.
                            if (playerR != null && targetR != null &&  playerR.getPriority() <= targetR.getPriority() && !sender.isOp()) {
                                sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "no-higher"));
                                return;
                            }
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                // Copied on each pass so the inner lambda captures an effectively
                                // final value.
                                Rank finalPlayerR = playerR;
                                new Thread(() -> {

                                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                    if (player.hasPermission("hestia.notify") && profile != null && profile.isAlerts() && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                        // The message key joins optional prefixes, so a silent
                                        // timed mute reads "silent-temp-mute" and a plain
                                        // permanent one "mute". {player} becomes the sender's name
                                        // in rank colour and style, or the configured console name
                                        // when the sender has no rank.
                                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (finalSilent ? "silent-" : "") + (finalExpire != null ? "temp-" : "") + "mute")
                                                .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() :
                                                        ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                .replace("{reason}", finalReason));
                                        // The hover duration is the remaining milliseconds plus
                                        // one second, formatted by TimeUtil; a null expiry shows
                                        // "Perm".
                                        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Reason: " + ChatColor.RED + finalReason + "\n" + ChatColor.YELLOW + "Duration: " + ChatColor.RED + (finalExpire != null ? TimeUtil.toString(finalExpire.getTime() + 1000 - new Date().getTime()) : "Perm")).create()));
                                        player.spigot().sendMessage(message);
                                    } else {
                                        // Players outside the notify path only get the "temp-mute"
                                        // or "mute" key, and get nothing at all when the mute is
                                        // silent.
                                        if (!finalSilent) {
                                            TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (finalExpire != null ? "temp-" : "") + "mute")
                                                    .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() :
                                                            ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                    .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                    .replace("{reason}", finalReason));
                                            player.spigot().sendMessage(message);
                                        }
                                    }
                                }).start();
                            }

                            // The added date is now, and the executor UUID is null for non-player
                            // senders.
                            Punishment punishment = new Punishment(Type.MUTE, new Date(), finalExpire, finalReason, target.getUuid(), (sender instanceof Player ? ((Player) sender).getUniqueId() : null));
                            // A data-storage value of "MySQL", in any case, selects MySQL; any
                            // other value sends the record to MongoDB.
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                hestia.getPunishmentMySQL().createHistory(punishment);
                            } else {
                                hestia.getPunishmentMongoDB().createHistory(punishment);
                            }

                            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-Discord") && hestia.getConfig().getBoolean("discord.punishments-log.enabled")) {
                            }
                        }).start();
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));

                    }
                } else {
                    // The usage text comes in a plain form and a coloured form for the message
                    // template to choose from.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/mute [Player] <Time> <Reason> <-s>").replace("{usage-c}", "/mute" + ChatColor.WHITE + " [Player] <Time> <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
