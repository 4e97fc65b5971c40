/*
 * Recreates backup.yml in the plugin data folder from the bundled resource on each createBackup
 * call and parses it as YAML. Both getters return null until createBackup has run.
 */
package me.quartz.hestia.files;

import java.io.File;
import java.io.IOException;

import me.quartz.hestia.Hestia;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class BackupFile {

    private File backupFile;
    private FileConfiguration backupConfig;
    private Hestia hestia;

    public FileConfiguration getBackupConfig() {
        return backupConfig;
    }

    public File getBackupFile() {
        return backupFile;
    }

    public BackupFile(Hestia hestia) {
        this.hestia = hestia;
    }

    public void createBackup() {
        backupFile = new File(hestia.getDataFolder(), "backup.yml");

        // saveResource below is called with replace set to false, so deleting first is what makes
        // it write a fresh copy; earlier backup contents are lost on each call.
        if(backupFile.exists()) {
            backupFile.delete();
        }

        if (!backupFile.exists()) {
            backupFile.getParentFile().mkdirs();
            hestia.saveResource("backup.yml", false);
        }

        backupConfig = new YamlConfiguration();
        try {
            // A read or parse failure only prints a stack trace and leaves the configuration
            // empty.
            backupConfig.load(backupFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }
}
