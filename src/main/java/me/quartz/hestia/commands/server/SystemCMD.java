/*
 * Handles /system with the list, info and runcmd subcommands and shows help for anything else.
 * list and info rebuild the shared static servers list and then read it from a main-thread task 10
 * ticks later, so they show whatever entries exist by then. The list is rebuilt either by
 * publishing a request on the Redis "servers" channel or, in BungeeCord mode, by adding an entry
 * for this server. runcmd publishes the command on the Redis "runcmd" channel or runs it locally.
 * 30 ticks later it reports success only if the sender's name is in commandSenders, a public list
 * other code may also fill.
 */
package me.quartz.hestia.commands.server;

import com.allatori.annotations.DoNotRename;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.quartz.hestia.Hestia;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

@SuppressWarnings({"deprecation"})
public class SystemCMD implements CommandExecutor {

    // Plugin instance that supplies the config, the message files, the Redis publisher and the
    // owner of every scheduled task.
    @DoNotRename
    private Hestia hestia;

    /**
     * Contains a list of all online Hestia servers.
     * Is used to store information and read it.
     */
    @DoNotRename
    public static List<Server> servers = new CopyOnWriteArrayList<>();

    /**
     * Contains a list of all names waiting
     * for a command to execute.
     */
    @DoNotRename
    public static List<String> commandSenders = new ArrayList<>();

    // Returns the live shared list, so clearing or adding through it changes what every reader
    // sees.
    @DoNotRename
    public static List<Server> getServers() {
        return servers;
    }

    // Returns the live shared list that runcmd fills and then empties one entry at a time.
    @DoNotRename
    public static List<String> getCommandSenders() {
        return commandSenders;
    }

