/*
 * Handles the addon command, which fetches addon jars over HTTP into the server's plugins folder
 * and loads them into the running server. onCommand checks the permission and the subcommand.
 * Install maps an accepted alias to one jar name and, on a new thread, skips it if a plugin of
 * that name is already enabled, otherwise it calls download. Update walks the loaded plugins; for
 * each known addon it disables the plugin and closes its class loader on the calling thread, then
 * a new thread downloads the jar again. download writes the file on whichever thread calls it, but
 * hands loading and enabling to the main server thread through the scheduler.
 */
package me.quartz.hestia.commands.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import me.quartz.hestia.Hestia;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class AddonCMD implements CommandExecutor {
    /**
     * Owning plugin; supplies the no-permission message text and is the owner of the tasks that
     * download schedules.
     */
    private Hestia hestia;

    public AddonCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the command's usage text, and
     * every outcome is reported to the sender as chat instead. Install and update both return
     * before their downloads finish, because the network work runs on threads started here.
     */
    public boolean onCommand(final CommandSender sender, final Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("addon")) {
            if (sender.hasPermission("hestia.addon")) {
                if (args.length > 0) {
                    // Relative path, so it resolves against the server process's working
                    // directory, not this plugin's data folder; both install and update write jars
                    // here.
                    final File pluginsDirectory = new File("." + File.separatorChar + "plugins");
                    if (args[0].equalsIgnoreCase("install")) {
                        if (args.length > 1) {
                            // Each branch accepts several case-insensitive aliases for one addon,
                            // so 'sync' and 'BUNGEE' both select Hestia-BungeeSync. The seven
                            // branches differ only in the jar name, except that the OtherVersion
                            // branch also shuts the server down.
                            if (args[1].equalsIgnoreCase("Hestia-BungeeSync") || args[1].equalsIgnoreCase("BungeeSync") || args[1].equalsIgnoreCase("Bungee") || args[1].equalsIgnoreCase("Sync")) {
                                // The download blocks on network I/O, so it runs on its own thread
                                // to keep the command from stalling the server; the sender's
                                // messages are sent from that thread.
                                new Thread(() -> {
                                    // Only an enabled plugin with this name counts as installed; a
                                    // jar already on disk whose plugin is not enabled is
                                    // downloaded again and overwritten.
                                    if (!Bukkit.getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                                        try {
                                            // Any IOException other than FileNotFoundException is
                                            // caught with no further message, so in that case the
                                            // sender sees only this line.
                                            sender.sendMessage(ChatColor.GRAY + "Installing 'Hestia-BungeeSync.jar'.");
                                            File file = new File(pluginsDirectory, "Hestia-BungeeSync.jar");
                                            try {
                                                // For HTTP, a 404 from the addon host surfaces from
                                                // URL.openStream as FileNotFoundException, as does a
                                                // target file that cannot be created. Both end the
                                                // thread with 'Addon not found.' and no success
                                                // message.
                                                download("http://addons.example:25680/Hestia-BungeeSync.jar", file, "Hestia-BungeeSync");
                                            } catch (FileNotFoundException e) {
                                                sender.sendMessage(ChatColor.RED + "Addon not found.");
                                                return;
                                            }
                                            // Sent as soon as the jar is written; the plugin is
                                            // loaded and enabled later, when the task queued by
                                            // download runs on the main thread, so this can arrive
                                            // before the addon is active.
                                            sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-BungeeSync.jar' has been installed.");
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        sender.sendMessage(ChatColor.RED + "This addon is already added!");
                                    }
                                }).start();
                            } else if (args[1].equalsIgnoreCase("Hestia-Staffmode") || args[1].equalsIgnoreCase("Staffmode")) {
                                // Same flow as the BungeeSync branch, for the Hestia-Staffmode
                                // jar.
                                new Thread(() -> {
                                    if (!Bukkit.getPluginManager().isPluginEnabled("Hestia-Staffmode")) {
                                        try {
                                            sender.sendMessage(ChatColor.GRAY + "Installing 'Hestia-Staffmode.jar'.");
                                            File file = new File(pluginsDirectory, "Hestia-Staffmode.jar");
                                            try {
                                                download("http://addons.example:25680/Hestia-Staffmode.jar", file, "Hestia-Staffmode");
                                            } catch (FileNotFoundException e) {
                                                sender.sendMessage(ChatColor.RED + "Addon not found.");
                                                return;
                                            }
                                            sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Staffmode.jar' has been installed.");
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        sender.sendMessage(ChatColor.RED + "This addon is already added!");
                                    }
                                }).start();
                            } else if (args[1].equalsIgnoreCase("Discord") || args[1].equalsIgnoreCase("Hestia-Discord")) {
                                // Same flow as the BungeeSync branch, for the Hestia-Discord jar.
                                new Thread(() -> {
                                    if (!Bukkit.getPluginManager().isPluginEnabled("Hestia-Discord")) {
                                        try {
                                            sender.sendMessage(ChatColor.GRAY + "Installing 'Hestia-Discord.jar'.");
                                            File file = new File(pluginsDirectory, "Hestia-Discord.jar");
                                            try {
                                                download("http://addons.example:25680/Hestia-Discord.jar", file, "Hestia-Discord");
                                            } catch (FileNotFoundException e) {
                                                sender.sendMessage(ChatColor.RED + "Addon not found.");
                                                return;
                                            }
                                            sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Discord.jar' has been installed.");
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        sender.sendMessage(ChatColor.RED + "This addon is already added!");
                                    }
                                }).start();
                            } else if (args[1].equalsIgnoreCase("Hestia-OtherVersion") || args[1].equalsIgnoreCase("OtherVersion") || args[1].equalsIgnoreCase("Version")) {
                                // Same flow as the BungeeSync branch, for the Hestia-OtherVersion
                                // jar, with one extra step after success.
                                new Thread(() -> {
                                    if (!Bukkit.getPluginManager().isPluginEnabled("Hestia-OtherVersion")) {
                                        try {
                                            sender.sendMessage(ChatColor.GRAY + "Installing 'Hestia-OtherVersion.jar'.");
                                            File file = new File(pluginsDirectory, "Hestia-OtherVersion.jar");
                                            try {
                                                download("http://addons.example:25680/Hestia-OtherVersion.jar", file, "Hestia-OtherVersion");
                                            } catch (FileNotFoundException e) {
                                                sender.sendMessage(ChatColor.RED + "Addon not found.");
                                                return;
                                            }
                                            sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-OtherVersion.jar' has been installed.");
                                            // Stops the whole server once this jar is written;
                                            // this is the only install branch that does so.
                                            Bukkit.shutdown();
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        sender.sendMessage(ChatColor.RED + "This addon is already added!");
                                    }
                                }).start();
                            } else if (args[1].equalsIgnoreCase("Hestia-AutoUpdater") || args[1].equalsIgnoreCase("AutoUpdater") || args[1].equalsIgnoreCase("Updater")) {
                                // Same flow as the BungeeSync branch, for the Hestia-AutoUpdater
                                // jar.
                                new Thread(() -> {
                                    if (!Bukkit.getPluginManager().isPluginEnabled("Hestia-AutoUpdater")) {
                                        try {
                                            sender.sendMessage(ChatColor.GRAY + "Installing 'Hestia-AutoUpdater.jar'.");
                                            File file = new File(pluginsDirectory, "Hestia-AutoUpdater.jar");
                                            try {
                                                download("http://addons.example:25680/Hestia-AutoUpdater.jar", file, "Hestia-AutoUpdater");
                                            } catch (FileNotFoundException e) {
                                                sender.sendMessage(ChatColor.RED + "Addon not found.");
                                                return;
                                            }
                                            sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-AutoUpdater.jar' has been installed.");
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        sender.sendMessage(ChatColor.RED + "This addon is already added!");
                                    }
                                }).start();
                            } else if (args[1].equalsIgnoreCase("Hestia-Essentials") || args[1].equalsIgnoreCase("Essentials")) {
                                // Same flow as the BungeeSync branch, for the Hestia-Essentials
                                // jar.
                                new Thread(() -> {
                                    if (!Bukkit.getPluginManager().isPluginEnabled("Hestia-Essentials")) {
                                        try {
                                            sender.sendMessage(ChatColor.GRAY + "Installing 'Hestia-Essentials.jar'.");
                                            File file = new File(pluginsDirectory, "Hestia-Essentials.jar");
                                            try {
                                                download("http://addons.example:25680/Hestia-Essentials.jar", file, "Hestia-Essentials");
                                            } catch (FileNotFoundException e) {
                                                sender.sendMessage(ChatColor.RED + "Addon not found.");
                                                return;
                                            }
                                            sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Essentials.jar' has been installed.");
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        sender.sendMessage(ChatColor.RED + "This addon is already added!");
                                    }
                                }).start();
                            } else if (args[1].equalsIgnoreCase("Hestia-Auth") || args[1].equalsIgnoreCase("Auth")) {
                                // Same flow as the BungeeSync branch, for the Hestia-Auth jar.
                                new Thread(() -> {
                                    if (!Bukkit.getPluginManager().isPluginEnabled("Hestia-Auth")) {
                                        try {
                                            sender.sendMessage(ChatColor.GRAY + "Installing 'Hestia-Auth.jar'.");
                                            File file = new File(pluginsDirectory, "Hestia-Auth.jar");
                                            try {
                                                download("http://addons.example:25680/Hestia-Auth.jar", file, "Hestia-Auth");
                                            } catch (FileNotFoundException e) {
                                                sender.sendMessage(ChatColor.RED + "Addon not found.");
                                                return;
                                            }
                                            sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Auth.jar' has been installed.");
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        sender.sendMessage(ChatColor.RED + "This addon is already added!");
                                    }
                                }).start();
                            } else {
                                // Unknown addon names are echoed back and no thread is started.
                                sender.sendMessage(ChatColor.RED + "The addon '" + args[1] + "' doesn't exist!");
                            }
                        } else {
                            // Reached for 'install' with no second argument.
                            sender.sendMessage(ChatColor.RED + "No addon provided.");
                        }
                    } else if (args[0].equalsIgnoreCase("update")) {
                        // Checks every loaded plugin against the seven addon names
                        // case-insensitively. Each match is updated independently on its own
                        // thread, and if nothing matches the sender gets no message at all.
                        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                            if (plugin.getName().equalsIgnoreCase("Hestia-OtherVersion")) {
                                // Disabling and unloading run here on the command's thread before
                                // the download thread starts, so the old copy is stopped and its
                                // class loader closed before its jar is overwritten.
                                Bukkit.getPluginManager().disablePlugin(plugin);
                                unload(plugin);
                                new Thread(() -> {
                                    try {
                                        sender.sendMessage(ChatColor.GRAY + "Updating 'Hestia-OtherVersion.jar'.");
                                        File file = new File(pluginsDirectory, "Hestia-OtherVersion.jar");
                                        // Update has no separate FileNotFoundException branch. Any
                                        // IOException, including a file missing on the host, ends
                                        // the thread silently after the 'Updating' line and leaves
                                        // the old plugin disabled.
                                        download("http://addons.example:25680/Hestia-OtherVersion.jar", file, "Hestia-OtherVersion");
                                        sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-OtherVersion.jar' has been updated.");
                                    } catch (IOException e) {
                                    }
                                }).start();
                            } else if (plugin.getName().equalsIgnoreCase("Hestia-Discord")) {
                                // Same disable, unload and re-download sequence, for
                                // Hestia-Discord.
                                Bukkit.getPluginManager().disablePlugin(plugin);
                                unload(plugin);
                                new Thread(() -> {
                                    try {
                                        sender.sendMessage(ChatColor.GRAY + "Updating 'Hestia-Discord.jar'.");
                                        File file = new File(pluginsDirectory, "Hestia-Discord.jar");
                                        download("http://addons.example:25680/Hestia-Discord.jar", file, "Hestia-Discord");
                                        sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Discord.jar' has been updated.");
                                    } catch (IOException e) {
                                    }
                                }).start();
                            } else if (plugin.getName().equalsIgnoreCase("Hestia-BungeeSync")) {
                                // Same sequence, for Hestia-BungeeSync.
                                Bukkit.getPluginManager().disablePlugin(plugin);
                                unload(plugin);
                                new Thread(() -> {
                                    try {
                                        sender.sendMessage(ChatColor.GRAY + "Updating 'Hestia-BungeeSync.jar'.");
                                        File file = new File(pluginsDirectory, "Hestia-BungeeSync.jar");
                                        download("http://addons.example:25680/Hestia-BungeeSync.jar", file, "Hestia-BungeeSync");
                                        sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-BungeeSync.jar' has been updated.");
                                    } catch (IOException e) {
                                    }
                                }).start();
                            } else if (plugin.getName().equalsIgnoreCase("Hestia-AutoUpdater")) {
                                // Same sequence, for Hestia-AutoUpdater.
                                Bukkit.getPluginManager().disablePlugin(plugin);
                                unload(plugin);
                                new Thread(() -> {
                                    try {
                                        sender.sendMessage(ChatColor.GRAY + "Updating 'Hestia-AutoUpdater.jar'.");
                                        File file = new File(pluginsDirectory, "Hestia-AutoUpdater.jar");
                                        download("http://addons.example:25680/Hestia-AutoUpdater.jar", file, "Hestia-AutoUpdater");
                                        sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-AutoUpdater.jar' has been updated.");
                                    } catch (IOException e) {
                                    }
                                }).start();
                            } else if (plugin.getName().equalsIgnoreCase("Hestia-Essentials")) {
                                // Same sequence, for Hestia-Essentials.
                                Bukkit.getPluginManager().disablePlugin(plugin);
                                unload(plugin);
                                new Thread(() -> {
                                    try {
                                        sender.sendMessage(ChatColor.GRAY + "Updating 'Hestia-Essentials.jar'.");
                                        File file = new File(pluginsDirectory, "Hestia-Essentials.jar");
                                        download("http://addons.example:25680/Hestia-Essentials.jar", file, "Hestia-Essentials");
                                        sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Essentials.jar' has been updated.");
                                    } catch (IOException e) {
                                    }
                                }).start();
                            } else if (plugin.getName().equalsIgnoreCase("Hestia-StaffMode")) {
                                // The name check above is case-insensitive, so 'Hestia-StaffMode'
                                // matches a plugin named Hestia-Staffmode; the jar and plugin name
                                // used below are spelled that way.
                                Bukkit.getPluginManager().disablePlugin(plugin);
                                unload(plugin);
                                new Thread(() -> {
                                    try {
                                        sender.sendMessage(ChatColor.GRAY + "Updating 'Hestia-Staffmode.jar'.");
                                        File file = new File(pluginsDirectory, "Hestia-Staffmode.jar");
                                        download("http://addons.example:25680/Hestia-Staffmode.jar", file, "Hestia-Staffmode");
                                        sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Staffmode.jar' has been updated.");
                                    } catch (IOException e) {
                                    }
                                }).start();
                            } else if (plugin.getName().equalsIgnoreCase("Hestia-Auth")) {
                                // Same sequence, for Hestia-Auth.
                                Bukkit.getPluginManager().disablePlugin(plugin);
                                unload(plugin);
                                new Thread(() -> {
                                    try {
                                        sender.sendMessage(ChatColor.GRAY + "Updating 'Hestia-Auth.jar'.");
                                        File file = new File(pluginsDirectory, "Hestia-Auth.jar");
                                        download("http://addons.example:25680/Hestia-Auth.jar", file, "Hestia-Auth");
                                        sender.sendMessage(ChatColor.GREEN + "The addon 'Hestia-Auth.jar' has been updated.");
                                    } catch (IOException e) {
                                    }
                                }).start();
                            }
                        }
                    } else {
                        // Usage for an unrecognised first argument; these are the same four lines
                        // as the no-argument case below.
                        sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------");
                        sender.sendMessage(ChatColor.YELLOW + "/addon install " + ChatColor.GRAY + "[Addon]");
                        sender.sendMessage(ChatColor.YELLOW + "/addon update");
                        sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------");
                    }
                } else {
                    // Usage when the command is given with no arguments.
                    sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------");
                    sender.sendMessage(ChatColor.YELLOW + "/addon install " + ChatColor.GRAY + "[Addon]");
                    sender.sendMessage(ChatColor.YELLOW + "/addon update");
                    sender.sendMessage(ChatColor.DARK_GRAY.toString() + ChatColor.STRIKETHROUGH + "-------------------");
                }
            } else {
                // Text is looked up through the plugin's message utility under the keys 'general'
                // and 'no-perms'.
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }

    /**
     * Closes the plugin's class loader when it is a URLClassLoader, which releases the jar files
     * it has opened; other loader types are left alone. After close the loader cannot load further
     * classes or resources, and this method is called only after the plugin is disabled.
     */
    private void unload(Plugin plugin) {
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        if (classLoader instanceof URLClassLoader) {
            // A failure to close is ignored, and the method still goes on to the GC request.
            try {
                ((URLClassLoader) classLoader).close();
            } catch (IOException e) {
            }
        }
        // Only requests a collection; nothing here waits for the old plugin's classes to be
        // released or checks that they were.
        System.gc();
    }

    /**
     * Blocking: opens the URL, copies the whole response body into file, and only then schedules
     * the load. The copy runs on the caller's thread, while loading and enabling go through
     * runTask so that Bukkit's plugin manager is driven from the main server thread. Any
     * IOException from opening or writing propagates to the caller, and then no load task is
     * scheduled.
     */
    public void download(String url, File file, String pluginName) throws IOException {
        URL download = new URL(url);
        // For HTTP, a 404 response throws FileNotFoundException here, before the output file is
        // opened.
        ReadableByteChannel rbc = Channels.newChannel(download.openStream());
        // Creates or truncates the target, so an existing jar at this path is replaced.
        FileOutputStream fos = new FileOutputStream(file);
        // Copies up to Long.MAX_VALUE bytes starting at file position 0, which in practice means
        // everything up to the end of the stream.
        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        rbc.close();
        fos.close();
        // The task runs on a later server tick. By then download has already returned, so callers
        // report success before the plugin is enabled.
        Bukkit.getScheduler().runTask(hestia, () -> {
            try {
                // loadPlugin reads the new jar's plugin description. The plugin is then looked up
                // by pluginName, so the caller's name has to match the name declared in the jar.
                Bukkit.getPluginManager().loadPlugin(file);
                Bukkit.getPluginManager().enablePlugin(Bukkit.getPluginManager().getPlugin(pluginName));
            } catch (InvalidPluginException | InvalidDescriptionException e) {
                // Invalid jars or descriptions are only printed to the console; the sender has
                // already received the success message.
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns the jar a JavaPlugin was loaded from by calling JavaPlugin's protected getFile
     * through reflection. Validate.notNull rejects a null plugin with IllegalArgumentException.
     * Any reflection failure, including an exception thrown inside getFile, is wrapped in a
     * RuntimeException.
     */
    public static File getPluginFile(JavaPlugin plugin) {
        Validate.notNull(plugin);
        try {
            Method m = JavaPlugin.class.getDeclaredMethod("getFile");
            // getFile is protected, so it must be made accessible before it can be invoked from
            // this class.
            m.setAccessible(true);
            return (File) m.invoke(plugin);
        } catch (Exception e) {
            throw new RuntimeException("Failed to invoke method getFile()", e);
        }
    }
}
