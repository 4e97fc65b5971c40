/*
 * Empties a rank's permission and inheritance lists, takes the removed entries off online holders
 * through the permission util, and records what was removed so that a later showp or showi
 * argument can list it. The removed lists sit in two maps keyed by rank name. The maps live only
 * in this instance, and a later clear of the same rank overwrites the earlier record. Players get
 * clickable replies whose button reruns this command with showp or showi. Console senders get
 * plain text.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClearCMD implements IRankCMD {

    private Hestia hestia;

    /**
     * Maps a rank name to the permission list that the last clear took from that rank. The showp
     * branch reads it back.
     */
    private HashMap<String, List<String>> permissions = new HashMap<>();
    /**
     * Maps a rank name to the inheritance list that the last clear took from that rank. The showi
     * branch reads it back.
     */
    private HashMap<String, List<String>> inheritances = new HashMap<>();

    public ClearCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.clear")) {
            // args[0] is the subcommand word itself, so the rank name is args[1] and an optional
            // showp or showi is args[2].
            if(args.length > 1) {
                Rank rank = Rank.getRank(args[1], hestia);
                if (rank != null) {
                    if(args.length > 2) {
                        // The show variants only read the stored maps and return before anything
                        // is cleared. Any other third word falls through to a normal clear.
                        if(args[2].equalsIgnoreCase("showp")) {
                            // If this instance has never cleared the rank, the branch prints
                            // nothing and still returns.
                            if(this.permissions.containsKey(rank.getName())) {
                                sender.sendMessage(ChatColor.YELLOW + "Removed Permissions:");
                                for(String permission : this.permissions.get(rank.getName())) {
                                    sender.sendMessage(ChatColor.GRAY + "- " + permission);
                                }
                            }
                            return true;
                        } else if(args[2].equalsIgnoreCase("showi")) {
                            // The header is sent before the map lookup, so a rank with no record
                            // still gets the header with nothing under it.
                            sender.sendMessage(ChatColor.YELLOW + "Removed Inheritances:");
                            if(this.inheritances.containsKey(rank.getName())) {
                                for (String inheritance : this.inheritances.get(rank.getName())) {
                                    sender.sendMessage(ChatColor.GRAY + "- " + inheritance);
                                }
                            }
                            return true;
                        }
                    }
                    // The rank's current list objects are stored before fresh empty lists are set,
                    // so each map keeps the old entries.
                    this.permissions.put(rank.getName(), rank.getPermissions());
                    rank.setPermissions(new ArrayList<>());

                    this.inheritances.put(rank.getName(), rank.getInheritance());
                    rank.setInheritance(new ArrayList<>());

                    // The removed entries are taken from online holders only after the lists are
                    // replaced, because the permission util skips nodes the rank still holds.
                    for(String permission : this.permissions.get(rank.getName())) {
                        hestia.getPermissionUtil().removePermToRank(rank, permission);
                    }
                    // Inheritance entries are rank names. An entry that no longer resolves to a
                    // loaded rank is skipped instead of uninherited.
                    for(String inherit : this.inheritances.get(rank.getName())) {
                        Rank parent = Rank.getRank(inherit, hestia);
                        if (parent != null) hestia.getPermissionUtil().uninheritToRank(rank, parent);
                    }

                    if(sender instanceof Player) {
                        // {show} is blanked in the text. When the template contained it, a [Show]
                        // button is appended after the whole message, not at the placeholder's
                        // position.
                        TextComponent message = new TextComponent(hestia.getMessageUtil().fileM("rank", "clear-perm").replace("{rank}", args[1]).replace("{show}", ""));
                        if(hestia.getMessageUtil().fileM("rank", "clear-perm").contains("{show}")) {
                            TextComponent show = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&aS&ah&ao&aw&8]"));
                            // Clicking runs '/rank clear <rank> showp', which lands in the showp
                            // branch above. The button for inheritances below uses showi.
                            show.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank clear " + rank.getName() + " showp"));
                            show.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.GREEN + "Show Removed Permissions.").create()));
                            message.addExtra(show);
                        }
                        ((Player) sender).spigot().sendMessage(message);

                        message = new TextComponent(hestia.getMessageUtil().fileM("rank", "clear-inheritance").replace("{rank}", args[1]).replace("{show}", ""));
                        if(hestia.getMessageUtil().fileM("rank", "clear-inheritance").contains("{show}")) {
                            TextComponent show = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&aS&ah&ao&aw&8]"));
                            show.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank clear " + rank.getName() + " showi"));
                            show.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.GREEN + "Show Removed Inheritances.").create()));
                            message.addExtra(show);
                        }
                        ((Player) sender).spigot().sendMessage(message);
                    } else {
                        // Console cannot click, so {show} is simply removed from both templates.
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "clear-perm").replace("{rank}", args[1]).replace("{show}", ""));
                        sender.sendMessage(hestia.getMessageUtil().fileM("rank", "clear-inheritance").replace("{rank}", args[1]).replace("{show}", ""));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                // {usage} takes the plain form, and {usage-c} takes the form with the argument
                // part in white.
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank clear [Rank]")
                        .replace("{usage-c}", "/rank clear" + ChatColor.WHITE + " [Rank]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
