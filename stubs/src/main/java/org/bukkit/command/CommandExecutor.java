// Stand-in for the Bukkit 1.8.8 API (org.bukkit.command.CommandExecutor): runs a command; false makes the host send the usage.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
