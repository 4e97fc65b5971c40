/*
 * Represents one player's stored data, kept in the list returned by hestia.getProfiles(). Every
 * mutator changes a field and then writes that single field to MySQL when the "data-storage"
 * setting equals "MySQL" (ignoring case), and to MongoDB for any other value. Rank, expiry, tag,
 * server, permission and note changes also publish the player's UUID on the Redis "updateplayer"
 * channel when "sync-storage" is "Redis". getRank rebuilds a missing, deleted or expired rank from
 * rank history. The static getProfile methods check the cache first, then fall back to the storage
 * backend's createPlayer.
 */
package me.quartz.hestia.data.system.profile;

import com.allatori.annotations.DoNotRename;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.core.disguise.Disguise;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.rank.RankHistory;
import me.quartz.hestia.data.system.tag.Tag;

/**
 * There is no separate save method; each mutator persists its own field as it runs, so this object
 * serves as both the cached copy and the write path.
 */
@DoNotRename
public class Profile {

    /**
     * Plugin root, used for config, settings, the storage backends, the Redis publisher and the
     * permission utility.
     */
    private Hestia hestia;
    private UUID uuid;
    private String name;
    /**
     * Current address; both constructors make sure it also appears in altIps.
     */
    private String ipAddress;
    private Date firstJoin;
    private String server;
    private String discordid;
    private boolean staffChat;
    private boolean adminChat;
    private boolean pm;
    private boolean sounds;
    private boolean globalchat;
    private boolean alerts;
    private boolean namemc;
    /**
     * Rank name, resolved through Rank.getRank. It may be null, expired or name a deleted rank
     * until getRank repairs it.
     */
    private String rank;
    /**
     * A null value means the rank never expires; otherwise getRank and getRankString compare it
     * with the current time.
     */
    private Date expireRank;
    /**
     * A tag name. getTag treats null, "" and " " as no tag.
     */
    private String tag;
    private int playTime;
    private int reportAmount;
    /**
     * Must be a mutable list, because the full constructor may append to the list it is given.
     */
    private List<String> altIps;
    private List<String> ignoreList;
    private List<String> notes;
    /**
     * Extra permission strings for this player. Duplicates are allowed, because addPermissions
     * does not check for them.
     */
    private List<String> permissions;

    /**
     * Builds a profile from loaded values. The lists are stored as given, not copied, so the
     * caller's list objects become this profile's state.
     */
    public Profile(Hestia hestia, UUID uuid, String name, String ipAddress, Date firstJoin, String server, String discordid, boolean staffChat, boolean adminChat, boolean pm, boolean sounds, boolean globalchat, boolean alerts, boolean namemc, String rank, Date expireRank, String tag, int playTime, int reportAmount, List<String> altIps, List<String> ignoreList, List<String> notes, List<String> permissions) {
        this.hestia = hestia;
        this.uuid = uuid;
        this.name = name;
        this.ipAddress = ipAddress;
        this.firstJoin = firstJoin;
        this.server = server;
        this.discordid = discordid;
        this.staffChat = staffChat;
        this.adminChat = adminChat;
        this.pm = pm;
        this.sounds = sounds;
        this.globalchat = globalchat;
        this.alerts = alerts;
        this.namemc = namemc;
        this.rank = rank;
        this.expireRank = expireRank;
        this.tag = tag;
        this.playTime = playTime;
        this.reportAmount = reportAmount;
        // Appends the current IP when it is absent. For example, loaded altIps [a] with ipAddress
        // b becomes [a, b], while ipAddress a leaves [a] unchanged.
        this.altIps = altIps; if (!altIps.contains(ipAddress)) altIps.add(ipAddress);
        this.ignoreList = ignoreList;
        this.notes = notes;
        this.permissions = permissions;
        // Runs last, so the backend's updateIp sees every field already assigned even though the
        // constructor has not yet returned.
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateIp(this); else hestia.getProfileMongoDB().updateIp(this);
    }

