package me.quartz.hestia.files;

import java.io.File;
import java.io.IOException;

import me.quartz.hestia.Hestia;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class BackupFile {

    private File messageFile;
    private FileConfiguration messageConfig;
    private Hestia hestia;

    public FileConfiguration getMessageConfig() {
        return messageConfig;
    }

    public File getMessageFile() {
        return messageFile;
    }

    public BackupFile(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Any existing backup.yml is deleted first, so each call starts from the bundled resource
     * instead of an earlier copy. A load error is only printed.
     */
    public void createMessages() {
        messageFile = new File(hestia.getDataFolder(), "backup.yml");

        if(messageFile.exists()) {
            messageFile.delete();
        }

        // After a successful delete this is true, so saveResource with replace=false writes a
        // fresh copy.
        if (!messageFile.exists()) {
            messageFile.getParentFile().mkdirs();
            hestia.saveResource("backup.yml", false);
        }

        messageConfig = new YamlConfiguration();
        try {
            messageConfig.load(messageFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }
}
