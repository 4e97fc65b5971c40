/*
 * Shows players an info panel with the plugin's current name, an author line, the version and,
 * when no 16-character license is configured, a fork notice; the same command with reload and the
 * hestia.reload permission instead reloads the messages and main config and re-initialises
 * storage. Console senders only get the only-players message, even for reload.
 */
package me.quartz.hestia.commands.core;

import me.quartz.hestia.Hestia;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HestiaCoreCMD implements CommandExecutor {

    private Hestia hestia;

    public HestiaCoreCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("hestiacore")) {
            if (sender instanceof Player) {
                // The panel is the fallback: a player lacking hestia.reload who types reload sees
                // the panel, not an error.
                if (args.length == 0 || !args[0].equalsIgnoreCase("reload") || !sender.hasPermission("hestia.reload")) {
                    sender.sendMessage(ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "--------------------------");
                    sender.sendMessage(ChatColor.LIGHT_PURPLE + hestia.getDescription().getName() + " Core");
                    sender.sendMessage(ChatColor.LIGHT_PURPLE + " ");

                    TextComponent first = new TextComponent(ChatColor.LIGHT_PURPLE + "Created By: ");
                    TextComponent second = new TextComponent(ChatColor.WHITE + "ExampleDev#0000");

                    // The link is attached only when clickable messages are enabled; otherwise the
                    // author name is plain text.
                    if (hestia.getConfig().getBoolean("server.clickable-messages")) {
                        second.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "Private"));
                    }

                    // Appending second to first sends both colours as one chat line through the
                    // Spigot component API.
                    first.addExtra(second);
                    ((Player) sender).spigot().sendMessage(first);

                    sender.sendMessage(ChatColor.LIGHT_PURPLE + "Version: " + ChatColor.WHITE + hestia.getDescription().getVersion());
                    sender.sendMessage(ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "--------------------------");

                    // Also shown when the license key is absent from the config.
                    if (!hestia.getConfig().contains("license") || hestia.getConfig().getString("license").length() != 16) {
                        sender.sendMessage(ChatColor.RED.toString() + "Forked By Example Dev Team");
                        sender.sendMessage(ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "--------------------------");
                    }
                } else {
                    sender.sendMessage(ChatColor.GRAY + "Reloading...");

                    if (hestia.getMessagesFile() != null) {
                        hestia.getMessagesFile().reloadConfig();
                    }
                    hestia.reloadConfig();

                    // With no database connection the whole plugin enable sequence runs again;
                    // when connected, only a MySQL setup is re-registered, and a connected MongoDB
                    // setup is left as is.
                    if (!hestia.isConenctedToDB()) {
                        hestia.onEnable();
                    } else if (hestia.getMySQL() != null) {
                        hestia.registerDatabase();
                    }

                    sender.sendMessage(ChatColor.GREEN + "Successfully reloaded ExampleCore. " + ChatColor.GRAY + "(" + ChatColor.GREEN + "License" + ChatColor.GRAY + ", " + ChatColor.GREEN + "MySQL" + ChatColor.GRAY + " & " + ChatColor.GREEN + "Files" + ChatColor.GRAY + ")");
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
            }
        }
        return true;
    }

}
