/*
 * Sends a private reply to the player recorded as the sender's latest conversation partner in
 * MessageCMD's shared recents map. Before sending, the reply is refused when the partner is
 * vanished (unless the sender has hestia.vanish), or when either side ignores the other, has
 * private messages off, or has no loaded profile. Delivery runs as two main-thread tasks. The
 * first shows the sender the chat.to-format line. The second shows the target the chat.from-format
 * line, records each player as the other's partner, and plays a hit sound to the target if their
 * profile has sounds on.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.staff.vanish.VanishCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReplyCMD implements CommandExecutor {

    private Hestia hestia;

    public ReplyCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check command
        if (command.getName().equalsIgnoreCase("reply")) {
            // Check permission of the command
            if (sender.hasPermission("hestia.reply")) {
                // Check if the sender is a player
                if (sender instanceof Player) {
                    Player player = (Player) sender;

                    if (args.length > 0) {
                        // getOrDefault with a null default behaves like get; a sender who never
                        // messaged anyone gets the no-reply message.
                        Player target = MessageCMD.getRecents().getOrDefault(player, null);

                        // A vanished partner can be replied to only by senders holding
                        // hestia.vanish; to others, the partner looks like no partner at all.
                        if (target != null && (!VanishCMD.getVanished().contains(target) || sender.hasPermission("hestia.vanish"))) {
                            StringBuilder sb = new StringBuilder();

                            // Every word is followed by a space, so the message text always ends
                            // with one trailing space.
                            for (String arg : args) {
                                sb.append(arg).append(" ");
                            }

                            Profile profileTarget = Profile.getProfile(target.getUniqueId(), hestia);

                            if (profileTarget != null) {
                                // The target's ignore list is checked by the sender's current
                                // name, and the sender's list by the target's name, so name
                                // changes affect the match.
                                if (!profileTarget.getIgnoreList().contains(player.getName())) {
                                    if (profileTarget.isPm()) {
                                        Profile profilePlayer = Profile.getProfile(player.getUniqueId(), hestia);

                                        if (profilePlayer != null) {
                                            if (!profilePlayer.getIgnoreList().contains(target.getName())) {
                                                if (profilePlayer.isPm()) {
                                                    // Both sends are handed to the scheduler as sync
                                                    // tasks, so they run on the main server thread on a
                                                    // later tick, not inside this call.
                                                    Bukkit.getScheduler().runTask(hestia, () -> {
                                                        // The rank is read when the task runs, not when the
                                                        // command was typed.
                                                        Rank targetRank = profileTarget.getRank(true);

                                                        // The format's {player} becomes the plain name and
                                                        // {player-color} the rank-styled name; {message} is
                                                        // substituted before & codes are translated, so
                                                        // players can color their replies.
                                                        player.sendMessage(ChatColor
                                                                .translateAlternateColorCodes('&',
                                                                        hestia.getConfig().getString("chat.to-format")
                                                                                .replace("{player}", target.getName())
                                                                                .replace("{player-color}",
                                                                                        targetRank.getColor()
                                                                                                + (targetRank.isBold()
                                                                                                ? ChatColor.BOLD + ""
                                                                                                : "")
                                                                                                + (targetRank.isItalic()
                                                                                                ? ChatColor.ITALIC + ""
                                                                                                : "")
                                                                                                + target.getName())
                                                                                .replace("{message}", sb.toString())));
                                                    });

                                                    Bukkit.getScheduler().runTask(hestia, () -> {
                                                        Rank playerRank = profilePlayer.getRank(true);

                                                        target.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                                                hestia.getConfig().getString("chat.from-format")
                                                                        .replace("{player}", player.getName())
                                                                        .replace("{player-color}",
                                                                                playerRank.getColor() + (playerRank.isBold()
                                                                                        ? ChatColor.BOLD + ""
                                                                                        : "")
                                                                                        + (playerRank.isItalic()
                                                                                        ? ChatColor.ITALIC + ""
                                                                                        : "")
                                                                                        + player.getName())
                                                                        .replace("{message}", sb.toString())));

                                                        // The partner entries are written in both
                                                        // directions, so either player can /reply to the
                                                        // other; they change only once this task runs.
                                                        MessageCMD.getRecents().put(player, target);
                                                        MessageCMD.getRecents().put(target, player);

                                                        if (profileTarget.isSounds()) {
                                                            // The sound plays at the sender's location, at
                                                            // volume 10 and pitch 1, and only the target hears
                                                            // it.
                                                            target.playSound(player.getLocation(), Sound.SUCCESSFUL_HIT,
                                                                    10.0F, 1.0F);
                                                        }
                                                    });
                                                } else {
                                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "player-togglepm"));
                                                }
                                            } else {
                                                sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "player-ignored"));
                                            }
                                        } else {
                                            // A missing sender profile gets the same
                                            // player-ignored reply as a real ignore.
                                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "player-ignored"));
                                        }
                                    } else {
                                        sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "target-togglepm"));
                                    }
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "target-ignored"));
                                }
                            } else {
                                // A missing target profile is reported as target-ignored, so the
                                // sender cannot tell the two cases apart.
                                sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "target-ignored"));
                            }

                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "no-reply").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/reply [Message]").replace("{usage-c}", "/reply" + ChatColor.WHITE + " [Message]"));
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
