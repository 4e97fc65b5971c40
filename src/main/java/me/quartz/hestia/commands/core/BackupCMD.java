/*
 * Handles the backup command. 'backup create' copies every stored profile into the configuration
 * held by a BackupFile and saves it to disk. The backup file is prepared on the calling thread. A
 * new thread then reads profiles and ranks from the store that the 'data-storage' setting selects,
 * fills the configuration and saves it. dateToString and stringToDate convert dates to and from
 * the text form the backup uses.
 */
package me.quartz.hestia.commands.core;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.files.BackupFile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BackupCMD implements CommandExecutor {
    private Hestia hestia;

    public BackupCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Always returns true. Only 'create' does anything: other or missing arguments return without
     * a message, and no message is sent when the backup finishes.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("backup")) {
            if (sender.hasPermission("hestia.backup")) {
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("create")) {
                        // Prepared on the command thread before the worker starts, so the worker
                        // only reads it through getBackupConfig.
                        final BackupFile backupFile = new BackupFile(hestia);
                        backupFile.createBackup();
                        new Thread(() -> {
                            // 'MySQL', compared case-insensitively, selects the MySQL store, and
                            // any other value falls back to MongoDB. Each profile's fields go
                            // under 'profiles.<uuid>.', so a later profile with the same uuid
                            // overwrites an earlier one.
                            for (Profile profile : hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL") ? hestia.getProfileMySQL().getProfiles() : hestia.getProfileMongoDB().getProfiles()) {
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".name", profile.getName());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".ip", profile.getIpAddress());
                                // Dates are stored as text through dateToString. A profile with no
                                // first-join date therefore writes null, which removes that key
                                // from a Bukkit configuration.
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".firstjoin", dateToString(profile.getFirstJoin()));
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".server", profile.getServer());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".discordid", profile.getDiscordid());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".staffchat", profile.isStaffChat());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".adminchat", profile.isAdminChat());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".pm", profile.isPm());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".sounds", profile.isSounds());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".globalchat", profile.isGlobalchat());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".alerts", profile.isAlerts());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".namemc", profile.isNamemc());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".rank", profile.getRankString(false));
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".expire", dateToString(profile.getExpireRank()));
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".tag", profile.getTagString());
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".reports", profile.getReportAmount());
                                // List fields are joined with a comma after every element, so
                                // ['a','b'] becomes 'a,b,' and an empty list becomes an empty
                                // string; the three lists below use the same format.
                                StringBuilder altIps = new StringBuilder();
                                for (String ip : profile.getAltIps()) {
                                    altIps.append(ip).append(",");
                                }
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".altips", altIps.toString());
                                StringBuilder ignoreList = new StringBuilder();
                                for (String ignored : profile.getIgnoreList()) {
                                    ignoreList.append(ignored).append(",");
                                }
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".ignores", ignoreList.toString());
                                StringBuilder notes = new StringBuilder();
                                for (String note : profile.getNotes()) {
                                    notes.append(note).append(",");
                                }
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".notes", notes.toString());
                                StringBuilder permissions = new StringBuilder();
                                for (String permission : profile.getPermissions()) {
                                    permissions.append(permission).append(",");
                                }
                                backupFile.getBackupConfig().set("profiles." + profile.getUuid() + ".permissions", permissions.toString());
                            }
                            // Uses the same storage switch as the profile loop. Every
                            // 'punishments.<rank name>.' key listed is set to null, which removes
                            // it from the configuration, so no rank data is written.
                            for (Rank rank : hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL") ? hestia.getRankMySQL().getRanks() : hestia.getRankMongoDB().getRanks()) {
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".type", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".added", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".expired", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".reason", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".uuid", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".executor", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".unbanner", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".unbanned", null);
                                backupFile.getBackupConfig().set("punishments." + rank.getName() + ".unbanned_reason", null);
                            }
                            try {
                                // Runs on the worker thread after both loops; an IOException is
                                // only printed to the console.
                                backupFile.getBackupConfig().save(backupFile.getBackupFile());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    }
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }

    /**
     * Returns null for a null date, so optional dates can be passed straight into the
     * configuration. A new SimpleDateFormat is built on each call because that class is not
     * thread-safe, and this method runs on the backup worker thread. The pattern puts the month
     * first and uses a 24-hour clock.
     */
    public String dateToString(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            return dateFormat.format(date);
        }
        return null;
    }

    /**
     * Inverse of dateToString, using the same pattern. Null text, empty text and text that does
     * not parse all give null, and a parse failure also prints its stack trace.
     */
    public Date stringToDate(String string) {
        if (string != null && !string.equalsIgnoreCase("")) {
            try {
                return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(string);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
