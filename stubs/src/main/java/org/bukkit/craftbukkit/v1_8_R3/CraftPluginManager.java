// Stand-in for Bukkit 1.8.8 (org.bukkit.plugin.SimplePluginManager): loads, enables and disables plugins and passes events to @EventHandler methods.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class CraftPluginManager implements PluginManager {

    /** One @EventHandler method of a registered listener. */
    private static final class RegisteredHandler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> eventType;

        RegisteredHandler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
        }
    }

    private final CraftServer server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookupNames = new ConcurrentHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    CraftPluginManager(CraftServer server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    private File dataFolder(PluginDescriptionFile description) {
        return new File(new File(server.getRoot(), "plugins"), description.getName());
    }

    /** A disabled plugin of the same name is replaced; an enabled one makes loading fail. */
    private void checkName(PluginDescriptionFile description) throws InvalidPluginException {
        Plugin existing = lookupNames.get(description.getName());
        if (existing != null) {
            if (existing.isEnabled()) {
                throw new InvalidPluginException("A plugin named '" + description.getName() + "' is already loaded and enabled");
            }
            plugins.remove(existing);
            lookupNames.remove(description.getName(), existing);
            server.getCommandMap().unregister(existing);
        }
    }

    private Plugin add(JavaPlugin plugin) {
        plugins.add(plugin);
        lookupNames.put(plugin.getDescription().getName(), plugin);
        // Commands are registered and onLoad is called as the plugin loads; in Bukkit the server
        // calls onLoad after loading, and commands are registered only when the plugin is enabled.
        // Only the aliases, usage and description keys are read here, while Bukkit also reads
        // permission and permission-message.
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> settings = entry.getValue();
            List<String> aliases = new ArrayList<>();
            Object alias = settings.get("aliases");
            if (alias instanceof List) {
                for (Object o : (List<?>) alias) {
                    aliases.add(String.valueOf(o));
                }
            } else if (alias != null) {
                aliases.add(alias.toString());
            }
            Object usage = settings.get("usage");
            Object description = settings.get("description");
            PluginCommand command = new PluginCommand(entry.getKey(), plugin,
                    description == null ? null : description.toString(), usage == null ? null : usage.toString(), aliases);
            server.getCommandMap().register(plugin.getDescription().getName(), command);
        }
        try {
            plugin.onLoad();
        } catch (Throwable ex) {
            server.recordError("Error occurred while loading " + plugin.getDescription().getFullName(), ex);
        }
        return plugin;
    }

    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        PluginDescriptionFile description = loader.getPluginDescription(file);
        synchronized (this) {
            checkName(description);
            return add(loader.loadPlugin(file, description, dataFolder(description)));
        }
    }

    /** Loads a plugin whose plugin.yml and classes the given loader reaches (for example the test class path). */
    public Plugin loadPlugin(ClassLoader classLoader) throws InvalidPluginException, InvalidDescriptionException {
        URL url = classLoader.getResource("plugin.yml");
        if (url == null) {
            throw new InvalidDescriptionException("No plugin.yml on the given class loader");
        }
        PluginDescriptionFile description;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                description = new PluginDescriptionFile(in);
            }
        } catch (IOException ex) {
            throw new InvalidDescriptionException(ex);
        }
        synchronized (this) {
            checkName(description);
            return add(loader.loadPlugin(classLoader, description, sourceOf(url), dataFolder(description)));
        }
    }

    /** The jar or folder a plugin.yml came from, or null. */
    private static File sourceOf(URL pluginYml) {
        try {
            String spec = pluginYml.toString();
            if (spec.startsWith("jar:")) {
                return new File(new URL(spec.substring(4, spec.indexOf("!/"))).toURI());
            }
            if (spec.startsWith("file:")) {
                return new File(pluginYml.toURI()).getParentFile();
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException ex) {
            return null;
        }
        return null;
    }

    /** Loads every plugins/*.jar (in name order); failures are logged and skipped. */
    public Plugin[] loadPlugins(File directory) {
        List<Plugin> loaded = new ArrayList<>();
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) {
            return new Plugin[0];
        }
        // Files load in name order and dependencies are not checked; Bukkit orders loading by
        // depend, softdepend and loadbefore and skips a plugin whose hard dependency is missing.
        Arrays.sort(files);
        for (File file : files) {
            try {
                loaded.add(loadPlugin(file));
            } catch (InvalidPluginException | InvalidDescriptionException | RuntimeException ex) {
                server.recordError("Could not load '" + file.getPath() + "' in folder '" + directory.getPath() + "'", ex);
            }
        }
        return loaded.toArray(new Plugin[0]);
    }

    /** Enables every loaded plugin that is not enabled, each after the (soft) dependencies it names that are loaded. */
    public void enablePlugins() {
        List<Plugin> todo = new ArrayList<>();
        for (Plugin plugin : plugins) {
            if (!plugin.isEnabled()) {
                todo.add(plugin);
            }
        }
        boolean progress = true;
        while (!todo.isEmpty() && progress) {
            progress = false;
            for (Plugin plugin : new ArrayList<>(todo)) {
                boolean ready = true;
                List<String> needs = new ArrayList<>(plugin.getDescription().getDepend());
                needs.addAll(plugin.getDescription().getSoftDepend());
                for (String need : needs) {
                    Plugin other = lookupNames.get(need);
                    if (other != null && other != plugin && todo.contains(other)) {
                        ready = false;
                    }
                }
                if (ready) {
                    todo.remove(plugin);
                    enablePlugin(plugin);
                    progress = true;
                }
            }
        }
        for (Plugin plugin : todo) {
            enablePlugin(plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_'));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin == null || plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            loader.enablePlugin(plugin);
        } catch (Throwable ex) {
            server.recordError("Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            loader.disablePlugin(plugin);
        } catch (Throwable ex) {
            server.recordError("Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        server.getScheduler().cancelTasks(plugin);
        unregisterAll(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins);
        Collections.reverse(all);
        for (Plugin plugin : all) {
            disablePlugin(plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here rather than IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (method.getAnnotation(EventHandler.class) == null || method.isBridge() || method.isSynthetic()
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new RegisteredHandler(plugin, listener, method));
        }
    }

    /** Removes every handler the plugin registered. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    /** Removes every handler of the listener. */
    public void unregisterAll(Listener listener) {
        handlers.removeIf(handler -> handler.listener == listener);
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order and each one gets the event; Bukkit sorts them by
        // EventHandler priority and skips ignoreCancelled handlers when the event is cancelled.
        // Unlike Bukkit, a synchronous event called off the main thread is not rejected.
        for (RegisteredHandler handler : handlers) {
            if (!handler.eventType.isAssignableFrom(event.getClass()) || !handler.plugin.isEnabled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                server.recordError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(),
                        ex.getCause());
            } catch (Throwable ex) {
                server.recordError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(), ex);
            }
        }
    }
}
