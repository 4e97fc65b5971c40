/*
 * Operator-only diagnostics with two subcommands. cp wipes every stored player profile from
 * whichever backend data-storage selects, but only when the second argument is confirm; otherwise
 * it explains what would be lost and how to confirm. ticket gathers the plugin and server
 * versions, license, storage choice, online mode, the bungeecord flag from spigot.yml, the
 * clickable-messages setting, the installed plugins and the database connection settings into one
 * text, posts it to Hastebin and sends back the returned link. Non-operators, an empty argument
 * list and unknown subcommands get no reply.
 */
package me.quartz.hestia.commands.core;

import com.misq.api.hastebin.Hastebin;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class HCDebugCMD implements CommandExecutor {

    private Hestia hestia;

    public HCDebugCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("hcdebug")) {
            // Gated on operator status rather than on a permission node.
            if (sender.isOp()) {
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("cp")) {
                        if (args.length > 1 && args[1].equalsIgnoreCase("confirm")) {
                            // Sent before the deletion runs, so it appears even if the delete then
                            // throws.
                            sender.sendMessage(ChatColor.RED + "Terminated Profile UUID's.");

                            // Only the value MySQL, ignoring case, takes the SQL path; any other
                            // value goes to MongoDB.
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                // try-with-resources returns the connection when the statement
                                // finishes or throws.
                                try (Connection con = hestia.getMySQL().getDataSource().getConnection()) {
                                    Statement stmt = con.createStatement();
                                    // Removes all rows but keeps the table, whereas the MongoDB
                                    // path drops the whole collection.
                                    stmt.executeUpdate("DELETE FROM profiles");
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                hestia.getMongoDB().hestiaDB.getCollection("profiles").drop();
                            }
                        } else {
                            sender.sendMessage(ChatColor.GRAY + "This command will remove all the profiles information.");
                            sender.sendMessage(ChatColor.GRAY + "Which means all the players their information will be removed (e.x: rank).");
                            sender.sendMessage(ChatColor.GRAY + "The ranks, punishments & tags will still be saved.");
                            sender.sendMessage(ChatColor.GRAY + " ");
                            sender.sendMessage(ChatColor.RED + "/hcdebug cp confirm " + ChatColor.GRAY + "to confirm.");
                        }
                    } else if (args[0].equalsIgnoreCase("ticket")) {
                        // Stays false when spigot.yml is not in the working directory, which the
                        // report then shows as disabled.
                        String bungeecord = "false";

                        File file = new File("spigot.yml");
                        if (file.exists()) {
                            FileConfiguration configuration = YamlConfiguration.loadConfiguration(file);
                            bungeecord = configuration.getConfigurationSection("settings").getString("bungeecord");
                        }

                        Hastebin hastebin = new Hastebin();
                        // Stays empty if the post throws, so the sender then gets a blank red
                        // line.
                        String url = "";
                        boolean raw = false;
                        try {
                            String version = hestia.getServer().getClass().getPackage().getName();

                            // The last package segment of the server class carries the version: a
                            // segment vX_Y_RZ becomes X.Y.RZ after the two replacements and X.Y
                            // after the .R cut.
                            version = version.substring(version.lastIndexOf('.') + 1);
                            version = version.replace("_", ".").replace("v", "");
                            if (version.contains(".R")) version = version.substring(0, version.indexOf(".R"));

                            StringBuilder pluginList = new StringBuilder();
                            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                                // A separator is added only once a name is already in the list, so
                                // names come out joined by comma and space with none at either
                                // end.
                                if (pluginList.length() > 0) {
                                    pluginList.append(", ");
                                }

                                pluginList.append(plugin.getDescription().getName());
                            }

                            // The password value itself is not included: the report says set
                            // unless the value is empty or a single space.
                            String text = "HestiaCore Version: " + hestia.getDescription().getVersion() + "\n" +
                                    "Server Version: " + version + "\n" +
                                    "\n" +
                                    "License: " + hestia.getConfig().getString("license") + "\n" +
                                    "Database: " + hestia.getConfig().getString("data-storage") + "\n" +
                                    "\n" +
                                    "The server is in " + (Bukkit.getOnlineMode() ? "online" : "offline") + " mode." + "\n" +
                                    "The spigot.yml bungeecord is " + (bungeecord.equalsIgnoreCase("true") ? "enabled" : "disabled") + "." + "\n" +
                                    "The server has clickable messages " + (hestia.getConfig().getBoolean("server.clickable-messages") ? "enabled" : "disable") + "\n" +
                                    "\n" +
                                    "Plugins (" + Bukkit.getPluginManager().getPlugins().length + "): " + pluginList.toString() + "\n" +
                                    "\n" +
                                    "MySQL Details:" + "\n" +
                                    "- Host is '" + hestia.getConfig().getString("database.host") + "'" + "\n" +
                                    "- Port is '" + hestia.getConfig().getString("database.port") + "'" + "\n" +
                                    "- Username is '" + hestia.getConfig().getString("database.username") + "'" + "\n" +
                                    "- Database is '" + hestia.getConfig().getString("database.database") + "'" + "\n" +
                                    "- Password is " + (!hestia.getConfig().getString("database.password").equalsIgnoreCase("") && !hestia.getConfig().getString("database.password").equalsIgnoreCase(" ") ? "set." : "not set");
                            // raw stays false, and the link returned here is what the sender
                            // receives.
                            url = hastebin.post(text, raw);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        sender.sendMessage(ChatColor.RED + url);
                    }
                }
            }
        }
        return true;
    }

}
