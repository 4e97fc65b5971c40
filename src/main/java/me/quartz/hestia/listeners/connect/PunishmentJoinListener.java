/*
 * Decides at login whether a player may enter, based on stored punishments, then tells staff
 * holding hestia.notify what was found. The handler loads or builds a profile and checks it for a
 * direct join punishment. It then gathers every profile sharing one of the player's alt IPs and
 * looks up each one's recent punishment. It either refuses the login for a blacklisted alt or
 * sends staff a colour-coded alt list. The data-storage setting picks MySQL or MongoDB at each
 * lookup. disable builds the kick-screen text and, as a side effect, tells notified staff about
 * the attempt.
 */
package me.quartz.hestia.listeners.connect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.utils.TimeUtil;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class PunishmentJoinListener implements Listener {

    private Hestia hestia;
    public PunishmentJoinListener(Hestia hestia) {
        this.hestia = hestia;
    }

    @EventHandler
    public void punishmentJoin(PlayerLoginEvent event) {
        Profile profile = Profile.getProfile(event.getPlayer().getUniqueId(), hestia);
        // A first login has no stored profile yet (it is created at join): check a new one with this IP.
        if(profile == null) profile = new Profile(hestia, event.getPlayer().getUniqueId(), event.getPlayer().getName(), event.getAddress().getHostAddress());
        // With punishment.jail on, the whole ban, blacklist and alt scan is skipped; only the
        // notes notice below still runs.
        if(!hestia.getConfig().getBoolean("punishment.jail")) {
            // Any data-storage value other than MySQL, compared case-insensitively, falls through
            // to MongoDB.
            if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                Punishment punishment = hestia.getPunishmentMySQL().getJoinPunishment(profile.getUuid());
                if(punishment != null) {
                    // Both blacklists and bans refuse with KICK_BANNED; the screen text from
                    // disable is what tells them apart.
                    event.disallow(PlayerLoginEvent.Result.KICK_BANNED, disable(punishment, profile.getName()));
                    return;
                }
            } else {
                Punishment punishment = hestia.getPunishmentMongoDB().getJoinPunishment(profile.getUuid());
                if(punishment != null) {
                    event.disallow(PlayerLoginEvent.Result.KICK_BANNED, disable(punishment, profile.getName()));
                    return;
                }
            }

            // Profiles from each alt IP are appended in order with no de-duplication, so a profile
            // found under two IPs appears twice.
            List<Profile> profileList = new ArrayList<>();
            List<Profile> blacklists = new ArrayList<>(), bans = new ArrayList<>();
            for(String ip : profile.getAltIps())
                if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
                    profileList.addAll(hestia.getProfileMySQL().createPlayerIp(ip));
                else
                    profileList.addAll(hestia.getProfileMongoDB().createPlayerFromIP(ip));

            for(Profile profilesL : profileList) {
                Punishment punishment;
                if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                    // BLACKLIST is passed as the type, but the returned punishment's type is still
                    // checked, so a BAN result lands in bans instead of being ignored.
                    punishment = hestia.getPunishmentMySQL().getRecentPunishment(profilesL.getUuid(), Type.BLACKLIST);
                    if(punishment != null && punishment.getType() == Type.BLACKLIST) {
                        blacklists.add(profilesL);
                        // With punishment.ip-blacklist on, the first blacklisted alt refuses this
                        // login using that alt's punishment. Otherwise the alt is only recorded
                        // for the staff message.
                        if(hestia.getConfig().getBoolean("punishment.ip-blacklist")) {
                            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, disable(punishment, profile.getName()));
                            return;
                        }
                    } else if(punishment != null && punishment.getType() == Type.BAN)
                        bans.add(profilesL);
                } else {
                    punishment = hestia.getPunishmentMongoDB().getRecentPunishment(profilesL.getUuid(), Type.BLACKLIST);
                    if(punishment != null && punishment.getType() == Type.BLACKLIST) {
                        blacklists.add(profilesL);
                        if(hestia.getConfig().getBoolean("punishment.ip-blacklist")) {
                            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, disable(punishment, profile.getName()));
                            return;
                        }
                    } else if(punishment != null && punishment.getType() == Type.BAN)
                        bans.add(profilesL);
                }
            }

            // Staff are alerted only when at least one alt is blacklisted or banned; an alt set
            // with neither produces no message.
            if(blacklists.size() > 0 || bans.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // Colours are dark red for blacklisted, red for banned, green for online or the
                // joining player, and gray for anyone else. Blacklist is checked before ban.
                // Example: a blacklisted alt and an offline alt give "<darkred>A<white>,
                // <gray>B<white>, ".
                for(Profile profiles : profileList) {
                    if(blacklists.contains(profiles))
                        sb.append(ChatColor.DARK_RED).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                    else if(bans.contains(profiles))
                        sb.append(ChatColor.RED).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                    else {
                        Player players = Bukkit.getPlayer(profiles.getName());
                        // The joining player is matched by name so they show green even though the
                        // online lookup may not find them during login.
                        if(players == null && !profiles.getName().equalsIgnoreCase(profile.getName()))
                            sb.append(ChatColor.GRAY).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                        else
                            sb.append(ChatColor.GREEN).append(profiles.getName()).append(ChatColor.WHITE).append(", ");
                    }
                }

                // sb is never empty here because a blacklisted or banned alt came from
                // profileList, so dropping the last two characters removes the trailing ", ".
                for(Player players : Bukkit.getOnlinePlayers())
                    if(players.hasPermission("hestia.notify"))
                        for(String message : hestia.getMessageUtil().fileMList("staff", "scanning"))
                            players.sendMessage(ChatColor.translateAlternateColorCodes('&', message
                                    .replace("{player}", profile.getName())
                                    .replace("{alts}", sb.toString().substring(0, sb.toString().length() - 2))));
            }
        }

        // Runs whether or not jail mode is on. Staff get a clickable line that runs /notes list
        // for this player. Plural example: 1 note gives "1 note", 3 give "3 notes".
        if(profile.getNotes().size() > 0) {
            TextComponent text = new TextComponent(ChatColor.YELLOW + "(" + profile.getName() + " joined with " + profile.getNotes().size() + " note" + (profile.getNotes().size() == 1 ? "" : "s") + ")");
            text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.YELLOW + "Click to view notes.")));
            text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/notes list " + profile.getName()));
            for(Player players : Bukkit.getOnlinePlayers())
                if(players.hasPermission("hestia.notify"))
                    players.spigot().sendMessage(text);
        }
    }

    /**
     * Returns the kick-screen text and also messages hestia.notify staff about the attempt. It
     * returns "" when jail mode is on or the punishment is null. For a type other than BLACKLIST
     * or BAN it returns an empty StringBuilder and notifies nobody.
     */
    public String disable(Punishment punishment, String name) {
        if(!hestia.getConfig().getBoolean("punishment.jail")) {
            if(punishment != null) {
                StringBuilder sb = new StringBuilder();
                if(punishment.getType() == Type.BLACKLIST) {
                    for(String line : hestia.getMessageUtil().fileMList("punishment", "blacklist-screen"))
                        sb.append(ChatColor.translateAlternateColorCodes('&', line
                                .replace("{reason}", punishment.getReason()))).append("\n");

                    for(Player player : Bukkit.getOnlinePlayers())
                        if(player.hasPermission("hestia.notify"))
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', hestia.getMessageUtil()
                                    .fileM("punishment", "tried" + (punishment.getExpired() == null ? "" : "-temp") + "-punish")
                                    .replace("{player}", name)
                                    .replace("{try}", "join")
                                    .replace("{punish}", "blacklisted")
                                    .replace("{expire}", (punishment.getExpired() == null) ?
                                            "Never" : TimeUtil.toString(punishment.getExpired().getTime() - new Date().getTime()))));
                } else if(punishment.getType() == Type.BAN){
                    // Picks "ban-screen" for permanent bans and "temp-ban-screen" for ones with an
                    // expiry date.
                    for(String line : hestia.getMessageUtil().fileMList("punishment", (punishment.getExpired() == null ? "" : "temp-") + "ban-screen"))
                        sb.append(ChatColor.translateAlternateColorCodes('&', line
                                .replace("{reason}", punishment.getReason())
                                .replace("{expire}", (punishment.getExpired() == null) ?
                                        "Never" : TimeUtil.toString(punishment.getExpired().getTime() - new Date().getTime())))).append("\n");

                    for(Player player : Bukkit.getOnlinePlayers())
                        if(player.hasPermission("hestia.notify"))
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', hestia.getMessageUtil()
                                    .fileM("punishment", "tried" + (punishment.getExpired() == null ? "" : "-temp") + "-punish")
                                    .replace("{player}", name)
                                    .replace("{try}", "join")
                                    .replace("{punish}", (punishment.getExpired() == null ? "" : "temporarily ") + "banned")
                                    .replace("{expire}", (punishment.getExpired() == null) ?
                                            "Never" : TimeUtil.toString(punishment.getExpired().getTime() - new Date().getTime()))));
                }
                // Each screen line is followed by "\n", including the last one.
                return sb.toString();
            }
        }
        return "";
    }

}
