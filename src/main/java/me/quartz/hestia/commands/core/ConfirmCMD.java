/*
 * Turns a destructive rank, player-permission or server action into a clickable chat prompt: the
 * player types /confirm with an action name and its targets, and gets a green question whose hover
 * text names the target and whose click runs the real command as that player. Each action has its
 * own permission node and a minimum argument count, and the branches differ only in wording and in
 * the command they build. Nothing is changed here; the change happens only when the built command
 * runs. After any action, matched or not, the messages file is created through the shared utility.
 */
package me.quartz.hestia.commands.core;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.utils.Util;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ConfirmCMD implements CommandExecutor {

    /**
     * Plugin instance, used here only to pass to the messages-file utility.
     */
    private Hestia hestia;

    public ConfirmCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Always returns true, so Bukkit never prints the usage text from the plugin description.
     * Console senders, players without the matching permission, and actions missing their arguments get no reply.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Compares the registered command name, not the alias typed, so any alias of confirm
        // reaches the branches below.
        if (command.getName().equalsIgnoreCase("confirm")) {
            // The prompt needs Player.spigot() to send a clickable component, so other senders are
            // dropped here.
            if (sender instanceof Player) {
                // Action names in args[0] are matched case-insensitively; an unknown name falls
                // through every branch and only the file step runs.
                if (args.length > 0) {
                    // /Confirm DeleteRank
                    if (args[0].equalsIgnoreCase("deleterank")) {
                        // If They Have The Perms
                        if (sender.hasPermission("hestia.rank.delete") && args.length > 1) {
                            // Used To Make The Sender Confirm Through The Chat
                            TextComponent prompt = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aAre you sure you want to delete this rank?"));
                            // When They Hover Over It
                            prompt.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cDelete '" + args[1] + "'")).create()));
                            // When They Click It
                            prompt.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank delete " + args[1]));
                            ((Player) sender).spigot().sendMessage(prompt);
                        }
                    } else if (args[0].equalsIgnoreCase("clearrank")) {
                        // Only the prompt, hover text and clicked command differ between branches.
                        if (sender.hasPermission("hestia.rank.clear") && args.length > 1) {
                            TextComponent prompt = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aAre you sure you want to clear this rank?"));
                            prompt.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cClear '" + args[1] + "'")).create()));
                            prompt.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank clear " + args[1]));
                            ((Player) sender).spigot().sendMessage(prompt);
                        }
                    } else if (args[0].equalsIgnoreCase("delperm")) {
                        // Needs two targets: for /confirm delperm Admin fly the hover reads Remove
                        // permission 'fly' and the click runs /rank delperm Admin fly; further
                        // arguments are ignored.
                        if (sender.hasPermission("hestia.rank.delperm") && args.length > 2) {
                            TextComponent prompt = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aAre you sure you want to delete this permission?"));
                            prompt.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cRemove permission '" + args[2] + "'")).create()));
                            prompt.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank delperm " + args[1] + " " + args[2]));
                            ((Player) sender).spigot().sendMessage(prompt);
                        }
                    } else if (args[0].equalsIgnoreCase("delpermp")) {
                        // Same two-target shape as delperm, but under its own permission node and
                        // forwarded to /player delperm instead of /rank delperm.
                        if (sender.hasPermission("hestia.delperm") && args.length > 2) {
                            TextComponent prompt = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aAre you sure you want to delete this permission?"));
                            prompt.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cRemove permission '" + args[2] + "'")).create()));
                            prompt.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/player delperm " + args[1] + " " + args[2]));
                            ((Player) sender).spigot().sendMessage(prompt);
                        }
                    } else if (args[0].equalsIgnoreCase("uninherit")) {
                        // The hover names args[1], while both args[1] and args[2] are forwarded,
                        // in that order, to /rank uninherit.
                        if (sender.hasPermission("hestia.rank.uninherit") && args.length > 2) {
                            TextComponent prompt = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aAre you sure you want to uninherit this rank?"));
                            prompt.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cRemove inherit '" + args[1] + "'")).create()));
                            prompt.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank uninherit " + args[1] + " " + args[2]));
                            ((Player) sender).spigot().sendMessage(prompt);
                        }
                    } else if (args[0].equalsIgnoreCase("shutdown")) {
                        // Forwards args[1] as the target of /system runcmd with stop appended, so
                        // /confirm shutdown hub yields /system runcmd hub stop.
                        if (sender.hasPermission("hestia.system") && args.length > 1) {
                            TextComponent prompt = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aAre you sure you want to shutdown this?"));
                            prompt.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cRemove inherit '" + args[1] + "'")).create()));
                            prompt.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/system runcmd " + args[1] + " stop"));
                            ((Player) sender).spigot().sendMessage(prompt);
                        }
                    }

                    // Runs once per call with at least one argument, including when the permission
                    // or argument-count test above failed.
                    Util.createMessagesFile(hestia);
                }
            }
        }
        return true;
    }

}
