/*
 * Declares one command handler with the same parameters and boolean result as Bukkit's
 * CommandExecutor.onCommand.
 */
package me.quartz.hestia.commands.tags;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface ITagCMD {
    boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args);
}
