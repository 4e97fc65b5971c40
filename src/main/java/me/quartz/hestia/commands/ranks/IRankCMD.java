package me.quartz.hestia.commands.ranks;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Declares the same onCommand signature as CommandExecutor without extending it.
 */
public interface IRankCMD {
    boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args);
}
