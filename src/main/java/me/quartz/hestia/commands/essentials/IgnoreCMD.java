/*
 * Handles /ignore for players in three ways. With the name of an online player, it toggles that
 * exact name in the sender's profile ignore list. With the word list, it shows the list as
 * clickable chat components. With an offline name already on the list, it removes that name. The
 * list lives in the Profile found by the sender's UUID, and each change is written back through
 * setIgnoreList. The private message command checks these same lists before it delivers a message.
 */
package me.quartz.hestia.commands.essentials;

import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IgnoreCMD implements CommandExecutor {

    private Hestia hestia;

    public IgnoreCMD (Hestia hestia) {
        this.hestia = hestia;
    }

    @SuppressWarnings("Duplicates") @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /ignore [Player] / /ignore list (Ignore list - Has a TextComponent to remove people)
        if (command.getName().equalsIgnoreCase("ignore")) {
            // Permission is checked before the sender type, so a console without the permission
            // gets no-perms rather than only-players.
            if (sender.hasPermission("hestia.ignore")) {
                if (sender instanceof Player) {
                    final Player player = (Player) sender;
                    if (args.length > 0) {
                        // Only an online player with exactly this name is handled before the "list"
                        // keyword is checked.
                        final Player target = Bukkit.getPlayerExact(args[0]);
                        // A null profile ends the command with no reply at all, whatever the
                        // argument.
                        final Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                        if (profile != null) {
                            if (target != null) {
                                // Ignore add / remove
                                List<String> ignores = profile.getIgnoreList();
                                // Names are stored as the target's current name and compared as
                                // exact strings, so running /ignore twice on the same online
                                // player undoes the first run.
                                if (ignores.contains(target.getName())) {
                                    ignores.remove(target.getName());
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "unignored").replace("{player}", target.getName()));
                                } else {
                                    ignores.add(target.getName());
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "ignored").replace("{player}", target.getName()));
                                }
                                // Writes the changed list back to the profile after either branch.
                                profile.setIgnoreList(ignores);
                            } else {
                                // Reached only when no online player has this name.
                                if (args[0].equalsIgnoreCase("list")) {
                                    // Ignore list
                                    // Create two types of TextComponents depending on the loops number.
                                    TextComponent ignores = new TextComponent("");
                                    // The counter holds how many entries are still to come, so
                                    // only the last name is written without a separator. With
                                    // names A, B and C the counter reaches 2, 1 and 0, and only C
                                    // gets no ", ".
                                    int ignoretime = profile.getIgnoreList().size();
                                    for (String ignore : profile.getIgnoreList()) {
                                        ignoretime--;
                                        // Each entry is a red cross prefix that carries the hover
                                        // and click actions, followed by the name as a separate
                                        // plain component.
                                        TextComponent delete = new TextComponent(ChatColor.DARK_GRAY + "(" + ChatColor.DARK_RED + "\u2718" + ChatColor.DARK_GRAY + ") ");
                                        TextComponent extra;
                                        if (ignoretime == 0) {
                                            extra = new TextComponent(ignore);
                                        } else {
                                            extra = new TextComponent(ignore + ", ");
                                        }
                                        delete.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cRemove '" + ignore + "' from ignore list.")).create()));
                                        // Clicking reruns /ignore with the name, which removes it
                                        // whether or not that player is online.
                                        delete.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ignore " + ignore));
                                        ignores.addExtra(delete);
                                        ignores.addExtra(extra);
                                    }
                                    // Each line of the ignore-list template is sent in order. A
                                    // line containing {ignores} is replaced whole by the built
                                    // component line, so any other text on that line is not shown.
                                    // An empty list sends an empty component there.
                                    for (String string : hestia.getMessageUtil().fileMList("essentials", "ignore-list")) {
                                        if (string.contains("{ignores}")) {
                                            player.spigot().sendMessage(ignores);
                                        } else {
                                            // {amount} is the list size, for example 3 for A, B
                                            // and C.
                                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', string).replace("{amount}", profile.getIgnoreList().size() + ""));
                                        }
                                    }
                                } else if (profile.getIgnoreList().contains(args[0])) {
                                    // An offline name on the list is removed as stored.
                                    List<String> ignores = profile.getIgnoreList();
                                    // Matching is case-sensitive here, unlike the list keyword, so
                                    // the name must be typed exactly as it is stored.
                                    ignores.remove(args[0]);
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "unignored").replace("{player}", args[0]));
                                    profile.setIgnoreList(ignores);
                                } else {
                                    // Any other offline name gets player-not-found, including one
                                    // that is on the list but typed in different case.
                                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                                }
                            }
                        }
                    } else {
                        // With no arguments the usage line is sent; one placeholder gets the plain
                        // form, the other the form with the argument part in white.
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/ignore [Player]").replace("{usage-c}", "/ignore" + ChatColor.WHITE + " [Player]"));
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
