/*
 * Lifts a player's most recent blacklist. After the permission and argument checks it loads the
 * named profile and asks MySQL or MongoDB for that player's latest BLACKLIST punishment, choosing
 * the store by the "data-storage" setting. The words after the name become the reason, and a "-s"
 * flag makes the lift silent. A background thread sends the notices and starts one more thread for
 * each online player. The calling thread updates the punishment record right after starting that
 * thread, without waiting for it.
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

public class UnblacklistCMD implements CommandExecutor {

    /**
     * Plugin instance that supplies the config, both storage back ends and the message templates
     * used below.
     */
    private Hestia hestia;

    public UnblacklistCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other command name gets no reply but still returns true.
        if (command.getName().equalsIgnoreCase("unblacklist")) {
            if (sender.hasPermission("hestia.unblacklist")) {
                if (args.length > 0) {
                    // A null profile means the name is unknown, which leads to the "never-joined"
                    // reply at the end.
                    Profile target = Profile.getProfile(args[0], hestia);
                    if (target != null) {
                        Punishment punishment;
                        // Any "data-storage" value other than MySQL, compared without case, falls
                        // through to MongoDB.
                        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                            punishment = hestia.getPunishmentMySQL().getRecentPunishment(target.getUuid(), Type.BLACKLIST);
                        }else{
                            punishment = hestia.getPunishmentMongoDB().getRecentPunishment(target.getUuid(), Type.BLACKLIST);
                        }
                        // Null means no blacklist is on record to lift, so the sender is told
                        // "not-blacklisted" and nothing changes.
                        if(punishment != null) {
                            // Config defaults, used as they are when only the name is given.
                            String reason = hestia.getConfig().getString("punishment.unblacklist-reason");
                            boolean silent = hestia.getConfig().getBoolean("punishment.auto-silent");
                            if (args.length > 1) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 1; i < args.length; i++) {
                                    // A "-s" flag makes it silent; with the auto-silent setting it
                                    // is silent from the start, even with nothing after the name.
                                    if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.auto-silent")) {
                                        silent = true;
                                    }
                                    // A "-s" token adds only its space, so
                                    // ["Steve","appeal","ok","-s"] builds "appeal ok  " and
                                    // ["Steve","-s"] builds " ".
                                    sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                                }
                                // A reason made only of spaces, as from a lone "-s", falls back to
                                // the configured default.
                                if (sb.toString().trim().isEmpty()) {
                                    reason = hestia.getConfig().getString("punishment.unblacklist-reason");
                                } else {
                                    reason = sb.toString();
                                }
                            }
                            // Effectively final copies, because the lambdas below cannot capture
                            // the reassigned locals.
                            boolean finalSilent = silent;
                            String finalReason = reason;
                            new Thread(() -> {
                                Profile playerP = null;
                                if (sender instanceof Player) {
                                    // Console and other non-player senders keep a null profile, so
                                    // no sender rank is used for them.
                                    playerP = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                                }
                                Rank targetR = target.getRank(false);
                                Rank playerR = null;
                                if (playerP != null) {
                                    playerR = playerP.getRank(false);
                                }
                                // One thread per online player, so a slow profile lookup for one
                                // player does not hold up the others; none of them are joined.
                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    Rank finalPlayerR = playerR;
                                    new Thread(() -> {
                                        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                        // Staff get the hover message, and the "silent-" template
                                        // when silent, only if they have hestia.notify, a loaded
                                        // profile with alerts on, and "server.clickable-messages"
                                        // enabled. Everyone else, staff included when that setting
                                        // is off, gets the plain template, and only if the lift is
                                        // not silent.
                                        if (player.hasPermission("hestia.notify") && profile != null && profile.isAlerts() && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                            // With a sender rank, {player} is the rank colour plus
                                            // bold or italic codes and the sender's name. Without
                                            // one it is the "server.console" text with its &
                                            // colour codes translated, and the sender name is left
                                            // out.
                                            TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (finalSilent ? "silent-" : "") + "unblacklist")
                                                    .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "": "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "": "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                    .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                    .replace("{reason}", finalReason)
                                                    );
                                            // The hover shows only the reason.
                                            message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Reason: " + ChatColor.RED+ finalReason).create()));
                                            player.spigot().sendMessage(message);
                                        } else if(!finalSilent) {
                                            TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", "unblacklist")
                                                    .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "": "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "": "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                    .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                    .replace("{reason}", finalReason)
                                            );
                                            player.spigot().sendMessage(message);
                                        }
                                    }).start();
                                }
                            }).start();

                            // Runs on the calling thread while the notices may still be in flight.
                            // The unbanner is null when the command comes from the console.
                            punishment.setUnbanned_reason(reason, hestia);
                            punishment.setUnbanned(new Date(), hestia);
                            punishment.setUnbanner((sender instanceof Player ? ((Player) sender).getUniqueId() : null), hestia);
                        }else{
                            // The target exists but has no recent blacklist.
                            sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "not-blacklisted").replace("{player}", target.getName()));
                        }


                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));
                    }
                } else {
                    // Both usage forms are filled in, the second with white argument text after
                    // the command.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/unblacklist [Player] <Reason> <-s>").replace("{usage-c}", "/unblacklist" + ChatColor.WHITE + " [Player] <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always true, so Bukkit never prints the plugin.yml usage on top of these replies.
        return true;
    }

}
