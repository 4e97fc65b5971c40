// Stand-in for the server's own commands (Bukkit 1.8.8's stop, plugins and version): a command the host answers itself.
package org.bukkit.craftbukkit.v1_8_R3.command;

import java.util.Arrays;
import java.util.function.BiConsumer;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** Needs the permission bukkit.command.&lt;name&gt; (operators have it). */
public class BuiltinCommand extends Command {

    private final BiConsumer<CommandSender, String[]> action;

    public BuiltinCommand(String name, String description, BiConsumer<CommandSender, String[]> action, String... aliases) {
        super(name, description, "/" + name, Arrays.asList(aliases));
        this.action = action;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!sender.hasPermission("bukkit.command." + getName())) {
            sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        action.accept(sender, args);
        return true;
    }
}
