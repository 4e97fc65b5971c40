// Stand-in for Bukkit 1.8.8 (org.bukkit.command.SimpleCommandMap): finds commands by name or alias (ignoring case) and runs them.
package org.bukkit.craftbukkit.v1_8_R3.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.StringUtil;

/**
 * Every command is known as "prefix:name"; its bare name and aliases go to the first command that claims
 * them (a plugin command takes a name from a built-in one).
 */
public class CraftCommandMap {

    public static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public synchronized void register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT).trim() + ":" + label, command);
        claim(label, command);
        for (String alias : command.getAliases()) {
            claim(alias.toLowerCase(Locale.ROOT).trim(), command);
        }
    }

    private void claim(String label, Command command) {
        Command existing = knownCommands.get(label);
        if (existing == null || existing instanceof BuiltinCommand) {
            knownCommands.put(label, command);
        }
    }

    /** Forgets the plugin's commands. */
    public synchronized void unregister(Plugin plugin) {
        knownCommands.values().removeIf(c -> c instanceof PluginCommand && ((PluginCommand) c).getPlugin() == plugin);
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs the line (no leading "/"). False, with the unknown-command message sent, when no command has that
     * label; otherwise true. What the command throws (a CommandException) is thrown on.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] split = commandLine.split(" ");
        if (split.length == 0 || split[0].isEmpty()) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        String label = split[0];
        Command target = getCommand(label);
        if (target == null) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        target.execute(sender, label, Arrays.copyOfRange(split, 1, split.length));
        return true;
    }

    /** Completions for the line (no leading "/"): command labels while the first word is typed, then the command's own. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space == -1) {
            List<String> labels = new ArrayList<>();
            for (String label : knownCommands.keySet()) {
                if (!label.contains(":") && StringUtil.startsWithIgnoreCase(label, commandLine)) {
                    labels.add(label);
                }
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = commandLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null) {
            return null;
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, label, args);
    }
}
