/*
 * Renames the plugin at runtime: the arguments are joined into a new name, written by reflection
 * into the private name field of the loaded plugin description, stored under the plugin key of the
 * settings config and saved to disk, and the sender is then told the old name was deactivated and
 * the new one activated. Later reads of the description's name, such as the header of /hestiacore,
 * see the new value.
 */
package me.quartz.hestia.commands.core;

import java.io.IOException;
import java.lang.reflect.Field;

import me.quartz.hestia.Hestia;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public class CustomizeCMD implements CommandExecutor {

    private Hestia hestia;

    public CustomizeCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("customize")) {
            if (sender.hasPermission("hestia.customize")) {
                if (args.length > 0) {
                    String name = null;
                    StringBuilder sb = new StringBuilder();
                    // Adding The Name.
                    for (String s : args) {
                        // Each word gets a trailing space, so the arguments My Core give the name
                        // "My Core " with that space kept in the field, the saved setting and the
                        // messages.
                        sb.append(s).append(" ");
                    }
                    try {
                        // Getting The Plugin Description File.
                        PluginDescriptionFile description = hestia.getDescription();

                        // Getting The Private Name Field.
                        Field field = PluginDescriptionFile.class.getDeclaredField("name");
                        // Used To Access It
                        field.setAccessible(true);
                        // The old name is read before it is overwritten so the deactivation line
                        // can show it.
                        name = field.get(description).toString();
                        field.set(description, sb.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Saving The Name
                    hestia.getSettingsFile().getSettingsConfig().set("plugin", sb.toString());
                    try {
                        hestia.getSettingsFile().getSettingsConfig().save(hestia.getSettingsFile().getSettingsFile());
                    } catch (IOException e) {
                    }

                    sender.sendMessage(" ");
                    sender.sendMessage(ChatColor.GRAY + "Customizing your core..");
                    sender.sendMessage(" ");
                    sender.sendMessage(ChatColor.GRAY + name + " has been " + ChatColor.RED + "de-activated!");
                    sender.sendMessage(ChatColor.GRAY + sb.toString() + " has been " + ChatColor.GREEN + "activated!");
                    sender.sendMessage(" ");
                } else {
                    // {usage} keeps the registered name's case, while {usage-c} lowercases it and
                    // colours the placeholder white.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/" + command.getName() + " [Name]")
                            .replace("{usage-c}", "/" + command.getName().toLowerCase() + ChatColor.WHITE + " [Name]"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }

}
