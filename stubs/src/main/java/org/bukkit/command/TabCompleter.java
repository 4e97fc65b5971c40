// Stand-in for the Bukkit 1.8.8 API (org.bukkit.command.TabCompleter): suggests the last argument of a command line.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** The suggestions, or null for the host's default (names of online players). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
