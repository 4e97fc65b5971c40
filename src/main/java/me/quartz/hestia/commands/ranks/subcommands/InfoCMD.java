/*
 * Shows a rank's details by walking the 'info' template lines from the rank message file in order.
 * For each line it rebuilds comma-separated permission and inheritance components, then picks one
 * outcome. A line holding {permissions} or {inheritances} is replaced wholly by that component. A
 * {manage} line becomes Delete and Clear buttons. Any other line is sent with its placeholders
 * filled. When server.clickable-messages is on, each entry also gets a cross button that goes
 * through /confirm with delperm or uninherit.
 */
package me.quartz.hestia.commands.ranks.subcommands;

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

public class InfoCMD implements IRankCMD {

    private Hestia hestia;

    public InfoCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if(sender.hasPermission("hestia.rank.info")) {
            if (args.length > 1) {
                Rank rank = Rank.getRank(args[1], hestia);
                if (rank != null) {
                    // Both components are rebuilt for every template line, including lines that
                    // use neither of them.
                    for(String string : hestia.getMessageUtil().fileMList("rank", "info")) {

                        TextComponent permissions = new TextComponent("");
                        // Counts down to find the last entry. With [a, b, c] it goes 2, 1, 0,
                        // giving 'a, ', 'b, ' and 'c' with no trailing comma.
                        int permissionsLeft = rank.getPermissions().size();

                        for(String permission : rank.getPermissions()) {
                            permissionsLeft--;

                            // The config flag is read again for every entry.
                            if(hestia.getConfig().getBoolean("server.clickable-messages")) {

                                TextComponent delete = new TextComponent(ChatColor.DARK_GRAY + "(" + ChatColor.DARK_RED + "\u2718" + ChatColor.DARK_GRAY + ") ");

                                TextComponent extra;
                                if (permissionsLeft == 0) {
                                    extra = new TextComponent(permission);
                                } else {
                                    extra = new TextComponent(permission + ", ");
                                }

                                delete.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        new ComponentBuilder(ChatColor.translateAlternateColorCodes
                                                ('&', "&cRemove permission '" + permission + "'")).create()));
                                // The click passes the rank first and the permission second.
                                delete.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/confirm delperm " + rank.getName() + " " + permission));

                                permissions.addExtra(delete);
                                permissions.addExtra(extra);
                                // continue skips the plain path below, so each entry is added only
                                // once.
                                continue;
                            }

                            TextComponent extra;
                            if (permissionsLeft == 0) {
                                extra = new TextComponent(permission);
                            } else {
                                extra = new TextComponent(permission + ", ");
                            }
                            permissions.addExtra(extra);
                        }

                        TextComponent inheritances = new TextComponent("");
                        int inheritancesLeft = rank.getInheritance().size();

                        // The inheritance list is handled the same way as permissions, including
                        // the countdown that leaves off the last comma.
                        for(String inheritance : rank.getInheritance()) {
                            inheritancesLeft--;

                            if(hestia.getConfig().getBoolean("server.clickable-messages")) {
                                TextComponent delete = new TextComponent(ChatColor.DARK_GRAY + "(" + ChatColor.DARK_RED + "\u2718" + ChatColor.DARK_GRAY + ") ");

                                TextComponent extra;
                                if (inheritancesLeft == 0) {
                                    extra = new TextComponent(inheritance);
                                } else {
                                    extra = new TextComponent(inheritance + ", ");
                                }

                                delete.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        new ComponentBuilder(ChatColor.translateAlternateColorCodes
                                                ('&', "&cRemove inheritance '" + inheritance + "'")).create()));
                                // Here the inheritance name comes first and the rank second, the
                                // reverse of the order in the delperm button.
                                delete.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/confirm uninherit " + inheritance + " " + rank.getName()));

                                inheritances.addExtra(delete);
                                inheritances.addExtra(extra);
                                continue;
                            }

                            TextComponent extra;
                            if (inheritancesLeft == 0) {
                                extra = new TextComponent(inheritance);
                            } else {
                                extra = new TextComponent(inheritance + ", ");
                            }
                            inheritances.addExtra(extra);
                        }

