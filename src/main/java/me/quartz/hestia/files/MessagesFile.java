package me.quartz.hestia.files;

import com.allatori.annotations.DoNotRename;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.quartz.hestia.Hestia;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessagesFile {

    private File messageFile;
    private FileConfiguration messageConfig;
    private Hestia hestia;

    /**
     * This is null until createMessages or reloadConfig has run.
     */
    @DoNotRename
    public FileConfiguration getMessageConfig() {
        return messageConfig;
    }

    @DoNotRename
    public File getMessageFile() {
        return messageFile;
    }

    public MessagesFile(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * The bundled messages.yml is copied only when no file exists, so edits made on disk survive
     * restarts. A load error is only printed.
     */
    public void createMessages() {
        messageFile = new File(hestia.getDataFolder(), "messages.yml");

        if (!messageFile.exists()) {
            messageFile.getParentFile().mkdirs();
            hestia.saveResource("messages.yml", false);
        }

        messageConfig = new YamlConfiguration();
        try {
            messageConfig.load(messageFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads messages.yml from disk again. Keys missing on disk fall back to the bundled
     * messages.yml.
     */
    public void reloadConfig() {
        if (messageFile == null) {
            messageFile = new File(hestia.getDataFolder(), "messages.yml");
        }
        messageConfig = YamlConfiguration.loadConfiguration(messageFile);

        InputStream defConfigStream = hestia.getResource("messages.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            messageConfig.setDefaults(defConfig);
        }
    }
}
