/*
 * Lifts a player's most recent ban for /unban [Player] <Reason> <-s>, from console as well as from
 * players. It loads the target Profile by name, fetches the latest BAN record from the MySQL or
 * MongoDB store, and builds the reason and silent flag from the arguments and config defaults.
 * Announcements go out from a background thread that starts one more thread per online player.
 * Meanwhile the calling thread records the removal reason, time and remover on the punishment.
 * Staff with alerts see silent unbans; other players see only non-silent ones.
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

public class UnbanCMD implements CommandExecutor {

    private Hestia hestia;

    public UnbanCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("unban")) {
            if(sender.hasPermission("hestia.unban")) {
                // There is no sender-type check, so console can unban; the unbanner is then stored
                // as null.
                if(args.length > 0) {
                    Profile target = Profile.getProfile(args[0], hestia);
                    if(target != null) {
                        Punishment punishment;
                        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                            // A null result means the target has no ban to lift, which leads to
                            // the not-banned reply.
                            punishment = hestia.getPunishmentMySQL().getRecentPunishment(target.getUuid(), Type.BAN);
                        } else {
                            punishment = hestia.getPunishmentMongoDB().getRecentPunishment(target.getUuid(), Type.BAN);
                        }
                        if (punishment != null) {
                            // These config defaults stand when only the player name is given.
                            String reason = hestia.getConfig().getString("punishment.unban-reason");
                            boolean silent = hestia.getConfig().getBoolean("punishment.auto-silent");
                            if (args.length > 1) {
                                StringBuilder sb = new StringBuilder();
                                // Starts at index 1 because index 0 is the target's name.
                                for (int i = 1; i < args.length; i++) {
                                    // A "-s" argument makes the unban silent. With auto-silent
                                    // enabled it is silent from the start, even with no extra
                                    // arguments.
                                    if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.auto-silent")) {
                                        silent = true;
                                    }
                                    // Each "-s" word is left out; "re-set" stays as it is. Each
                                    // word gets a trailing space, so the stored reason ends in a
                                    // space.
                                    sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                                }
                                // A reason that is blank after stripping falls back to the config
                                // default. For example, "/unban Name -s" yields " " and so uses
                                // the default reason.
                                if(sb.toString().trim().isEmpty()) {
                                    reason = hestia.getConfig().getString("punishment.unban-reason");
                                } else {
                                    reason = sb.toString();
                                }
                            }
                            // Copied into final locals so the lambdas below can capture them.
                            final boolean finalSilent = silent;
                            final String finalReason = reason;
                            // Profile and rank lookups run off the command thread. With a console
                            // sender playerP stays null, so {player} shows the server.console
                            // name.
                            new Thread(() -> {
                                Profile playerP = null;
                                if(sender instanceof Player) {
                                    playerP = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                                }
                                Rank targetR = target.getRank(false);
                                Rank playerR = null;
                                if(playerP != null) {
                                    playerR = playerP.getRank(false);
                                }
                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    final Rank finalPlayerR = playerR;
                                    // One thread per online player, each loading that player's
                                    // Profile to decide which message, if any, it gets.
                                    new Thread(() -> {
                                        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                        // The staff message needs all four conditions:
                                        // hestia.notify, a loaded profile, alerts on and clickable
                                        // messages enabled. Any other player falls to the plain
                                        // branch, which fires only for non-silent unbans, so on a
                                        // silent unban they get nothing.
                                        if(player.hasPermission("hestia.notify") && profile != null && profile.isAlerts() && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                            // The message key is silent-unban or unban. {player}
                                            // and {target} are prefixed with the rank's colour
                                            // plus bold and italic codes when set; a target
                                            // without a rank shows the bare name.
                                            TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (finalSilent ? "silent-" : "") + "unban")
                                                    .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                    .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                    .replace("{reason}", finalReason));
                                            // Hovering over the message shows the reason.
                                            message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Reason: " + ChatColor.RED + finalReason).create()));
                                            player.spigot().sendMessage(message);
                                        } else if(!finalSilent) {
                                            // Always uses the non-silent unban text and has no
                                            // hover.
                                            TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", "unban")
                                                    .replace("{player}", (finalPlayerR != null ? finalPlayerR.getColor() + (finalPlayerR.isBold() ? ChatColor.BOLD + "" : "") + (finalPlayerR.isItalic() ? ChatColor.ITALIC + "" : "") + sender.getName() : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))))
                                                    .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                                    .replace("{reason}", finalReason));
                                            player.spigot().sendMessage(message);
                                        }
                                    }).start();
                                }
                            }).start();
                            // These writes run on the command thread right after the broadcast
                            // thread starts, so they are not ordered against the announcements. A
                            // null unbanner (console) is shown under the console name in
                            // StaffHistoryCMD.
                            punishment.setUnbanned_reason(reason, hestia);
                            punishment.setUnbanned(new Date(), hestia);
                            punishment.setUnbanner(sender instanceof Player ? ((Player) sender).getUniqueId() : null, hestia);
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "not-banned").replace("{player}", target.getName()));
                        }
                    } else {
                        // No Profile for the given name yields the never-joined reply.
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/unban [Player] <Reason> <-s>").replace("{usage-c}", "/unban" + ChatColor.WHITE + " [Player] <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Every path returns true, so Bukkit never adds its own usage reply.
        return true;
    }
}
