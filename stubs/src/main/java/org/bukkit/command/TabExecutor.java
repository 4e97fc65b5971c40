// Stand-in for the Bukkit 1.8.8 API (org.bukkit.command.TabExecutor): an executor that also completes.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