    /**
     * Builds a profile for a player with no stored data. It enables PMs, sounds, global chat and
     * alerts, and disables both staff chats. The rank is the default rank with no expiry, and
     * altIps holds only the given IP.
     */
    public Profile(Hestia hestia, UUID uuid, String name, String ipAddress) {
        this.hestia = hestia;
        this.uuid = uuid;
        this.name = name;
        this.ipAddress = ipAddress;
        this.firstJoin = new Date();
        this.server = "";
        this.discordid = "";
        this.staffChat = false;
        this.adminChat = false;
        this.pm = true;
        this.sounds = true;
        this.globalchat = true;
        this.alerts = true;
        this.namemc = false;
        this.adminChat = false;
        // The default rank comes from the settings file, not from the main config that selects
        // storage.
        this.rank = this.hestia.getSettingsFile().getSettingsConfig().getString("default-rank");
        this.expireRank = null;
        this.tag = null;
        this.playTime = 0;
        this.reportAmount = 0;
        this.altIps = new ArrayList<>(); this.altIps.add(ipAddress);
        this.ignoreList = new ArrayList<>();
        this.notes = new ArrayList<>();
        this.permissions = new ArrayList<>();
        // Persists the IP after all defaults are set, so the backend reads a fully populated
        // profile.
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateIp(this); else hestia.getProfileMongoDB().updateIp(this);
    }

