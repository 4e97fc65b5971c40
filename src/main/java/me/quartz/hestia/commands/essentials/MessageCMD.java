/*
 * Sends a private message from one player to another and records each pair in a shared static map
 * of recent partners. The message goes through only when the target is found and visible to the
 * sender, neither side ignores the other, and both have private messages on. Each failed check
 * sends its own reply. Delivery runs in two scheduled tasks: the first shows the sender the
 * to-format line, and the second shows the target the from-format line, updates the recents map
 * and may play a sound.
 */
package me.quartz.hestia.commands.essentials;

import java.util.HashMap;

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

public class MessageCMD implements CommandExecutor {

    private Hestia hestia;
    /**
     * Maps each player to the last player they exchanged a message with. Entries are written in
     * both directions and no code here removes them.
     */
    private static HashMap<Player, Player> recents = new HashMap<Player, Player>();
    /**
     * The getter hands out the map itself, not a copy, so callers change the shared state
     * directly.
     */
    public static HashMap<Player, Player> getRecents() {
        return recents;
    }

    public MessageCMD (Hestia hestia) {
        this.hestia = hestia;
    }

    @SuppressWarnings("Duplicates") @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /message [Player] [Message]
        if (command.getName().equalsIgnoreCase("message")) {
            if (sender.hasPermission("hestia.message")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (args.length > 1) {
                        Player target = Bukkit.getPlayer(args[0]);
                        // && binds tighter than ||, so this reads as: target online and not
                        // vanished, or target online and sender has hestia.vanish. A vanished
                        // target looks not found to anyone without that permission.
                        if (target != null && !VanishCMD.getVanished().contains(target) || target != null && sender.hasPermission("hestia.vanish")) {
                            final StringBuilder sb = new StringBuilder();
                            // Words after the name are joined with a space after each, so the text
                            // sent keeps a trailing space.
                            for (int i = 1; i < args.length; i++) {
                                sb.append(args[i]).append(" ");
                            }
                            final Profile profileTarget = Profile.getProfile(target.getUniqueId(), hestia);
                            // The target's ignore list is checked first, so if both sides ignore
                            // each other the sender gets target-ignored.
                            if (profileTarget != null && !profileTarget.getIgnoreList().contains(player.getName())) {
                                if (profileTarget.isPm()) {
                                    final Profile profilePlayer = Profile.getProfile(player.getUniqueId(), hestia);
                                    // A missing sender profile gets player-ignored, the same reply
                                    // as when the sender ignores the target.
                                    if (profilePlayer != null && !profilePlayer.getIgnoreList().contains(target.getName())) {
                                        if (profilePlayer.isPm()) {
                                            // The two messages go out as tasks on the main thread,
                                            // the sender's first.
                                            Bukkit.getScheduler().runTask(hestia, () -> {
                                                // The rank is read when the task runs. Its colour
                                                // and any bold or italic codes style the target's
                                                // name in the to-format line.
                                                Rank targetRank = profileTarget.getRank(true);
                                                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                                        hestia.getConfig().getString("chat.to-format").replace("{player}", targetRank.getColor() + (targetRank.isBold() ? ChatColor.BOLD + "" : "") + (targetRank.isItalic() ? ChatColor.ITALIC + "" : "") + target.getName()).replace("{message}", sb.toString())));
                                            });
                                            Bukkit.getScheduler().runTask(hestia, () -> {
                                                Rank playerRank = profilePlayer.getRank(true);
                                                target.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                                        hestia.getConfig().getString("chat.from-format").replace("{player}", playerRank.getColor() + (playerRank.isBold() ? ChatColor.BOLD + "" : "") + (playerRank.isItalic() ? ChatColor.ITALIC + "" : "") + player.getName()).replace("{message}", sb.toString())));

                                                // Recents
                                                getRecents().put(player, target);
                                                // Writing both directions makes each player map to
                                                // the other, and a later message from either player
                                                // overwrites their entry.
                                                getRecents().put(target, player);

                                                if (profileTarget.isSounds()) {
                                                    // The sound plays for the target at the sender's
                                                    // location, at volume 10 and pitch 1.
                                                    target.playSound(player.getLocation(), Sound.SUCCESSFUL_HIT, 10, 1);
                                                }
                                            });
                                        } else {
                                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "player-togglepm"));
                                        }
                                    } else {
                                        sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "player-ignored"));
                                    }
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "target-togglepm"));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "target-ignored"));
                            }
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/message [Player] [Message]").replace("{usage-c}", "/message" + ChatColor.WHITE + " [Player] [Message]"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always true, so Bukkit never adds its own usage text.
        return true;
    }
}
