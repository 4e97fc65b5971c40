package me.quartz.hestia.commands.tags;

import java.util.HashMap;

import me.quartz.hestia.Hestia;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Dispatcher for /tag. Subcommands are registered by name and looked up ignoring case; each
 * checks its own permission.
 */
public class TagCMD implements CommandExecutor {

    private Hestia hestia;
    public TagCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    private HashMap<String, ITagCMD> commands = new HashMap<>();

    public void register(String name, ITagCMD cmd) {
        commands.put(name, cmd);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (args.length > 0) {
            for (String s : commands.keySet()) {
                if (s.equalsIgnoreCase(args[0])) {
                    // The full array goes on, so the subcommand reads its parameters from index 1.
                    commands.get(s).onCommand(sender, cmd, commandLabel, args);
                    return true;
                }
            }
        }
        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/tag [create|delete|prefix]").replace("{usage-c}", "/tag" + ChatColor.WHITE + " [create|delete|prefix]"));
        return true;
    }
}
