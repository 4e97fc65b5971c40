/*
 * Routes /rank to subcommand executors kept in a name-keyed map and supplies tab completion for
 * the subcommand word and a rank name. Executors are added with register before use; dispatch
 * finds one by name without regard to case and hands it the full argument array, so each executor
 * reads the rank and later values from args[1] onward. When no subcommand matches, or none is
 * given, the sender gets the help list if they hold hestia.rank and the no-perms message
 * otherwise.
 */
package me.quartz.hestia.commands.ranks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.util.StringUtil;

public class RankCMD implements TabExecutor {

    private Hestia hestia;
    public RankCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Keys keep the case they were registered with; the lookups below scan every key with
     * equalsIgnoreCase instead of calling get, so each lookup is linear in the number of
     * subcommands.
     */
    private HashMap<String, IRankCMD> commands = new HashMap<>();

    public void register(String name, IRankCMD cmd) {
        commands.put(name, cmd);
    }

    public boolean exists(String name) {
        for (String s : commands.keySet()) {
            if (s.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Returns null when no key matches; onCommand only calls this after exists succeeds. If two
     * keys differ only in case, whichever the HashMap iterates first is returned.
     */
    public IRankCMD getExecutor(String name) {
        for (String s : commands.keySet()) {
            if (s.equalsIgnoreCase(name)) return commands.get(s);
        }
        return null;
    }

    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (args.length == 0) {
            if (sender.hasPermission("hestia.rank")) {
                for (String string : hestia.getMessageUtil().fileMList("rank", "help")) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', string));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
            return true;
        }

        if (exists(args[0])) {
            // No permission is checked here; the executor decides. Its return value is ignored and
            // the command always reports success.
            getExecutor(args[0]).onCommand(sender, cmd, commandLabel, args);
        } else {
            if (sender.hasPermission("hestia.rank")) {
                for (String string : hestia.getMessageUtil().fileMList("rank", "help")) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', string));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }

        return true;
    }

    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        List<String> candidates = new ArrayList<>();

        if (sender.hasPermission("hestia.rank")) {
            if (args.length == 1) {
                candidates.add("addpermsfrom");
                candidates.add("addbungeeperm");
                candidates.add("addperm");
                candidates.add("bold");
                candidates.add("clear");
                candidates.add("color");
                candidates.add("create");
                candidates.add("delbungeeperm");
                candidates.add("delete");
                candidates.add("delperm");
                candidates.add("info");
                candidates.add("inherit");
                candidates.add("italic");
                candidates.add("list");
                candidates.add("prefix");
                candidates.add("priority");
                candidates.add("rename");
                candidates.add("setdefault");
                candidates.add("suffix");
                candidates.add("uninherit");
                // Each candidate needs its own node, hestia.rank.<name>. For a sender holding all
                // of them, typing ad yields addbungeeperm, addperm and addpermsfrom after the
                // prefix match and the sort below.
                candidates.removeIf(s -> !sender.hasPermission("hestia.rank." + s));

                StringUtil.copyPartialMatches(args[0], candidates, completions);
            } else if (args.length == 2) {
                // create and list take no existing rank, so they get no name suggestions. Any
                // data-storage value other than MySQL, compared without case, makes rank names
                // come from MongoDB.
                if (!args[0].equalsIgnoreCase("create") && !args[0].equalsIgnoreCase("list")) {
                    if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                        for (Rank rank : hestia.getRankMySQL().getRanks()) {
                            candidates.add(rank.getName());
                        }
                    } else {
                        for (Rank rank : hestia.getRankMongoDB().getRanks()) {
                            candidates.add(rank.getName());
                        }
                    }
                }

                // Beyond the second argument no branch runs and the returned list stays empty.
                StringUtil.copyPartialMatches(args[1], candidates, completions);
            }
        }

        Collections.sort(completions);
        return completions;
    }
}