    // Get Info
    @DoNotRename
    public UUID getUuid() { return uuid; }
    @DoNotRename
    public String getName() { return name; }
    @DoNotRename
    public String getIpAddress() { return ipAddress; }
    @DoNotRename
    public Date getFirstJoin() { return firstJoin; }
    @DoNotRename
    public String getServer() { return server; }
    @DoNotRename
    public void setServer(String server) {
        this.server = server;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateServer(this); else hestia.getProfileMongoDB().updateServer(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    @DoNotRename
    public String getDiscordid() { return discordid; }
    @DoNotRename
    public void setDiscordid(String discordid) {
        this.discordid = discordid;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateDiscordID(this); else hestia.getProfileMongoDB().updateDiscordID(this);
    }

    // Get Settings
    @DoNotRename
    public boolean isStaffChat() { return staffChat; }
    @DoNotRename
    public void toggleStaffChat(boolean change) {
        this.staffChat = !this.staffChat;
        if (isAdminChat() && change) toggleAdminChat(false);
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateStaffChat(this); else hestia.getProfileMongoDB().updateStaffChat(this);
    }

    @DoNotRename
    public boolean isAdminChat() { return adminChat; }
    @DoNotRename
    public void toggleAdminChat(boolean change) {
        this.adminChat = !this.adminChat;
        if (isStaffChat() && change) toggleStaffChat(false);
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateAdminChat(this); else hestia.getProfileMongoDB().updateAdminChat(this);
    }

    @DoNotRename
    public boolean isPm() { return pm; }
    @DoNotRename
    public void togglePm() {
        this.pm = !this.pm;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updatePm(this); else hestia.getProfileMongoDB().updatePm(this);
    }

    @DoNotRename
    public boolean isSounds() { return sounds; }
    @DoNotRename
    public void toggleSounds() {
        this.sounds = !this.sounds;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateSounds(this); else hestia.getProfileMongoDB().updateSounds(this);
    }

    @DoNotRename
    public boolean isGlobalchat() { return globalchat; }
    @DoNotRename
    public void toggleGlobalchat() {
        this.globalchat = !this.globalchat;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateGlobalChat(this); else hestia.getProfileMongoDB().updateGlobalChat(this);
    }

    @DoNotRename
    public boolean isAlerts() { return alerts; }
    @DoNotRename
    public void toggleAlerts() {
        this.alerts = !this.alerts;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateAlerts(this); else hestia.getProfileMongoDB().updateAlerts(this);
    }

    @DoNotRename
    public boolean isNamemc() { return namemc; }
    @DoNotRename
    public void setNamemc(boolean namemc) {
        this.namemc = namemc;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateNameMC(this); else hestia.getProfileMongoDB().updateNameMC(this);
    }

    // Get Rank Info
    @DoNotRename
    public Rank getRank(boolean disguise) {
        // The disguise is found by the player's current name and is only used when the disguise
        // argument is true.
        Disguise disguiseRank = Disguise.getRealName(name);
        // Returns null if the fake rank name matches no existing rank.
        if (disguise && disguiseRank != null) return Rank.getRank(disguiseRank.getFakerank(),hestia);
        // A missing, no longer existing or expired rank is rebuilt from rank history. Reading
        // therefore can persist and publish a new rank through setRank and setExpireRank.
        if (rank == null || Rank.getRank(rank, hestia) == null || (expireRank != null && new Date().after(expireRank))) {
            // Rank history is read from the same backend that data-storage selects for profiles.
            List<RankHistory> histories;
            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) histories = hestia.getRankHistoryMySQL().getRankHistory(uuid); else histories = hestia.getRankHistoryMongoDB().getRankHistory(uuid);
            // Captured before setRank overwrites the field, so the comparison below can detect a
            // real change.
            String oldRank = this.rank;
            // Newest active rank entry first
            Map<Date, RankHistory> map = new TreeMap<Date, RankHistory>(Comparator.reverseOrder());
            for (RankHistory history : histories) {
                // Only entries with no removal date count. Two entries with the same added date
                // share a map key, so the later one in the list replaces the earlier one.
                if (history.getRemoved() == null) map.put(history.getAdded(), history);
            }
            RankHistory newest = null;
            // In descending date order the first key whose rank still exists is picked, so for
            // added dates of day 3 and day 5 the day 5 entry is picked, unless its rank is gone.
            for (Date date : map.keySet()) { if (newest == null && Rank.getRank(map.get(date).getRank(), hestia) != null) newest = map.get(date); }
            // The expiry is set first: the rank write reads it (MongoDB stores getRankString). With
            // no active entry whose rank exists the rank falls back to default-rank, without expiry.
            if (newest != null) { Rank newestRank = Rank.getRank(newest.getRank(), hestia); if (newestRank != null) { setExpireRank(newest.getExpired()); setRank(newestRank.getName()); } }
            else { setExpireRank(null); setRank(this.hestia.getSettingsFile().getSettingsConfig().getString("default-rank")); }
            // A changed rank takes the old rank's permissions from an online player and gives the new one's.
            if (!Objects.equals(oldRank, this.rank)) hestia.getPermissionUtil().changeRank(oldRank == null ? null : Rank.getRank(oldRank, hestia), this);
        }
        // Reads the field, which setRank may have just updated.
        return Rank.getRank(rank, hestia);
    }

    @DoNotRename
    public String getRankString(boolean disguise) {
        Disguise disguiseRank = Disguise.getRealName(name);
        if (disguise && disguiseRank != null) return disguiseRank.getFakerank();
        if (rank == null || (expireRank != null && new Date().after(expireRank))) { return this.hestia.getSettingsFile().getSettingsConfig().getString("default-rank"); }
        return rank;
    }

    @DoNotRename
    public void setRank(String rank) {
        if (hestia.getConfig().getBoolean("discord.sync.enabled")) {
            if (discordid != null && !discordid.equalsIgnoreCase("")) {
            }
        }
        this.rank = rank;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateRank(this); else hestia.getProfileMongoDB().updateRank(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    @DoNotRename
    public Date getExpireRank() { return expireRank; }
    @DoNotRename
    public void setExpireRank(Date expireRank) {
        this.expireRank = expireRank;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateRankExpire(this); else hestia.getProfileMongoDB().updateRankExpire(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    // Get Tag Info
    @DoNotRename
    public Tag getTag() {
        if (tag != null && !tag.equalsIgnoreCase("") && !tag.equalsIgnoreCase(" ")) {
            Tag tags;
            if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) tags = hestia.getTagMySQL().getTag(getTagString()); else tags = hestia.getTagMongoDB().getTag(getTagString());
            if (tags != null) { return tags; } else { setTag(null); }
        } return null;
    }

    @DoNotRename
    public String getTagString() { return tag; }
    @DoNotRename
    public void setTag(String tag) {
        this.tag = tag;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateTag(this); else hestia.getProfileMongoDB().updateTag(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    // Get Other
    @DoNotRename
    public int getPlayTime() { return playTime; }
    @DoNotRename
    public void setPlayTime(int playTime) {
        this.playTime = playTime;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updatePlayTime(this); else hestia.getProfileMongoDB().updatePlayTime(this);
    }

    @DoNotRename
    public int getReportAmount() { return reportAmount; }
    @DoNotRename
    public void addReport() {
        reportAmount++;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateReports(this); else hestia.getProfileMongoDB().updateReports(this);
    }

    @DoNotRename
    public List<String> getAltIps() { return altIps; }
    @DoNotRename
    public void setAltIps(List<String> altIps) {
        this.altIps = altIps;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateAltIps(this); else hestia.getProfileMongoDB().updateAltIps(this);
    }

    @DoNotRename
    public List<String> getIgnoreList() { return ignoreList; }
    @DoNotRename
    public void setIgnoreList(List<String> ignoreList) {
        this.ignoreList = ignoreList;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateIgnores(this); else hestia.getProfileMongoDB().updateIgnores(this);
    }

    @DoNotRename
    public List<String> getPermissions() { return permissions; }
    @DoNotRename
    public void addPermissions(final String permissions) {
        this.permissions.add(permissions);
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updatePermissions(this); else hestia.getProfileMongoDB().updatePermissions(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    @DoNotRename
    public void removePermissions(final String permissions) {
        this.permissions.remove(permissions);
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updatePermissions(this); else hestia.getProfileMongoDB().updatePermissions(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    @DoNotRename
    public List<String> getNotes() { return notes; }

    @DoNotRename
    public void addNotes(final String note) {
        notes.add(note);
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateNotes(this); else hestia.getProfileMongoDB().updateNotes(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    @DoNotRename
    public void removeNotes() {
        notes.remove(notes.size() - 1);
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateNotes(this); else hestia.getProfileMongoDB().updateNotes(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    @DoNotRename
    public void clearNotes() {
        notes.clear();
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) hestia.getProfileMySQL().updateNotes(this); else hestia.getProfileMongoDB().updateNotes(this);
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            hestia.getRedisManager().getRedisPublish().pub("updateplayer", uuid.toString());
        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
            }
        }
    }

    // Statics
    @DoNotRename
    public static Profile getProfile(UUID uuid, Hestia hestia) {
        //Check for already existing player
        for (Profile profile : hestia.getProfiles()) { if (profile != null && Objects.equals(profile.getUuid(), uuid)) return profile; }
        // Reached only when no cached profile has this UUID; the backend's createPlayer(uuid) then
        // supplies the profile.
        Profile profile;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) profile = hestia.getProfileMySQL().createPlayer(uuid); else profile = hestia.getProfileMongoDB().createPlayer(uuid);
        // The result is cached only when no cached profile has the same name, ignoring case. For
        // example, if "Steve" is cached under another UUID, this profile is returned but not
        // cached, so the next call goes to storage again. A null result is returned without
        // caching.
        if (profile != null) { boolean notCached = true; for (Profile cached : hestia.getProfiles()) { if (cached != null && cached.getName().equalsIgnoreCase(profile.getName())) { notCached = false; break; } } if (notCached) { hestia.getProfiles().add(profile); } return profile; } else {
            return profile;
        }
    }

    /**
     * The cache lookup by name ignores case. A null name skips the cache and is passed to
     * createPlayer as is.
     */
    @DoNotRename
    public static Profile getProfile(String name, Hestia hestia) {
        for (Profile profile : hestia.getProfiles()) { if (profile != null && name != null && profile.getName().equalsIgnoreCase(name)) return profile; }
        Profile profile;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) profile = hestia.getProfileMySQL().createPlayer(name); else profile = hestia.getProfileMongoDB().createPlayer(name);
        // The same name-based duplicate check as the UUID lookup, but it also tolerates profiles
        // with null names.
        boolean notCached = true; for (Profile cached : hestia.getProfiles()) { if (cached != null && cached.getName() != null && profile != null && profile.getName() != null && cached.getName().equalsIgnoreCase(profile.getName())) { notCached = false; break; } }
        // Only a non-null profile with a name not already cached is added. The result, possibly
        // null, is returned either way.
        if (notCached && profile != null) { hestia.getProfiles().add(profile); } return profile;
    }
}
