/*
 * Lifts a player's most recent mute by the same lookup and argument parsing as the unblacklist
 * command, using the "punishment.unmute-reason" default. Unlike the unblacklist command, it
 * resolves ranks, sends every notice and updates the record in turn on the calling thread. So the
 * record changes only after each online player has been handled.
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

public class UnmuteCMD implements CommandExecutor {

    /**
     * Plugin instance used for the config, the storage back ends and the message templates.
     */
    private Hestia hestia;

    public UnmuteCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Other command names are ignored, but the method still returns true.
        if (command.getName().equalsIgnoreCase("unmute")) {
            if (sender.hasPermission("hestia.unmute")) {
                if (args.length > 0) {
                    Profile target = Profile.getProfile(args[0], hestia);
                    if (target != null) {
                        Punishment punishment;
                        // MySQL is chosen by a case-insensitive match; any other value means
                        // MongoDB.
                        if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                            punishment = hestia.getPunishmentMySQL().getRecentPunishment(target.getUuid(), Type.MUTE);
                        }else{
                            punishment = hestia.getPunishmentMongoDB().getRecentPunishment(target.getUuid(), Type.MUTE);
                        }
                        // A null result means there is no mute to lift, so the sender gets
                        // "not-muted".
                        if(punishment != null) {
                            String reason = hestia.getConfig().getString("punishment.unmute-reason");
                            // The auto-silent setting seeds the silent flag here, so a bare
                            // "/unmute Steve" is silent as well.
                            boolean silent = hestia.getConfig().getBoolean("punishment.auto-silent");
                            // The words after the name join into the reason, each followed by a
                            // space. The auto-silent setting makes the unmute silent even when
                            // no such words exist.
                            if (args.length > 1) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 1; i < args.length; i++) {
                                    if (args[i].equalsIgnoreCase("-s") || hestia.getConfig().getBoolean("punishment.auto-silent")) {
                                        silent = true;
                                    }
                                    // Tokens equal to "-s" add only a space. For example,
                                    // ["Steve","spam","-s"] gives the reason "spam  ", with its
                                    // trailing spaces kept.
                                    sb.append(args[i].equalsIgnoreCase("-s") ? "" : args[i]).append(" ");
                                }
                                // A space-only reason means only flags were given, so the default
                                // reason is kept.
                                if (sb.toString().trim().isEmpty()) {
                                    reason = hestia.getConfig().getString("punishment.unmute-reason");
                                } else {
                                    reason = sb.toString();
                                }
                            }
                            // These profile and rank lookups run on the calling thread, before any
                            // message goes out.
                            Profile playerP = null;
                            if (sender instanceof Player) {
                                playerP = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                            }
                            Rank targetR = target.getRank(false);
                            Rank playerR = null;
                            if (playerP != null) {
                                playerR = playerP.getRank(false);
                            }
                            // Each player is handled in turn on this thread, so the record updates
                            // below wait for the whole loop.
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                                // The hover message with the optional "silent-" template needs the
                                // notify permission, a profile with alerts on, and clickable
                                // messages enabled. Anyone failing that gets the plain template
                                // only when the unmute is not silent.
                                if (player.hasPermission("hestia.notify") && profile != null && profile.isAlerts() && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                    // The rank colour and style codes go in front of the sender's
                                    // name. With no rank the bare name is used, so console shows
                                    // its own sender name rather than the "server.console" text.
                                    TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", (silent ? "silent-" : "") + "unmute")
                                            .replace("{player}", (playerR != null ? playerR.getColor() + (playerR.isBold() ? ChatColor.BOLD + "": "") + (playerR.isItalic() ? ChatColor.ITALIC + "": "") : "") + sender.getName())
                                            .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                            .replace("{reason}", reason)
                                            );
                                    // The hover shows only the reason.
                                    message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.YELLOW + "Reason: " + ChatColor.RED + reason).create()));
                                    player.spigot().sendMessage(message);
                                } else if(!silent) {
                                    TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("punishment", "unmute")
                                            .replace("{player}", (playerR != null ? playerR.getColor() + (playerR.isBold() ? ChatColor.BOLD + "": "") + (playerR.isItalic() ? ChatColor.ITALIC + "": "") : "") + sender.getName())
                                            .replace("{target}", (targetR != null ? targetR.getColor() + (targetR.isBold() ? ChatColor.BOLD + "" : "") + (targetR.isItalic() ? ChatColor.ITALIC + "" : "") : "") + target.getName())
                                            .replace("{reason}", reason)
                                    );
                                    player.spigot().sendMessage(message);
                                }
                            }
                            // The reason is stored first, then the unbanner (null for console),
                            // then the time of the lift.
                            punishment.setUnbanned_reason(reason, hestia);
                            punishment.setUnbanner((sender instanceof Player ? ((Player) sender).getUniqueId() : null), hestia);
                            punishment.setUnbanned(new Date(), hestia);
                        }else{
                            // The target exists but holds no recent mute.
                            sender.sendMessage(hestia.getMessageUtil().fileM("punishment", "not-muted").replace("{player}" , target.getName()));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined").replace("{player}", args[0]));
                    }
                } else {
                    // Shown when no player name is given.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/unmute [Player] <Reason> <-s>").replace("{usage-c}", "/unmute" + ChatColor.WHITE + " [Player] <Reason> <-s>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always true, so Bukkit never adds the plugin.yml usage text.
        return true;
    }


}
