// Stand-in for the Bukkit 1.8.8 API (org.bukkit.command.Command): a named command with aliases and a usage text.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private String description;
    private String usageMessage;
    private List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    /** Runs the command; the result is what the executor answered. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * The completions for the last argument: by default the names of the online players that the
     * sender can see and that start with it (ignoring case).
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> matches = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1];
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            boolean visible = !(sender instanceof org.bukkit.entity.Player) || ((org.bukkit.entity.Player) sender).canSee(player);
            if (visible && org.bukkit.util.StringUtil.startsWithIgnoreCase(player.getName(), last)) {
                matches.add(player.getName());
            }
        }
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        return matches;
    }

    /** The name the command is declared with (not the alias that was typed). */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
