/*
 * Keeps settings.yml in the plugin data folder. createSettings copies the bundled default only
 * when no file exists, so edits on disk survive restarts, then parses it into the configuration
 * shared through getSettingsConfig. reloadConfig rereads the file and attaches the bundled
 * settings.yml as defaults, so keys missing on disk fall back to the shipped values.
 */
package me.quartz.hestia.files;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.quartz.hestia.Hestia;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class SettingsFile {

    @DoNotRename
    private File settingsFile;
    @DoNotRename
    private FileConfiguration settingsConfig;
    @DoNotRename
    private Hestia hestia;

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public FileConfiguration getSettingsConfig() {
        return settingsConfig;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public File getSettingsFile() {
        return settingsFile;
    }

    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public SettingsFile(Hestia hestia) {
        this.hestia = hestia;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public void createSettings() {
        settingsFile = new File(hestia.getDataFolder(), "settings.yml");

        if (!settingsFile.exists()) {
            settingsFile.getParentFile().mkdirs();
            hestia.saveResource("settings.yml", false);
        }

        settingsConfig = new YamlConfiguration();
        try {
            // On a read or parse failure the stack trace is printed and the configuration stays
            // empty, so getBoolean and getStringList lookups on it return false and empty lists.
            settingsConfig.load(settingsFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }

    public void reloadConfig() {
        if (settingsFile == null) {
            settingsFile = new File(hestia.getDataFolder(), "messages.yml");
        }
        // A new configuration object replaces the old one; code that kept a reference to the
        // previous object keeps reading its old values.
        settingsConfig = YamlConfiguration.loadConfiguration(settingsFile);

        InputStream defConfigStream = hestia.getResource("settings.yml");
        if (defConfigStream != null) {
            // The bundled defaults are decoded as UTF-8 whatever the platform charset is.
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            settingsConfig.setDefaults(defConfig);
        }
    }
}