    public SystemCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    // Checks the permission first, then matches args[0] ignoring case; a missing or unknown
    // subcommand prints the help lines. Always returns true, so Bukkit never prints the command's
    // usage string.
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("system")) {
            if (sender.hasPermission("hestia.system")) {
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("list")) {
                        // Here the list is emptied on the command's own thread before the worker
                        // starts, whereas info empties it inside its worker.
                        getServers().clear();
                        // Config reads and list building run on a new thread; every message to the
                        // sender is sent from the synced task this thread schedules.
                        new Thread(() -> {
                            // In Redis mode only a request carrying this server's name is
                            // published and nothing is added here. With a sync-storage value that
                            // is neither Redis nor BungeeCord the list stays empty and {amount}
                            // shows 0.
                            if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                hestia.getRedisManager().getRedisPublish().pub("servers", hestia.getConfig().getString("server.server-name"));
                            } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                }
                                // Builds one entry per installed plugin, white when enabled and
                                // red when disabled, each followed by gray and ", ". The text
                                // therefore ends with ", " whenever any plugin exists; info strips
                                // those two characters.
                                StringBuilder sb = new StringBuilder();
                                for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                                    sb.append(plugin.isEnabled() ? ChatColor.WHITE + plugin.getName() : ChatColor.RED + plugin.getName()).append(ChatColor.GRAY).append(", ");
                                }

                                // Argument order is name, Bukkit version, online count, max
                                // players and plugin text, matching the getters info reads.
                                getServers().add(new Server(
                                        hestia.getConfig().getString("server.server-name"),
                                        Bukkit.getServer().getBukkitVersion(),
                                        Bukkit.getServer().getOnlinePlayers().size(),
                                        Bukkit.getMaxPlayers(),
                                        sb.toString()));
                            }
                            // Scheduled from the worker, so the 10-tick wait (half a second at 20
                            // ticks per second) starts after the request is published or the entry
                            // added, and the sending happens on the main thread.
                            Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> {
                                // A template line containing {servers} is replaced as a whole by
                                // one message per server; any other line is sent with {amount}
                                // filled in and & colour codes translated.
                                for (String line : hestia.getMessageUtil().fileMList("system", "list")) {
                                    if (line.contains("{servers}")) {
                                        for (Server server : getServers()) {
                                            // Clickable entries need both a player sender and
                                            // server.clickable-messages; console senders, or a
                                            // disabled setting, get plain green names.
                                            if (sender instanceof Player && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                                TextComponent message = new TextComponent(ChatColor.GREEN + server.getName() + " ");
                                                TextComponent edit = new TextComponent(ChatColor.GRAY + "(Information)");
                                                // Clicking the gray suffix runs /system info with
                                                // that server's name, which is handled by the info
                                                // branch below.
                                                edit.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/system info " + server.getName()));
                                                edit.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.GREEN + "Information about " + server.getName()).create()));
                                                message.addExtra(edit);
                                                ((Player) sender).spigot().sendMessage(message);
                                            } else {
                                                sender.sendMessage(ChatColor.GREEN + server.getName());
                                            }
                                        }
                                    } else {
                                        // {amount} is the list size at render time, e.g. 3 when
                                        // three servers are stored.
                                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', line.replace("{amount}", servers.size() + "")));
                                    }
                                }
                            }, 10L);
                        }).start();
                    } else if (args[0].equalsIgnoreCase("info")) {
                        // Needs the server name in args[1]; otherwise the usage line is sent.
                        if (args.length > 1) {
                            // Same refresh as list, except that the clear happens inside the
                            // worker thread.
                            new Thread(() -> {
                                getServers().clear();
                                if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                    hestia.getRedisManager().getRedisPublish().pub("servers", hestia.getConfig().getString("server.server-name"));
                                } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                    if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                                        sb.append(plugin.isEnabled() ? ChatColor.WHITE + plugin.getName() : ChatColor.RED + plugin.getName()).append(ChatColor.GRAY).append(", ");
                                    }

                                    getServers().add(new Server(
                                            hestia.getConfig().getString("server.server-name"),
                                            Bukkit.getServer().getBukkitVersion(),
                                            Bukkit.getServer().getOnlinePlayers().size(),
                                            Bukkit.getMaxPlayers(),
                                            sb.toString()));
                                }
                            }).start();
                            // Scheduled from the command's thread, not from the worker, so the
                            // 10-tick wait starts at once and does not wait for the refresh to
                            // finish.
                            Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> {
                                // Matches by name ignoring case through getServer; no match sends
                                // server-not-found.
                                Server server = getServer(args[1]);
                                if (server != null) {
                                    for (String line : hestia.getMessageUtil().fileMList("system", "info")) {
                                        // The {manage} line is dropped entirely unless the sender
                                        // is a player and clickable messages are on; in that case
                                        // it becomes two buttons joined by a space.
                                        if (line.contains("{manage}")) {
                                            if (hestia.getConfig().getBoolean("server.clickable-messages") && sender instanceof Player) {
                                                TextComponent manage = new TextComponent("");
                                                TextComponent space = new TextComponent(" ");
                                                TextComponent shutdown = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&cShutdown&8]"));
                                                shutdown.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&cStop server.")).create()));
                                                // The shutdown button does not act directly; it runs
                                                // /confirm shutdown with the server name.
                                                shutdown.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/confirm shutdown " + server.getName()));
                                                TextComponent runCommand = new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&eRun Command&8]"));
                                                runCommand.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', "&eRun command.")).create()));
                                                // SUGGEST_COMMAND only fills the chat box with
                                                // "/system runcmd <name> ", leaving the player to
                                                // type the command.
                                                runCommand.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/system runcmd " + server.getName() + " "));
                                                manage.addExtra(shutdown);
                                                manage.addExtra(space);
                                                manage.addExtra(runCommand);
                                                ((Player) sender).spigot().sendMessage(manage);
                                            }
                                        } else {
                                            // Fills the placeholders and cuts the trailing ", "
                                            // from the plugin text: for "§fA§7, " (seven
                                            // characters), substring(0, 5) gives "§fA§7". Plugin
                                            // text of two characters or fewer becomes empty.
                                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', line.replace("{name}", server.getName())
                                                    .replace("{version}", server.getVersion())
                                                    .replace("{online}", server.getPlayers() + "")
                                                    .replace("{max}", server.getMax() + "")
                                                    .replace("{plugins}", server.getPlugins().length() > 2 ? server.getPlugins().substring(0, server.getPlugins().length() - 2) : "")));
                                        }
                                    }
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("system", "server-not-found"));
                                }
                            }, 10L);
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                                    .replace("{usage}", "/system info [Server]")
                                    .replace("{usage-c}", "/system info" + ChatColor.WHITE + " [Server]"));
                        }
                    } else if (args[0].equalsIgnoreCase("runcmd")) {
                        // Needs a target server and at least one command word, e.g. /system runcmd
                        // lobby say hi.
                        if (args.length > 2) {
                            String server = args[1];
                            StringBuilder cmd = new StringBuilder();
                            // Appends a space after every word from args[2] onward; the next
                            // statement drops the final space, so say and hi become "say hi".
                            for (int i = 2; i < args.length; i++) {
                                cmd.append(args[i]).append(" ");
                            }
                            String commandLine = cmd.toString().substring(0, cmd.toString().length() - 1);
                            if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                                // The Redis payload is the origin server, sender name, target and
                                // command joined by "/-/", e.g. hub/-/Admin/-/lobby/-/say hi.
                                hestia.getRedisManager().getRedisPublish().pub("runcmd", hestia.getConfig().getString("server.server-name") + "/-/" + sender.getName() + "/-/" + server + "/-/" + commandLine);
                            } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                                // In BungeeCord mode a target equal to this server's name
                                // (ignoring case) runs the command at once as the console and
                                // counts as answered.
                                if (server.equalsIgnoreCase(hestia.getConfig().getString("server.server-name"))) {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandLine);
                                    // Recording the sender's name is what makes the check 30 ticks
                                    // later report success.
                                    commandSenders.add(sender.getName());
                                } else {
                                    if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                    }
                                }
                            }
                            // Sent right away in every mode; the result comes from the delayed
                            // task.
                            sender.sendMessage(hestia.getMessageUtil().fileM("system", "waiting"));
                            // After 30 ticks (1.5 seconds at 20 ticks per second), a present name
                            // means success and one occurrence of it is removed; otherwise the
                            // error message is sent. Entries are keyed by sender name, so
                            // overlapping runs by the same sender share them.
                            Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> {
                                if (commandSenders.contains(sender.getName())) {
                                    commandSenders.remove(sender.getName());
                                    sender.sendMessage(hestia.getMessageUtil().fileM("system", "executed")
                                            .replace("{command}", commandLine)
                                            .replace("{server}", server));
                                } else {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("system", "error"));
                                }
                            }, 30L);
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                                    .replace("{usage}", "/system runcmd [Server] [Command]")
                                    .replace("{usage-c}", "/system runcmd" + ChatColor.WHITE + " [Server] [Command]"));
                        }
                    } else {
                        // An unrecognised subcommand shows the same help lines as running the
                        // command with no argument.
                        for (String s : hestia.getMessageUtil().fileMList("system", "help")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                        }
                    }
                } else {
                    for (String s : hestia.getMessageUtil().fileMList("system", "help")) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                    }
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }

    /**
     * Takes a String argument
     * and uses that String to search all
     * known servers, ignoring case. If none are found, then it returns
     * null.
     *
     * @param serverName Server name you want to search for.
     * @return the Server.
     */
    public Server getServer(String serverName) {
        // Scans the list in order and returns the first name match, so when names are duplicated
        // the earliest entry wins.
        for (Server server : servers) {
            if (server.getName().equalsIgnoreCase(serverName)) {
                return server;
            }
        }
        return null;
    }
}
