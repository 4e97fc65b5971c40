// Stand-in for the Bukkit 1.8.8 API (org.bukkit.plugin.java.JavaPluginLoader): creates, enables and disables JavaPlugins for the host.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private final Server server;
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** Reads plugin.yml from the jar. */
    public PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream stream = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(stream);
            }
        } catch (IOException ex) {
            throw new InvalidDescriptionException(ex);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException("Invalid plugin.yml in " + file, ex);
        }
    }

    /** Loads the jar's main class in a new PluginClassLoader (parent: the host's loader) and creates the plugin. */
    public JavaPlugin loadPlugin(File file, PluginDescriptionFile description, File dataFolder) throws InvalidPluginException {
        if (!file.exists()) {
            throw new InvalidPluginException(new java.io.FileNotFoundException(file.getPath() + " does not exist"));
        }
        PluginClassLoader classLoader;
        try {
            classLoader = new PluginClassLoader(this, JavaPluginLoader.class.getClassLoader(), file);
        } catch (IOException ex) {
            throw new InvalidPluginException(ex);
        }
        loaders.add(classLoader);
        try {
            return create(description, classLoader, file, dataFolder);
        } catch (InvalidPluginException | RuntimeException | Error ex) {
            loaders.remove(classLoader);
            try {
                classLoader.close();
            } catch (IOException ignored) {
                // nothing more to free
            }
            throw ex;
        }
    }

    /** Creates the plugin from classes the given loader already reaches (for example the test class path). */
    public JavaPlugin loadPlugin(ClassLoader classLoader, PluginDescriptionFile description, File file, File dataFolder)
            throws InvalidPluginException {
        return create(description, classLoader, file, dataFolder);
    }

    private JavaPlugin create(PluginDescriptionFile description, ClassLoader classLoader, File file, File dataFolder)
            throws InvalidPluginException {
        if (dataFolder.exists() && !dataFolder.isDirectory()) {
            throw new InvalidPluginException("Projected datafolder: '" + dataFolder + "' for " + description.getFullName()
                    + " exists and is not a directory");
        }
        Class<? extends JavaPlugin> pluginClass;
        try {
            Class<?> main = Class.forName(description.getMain(), true, classLoader);
            pluginClass = main.asSubclass(JavaPlugin.class);
        } catch (ClassNotFoundException ex) {
            throw new InvalidPluginException("Cannot find main class `" + description.getMain() + "'", ex);
        } catch (ClassCastException ex) {
            throw new InvalidPluginException("main class `" + description.getMain() + "' does not extend JavaPlugin", ex);
        } catch (LinkageError ex) {
            throw new InvalidPluginException("main class `" + description.getMain() + "' could not be loaded", ex);
        }
        JavaPlugin.PENDING.set(new JavaPlugin.Init(server, description, dataFolder, file, classLoader));
        try {
            return pluginClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException ex) {
            throw new InvalidPluginException("Abnormal plugin type", ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new InvalidPluginException("No public constructor", ex);
        } finally {
            JavaPlugin.PENDING.remove();
        }
    }

    /** Sets the plugin enabled and calls onEnable (exceptions from it are thrown on). */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Calls onDisable and sets the plugin disabled (exceptions from onDisable are thrown on, the plugin is disabled anyway). */
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        try {
            javaPlugin.setEnabled(false);
        } finally {
            ClassLoader classLoader = javaPlugin.getClassLoader();
            if (classLoader instanceof PluginClassLoader) {
                loaders.remove(classLoader);
            }
        }
    }

    Class<?> findClassInOtherPlugins(String name, PluginClassLoader asking) {
        for (PluginClassLoader other : loaders) {
            if (other != asking) {
                Class<?> found = other.findLocalClass(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