                        // A matching line is replaced by the component, and any other text on that
                        // line is not sent.
                        if(string.contains("{permissions}")) {
                            if(sender instanceof Player) {
                                ((Player) sender).spigot().sendMessage(permissions);
                            } else {
                                // Console gets the legacy colour-coded string. With an empty list
                                // the component holds no text, so an empty message is sent.
                                sender.sendMessage(permissions.toLegacyText());
                            }
                            continue;
                        }

                        // This is checked after {permissions}, so a line holding both placeholders
                        // shows only the permissions.
                        if(string.contains("{inheritances}")) {
                            if(sender instanceof Player) {
                                ((Player) sender).spigot().sendMessage(inheritances);
                            } else {
                                sender.sendMessage(inheritances.toLegacyText());
                            }
                            continue;
                        }

                        if(string.contains("{manage}")) {
                            // Console senders, and all senders when clickable messages are off,
                            // get nothing for this line through the outer continue.
                            if(hestia.getConfig().getBoolean("server.clickable-messages") && sender instanceof Player) {

                                TextComponent manage = new TextComponent("");

                                TextComponent space = new TextComponent(" ");
                                // The Delete hover ticks every item. The Clear hover below crosses
                                // out name, prefix, suffix and colour, in line with ClearCMD,
                                // which empties only the two lists.
                                TextComponent delete = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&cDelete&8]"));
                                delete.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&',
                                                "&cDelete '" + rank.getName()  + "'\n" +
                                                "&8[&a\u2714&8] &7Remove all Permissions\n" +
                                                "&8[&a\u2714&8] &7Remove all Inheritances\n" +
                                                " \n" +
                                                "&8[&a\u2714&8] &7Remove Name\n" +
                                                "&8[&a\u2714&8] &7Remove Prefix\n" +
                                                "&8[&a\u2714&8] &7Remove Suffix\n" +
                                                "&8[&a\u2714&8] &7Remove Color"))
                                        .create()));

                                // Both buttons go through /confirm, using deleterank or clearrank
                                // followed by the rank name.
                                delete.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/confirm deleterank " + rank.getName()));

                                TextComponent clear = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&eClear&8]"));
                                clear.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&',
                                                "&eClear '" + rank.getName() + "'\n" +
                                                "&8[&a\u2714&8] &7Remove all Permissions\n" +
                                                "&8[&a\u2714&8] &7Remove all Inheritances\n" +
                                                " \n" +
                                                "&8[&c\u2718&8] &7Remove Name\n" +
                                                "&8[&c\u2718&8] &7Remove Prefix\n" +
                                                "&8[&c\u2718&8] &7Remove Suffix\n" +
                                                "&8[&c\u2718&8] &7Remove Color"))
                                        .create()));

                                clear.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/confirm clearrank " + rank.getName()));

                                manage.addExtra(delete);
                                manage.addExtra(space);
                                manage.addExtra(clear);
                                ((Player) sender).spigot().sendMessage(manage);
                                continue;
                            }
                            continue;
                        }

                        // Colour codes are translated after the placeholders are filled, so &
                        // codes inside the prefix, suffix or template are all converted.
                        // {colored-rank} stacks the colour, then bold and italic codes when they
                        // are set, then the name.
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', string
                                                   .replace("{player}", sender.getName())
                                                   .replace("{rank}", rank.getName())
                                                   .replace("{colored-rank}", rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + rank.getName())
                                                   .replace("{rank-color}", rank.getColor() + "")
                                                   .replace("{priority}", rank.getPriority() + "")
                                                   .replace("{prefix}", rank.getPrefix() + "")
                                                   .replace("{suffix}", rank.getSuffix() + "")
                                                   .replace("{permissions-amount}", rank.getPermissions().size() + "")
                                                   .replace("{inheritances-amount}", rank.getInheritance().size() + "")));
                    }
                } else {
                    // An unknown rank gets this message instead of any template lines.
                    sender.sendMessage(hestia.getMessageUtil().fileM("rank", "doesnt-exist").replace("{rank}", args[1]));
                }
            } else {
                // This usage reply is sent when no rank name follows the subcommand.
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/rank info [Rank]")
                        .replace("{usage-c}", "/rank info" + ChatColor.WHITE + " [Rank]"));
            }
        } else {
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
