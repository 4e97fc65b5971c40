// Stand-in for the Bukkit 1.8.8 API (org.bukkit.plugin.java.PluginClassLoader): one plugin jar's class loader (parent: the host's loader).
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public final class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final JavaPluginLoader loader;
    private final File file;

    PluginClassLoader(JavaPluginLoader loader, ClassLoader parent, File file) throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.loader = loader;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException ex) {
            Class<?> other = loader.findClassInOtherPlugins(name, this);
            if (other == null) {
                throw ex;
            }
            return other;
        }
    }

    /** The class if this jar defines it, else null (no parent, no other plugins). */
    Class<?> findLocalClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException | LinkageError ex) {
                return null;
            }
        }
    }
}
