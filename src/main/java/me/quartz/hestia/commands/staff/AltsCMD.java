/*
 * Handles /alts <player>: it finds the player's stored profile and collects every profile stored
 * under any of its alt IPs, from MySQL or MongoDB as data-storage selects. Each collected profile
 * is sorted into blacklisted, banned or muted according to whether a recent punishment of that
 * type is found. It then sends the "scanning" message lines with a comma-separated list of names,
 * coloured by that status, or by online state for unpunished names.
 */
package me.quartz.hestia.commands.staff;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Type;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AltsCMD implements CommandExecutor {

    private Hestia hestia;

    public AltsCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("alts")) {
            if (sender.hasPermission("hestia.alts")) {
                if (args.length > 0) {
                    // Lookup is by name; a null profile means the player has never joined and
                    // triggers the never-joined message.
                    Profile profile = Profile.getProfile(args[0], hestia);
                    if (profile != null) {
                        List<Profile> profileList = new ArrayList<>();
                        List<Profile> mutes = new ArrayList<>();
                        List<Profile> bans = new ArrayList<>();
                        List<Profile> blacklists = new ArrayList<>();
                        // Results for each IP are appended as they come, so a profile found under
                        // two IPs is added twice and listed twice.
                        for (String ip : profile.getAltIps()) {
                            // Any data-storage value other than MySQL uses the MongoDB store.
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                profileList.addAll(hestia.getProfileMySQL().createPlayerIp(ip));
                            } else {
                                profileList.addAll(hestia.getProfileMongoDB().createPlayerFromIP(ip));
                            }
                        }

                        // Checks run blacklist, then ban, then mute, and stop at the first record
                        // found, so a profile that is both banned and muted lands only in bans.
                        for (Profile profilesL : profileList) {
                            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                                if (hestia.getPunishmentMySQL().getRecentPunishment(profilesL.getUuid(), Type.BLACKLIST) != null) {
                                    blacklists.add(profilesL);
                                } else if (hestia.getPunishmentMySQL().getRecentPunishment(profilesL.getUuid(), Type.BAN) != null) {
                                    bans.add(profilesL);
                                } else if (hestia.getPunishmentMySQL().getRecentPunishment(profilesL.getUuid(), Type.MUTE) != null) {
                                    mutes.add(profilesL);
                                }
                            } else {
                                if (hestia.getPunishmentMongoDB().getRecentPunishment(profilesL.getUuid(), Type.BLACKLIST) != null) {
                                    blacklists.add(profilesL);
                                } else if (hestia.getPunishmentMongoDB().getRecentPunishment(profilesL.getUuid(), Type.BAN) != null) {
                                    bans.add(profilesL);
                                } else if (hestia.getPunishmentMongoDB().getRecentPunishment(profilesL.getUuid(), Type.MUTE) != null) {
                                    mutes.add(profilesL);
                                }
                            }
                        }

                        StringBuilder sb = new StringBuilder();
                        // Keeps the order of profileList and colours each name by the most severe
                        // list it is in: dark red, red or yellow.
                        for (Profile profiles : profileList) {
                            if (blacklists.contains(profiles)) {
                                sb.append(ChatColor.DARK_RED).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                            } else if (bans.contains(profiles)) {
                                sb.append(ChatColor.RED).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                            } else if (mutes.contains(profiles)) {
                                sb.append(ChatColor.YELLOW).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                            } else {
                                // An unpunished name is green when a player by that name is found
                                // online on this server or when it is the looked-up player's own
                                // name, and gray otherwise. For example, the target, offline and
                                // unpunished, still shows green.
                                Player player = Bukkit.getPlayer(profiles.getName());
                                if (player == null && !profiles.getName().equalsIgnoreCase(profile.getName())) {
                                    sb.append(ChatColor.GRAY).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                                } else {
                                    sb.append(ChatColor.GREEN).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                                }
                            }
                        }
                        // The alts text loses its last two characters, the ", " after the final
                        // name.
                        for (String message : hestia.getMessageUtil().fileMList("staff", "scanning")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{player}", profile.getName())
                                    .replace("{alts}", sb.toString().substring(0, sb.toString().length() - 2)
                                    )));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "never-joined")
                                .replace("{player}", args[0]));
                    }
                } else {
                    // With no player argument only the usage line is sent and no lookup happens.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                            .replace("{usage}", "/alts [Player]")
                            .replace("{usage-c}", "/alts " + ChatColor.WHITE
                                    + "[Player]"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        // Always returns true, so Bukkit never adds the registered usage text.
        return true;
    }

}
