/*
 * Holds one rank's display settings, priority, permission lists and inherited rank names. Every
 * setter first changes the field, then writes that change to the backend named by the
 * "data-storage" config key (MySQL when it matches case-insensitively, otherwise MongoDB), and
 * then, when "sync-storage" is Redis, publishes an "updaterank" message. getRank resolves a name
 * from the loaded ranks first and falls back to the store, caching any hit. setName also carries
 * the new name into loaded profiles and into ranks that inherit the old name.
 */
package me.quartz.hestia.data.system.rank;

import com.allatori.annotations.DoNotRename;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.ChatColor;

public class Rank {

    /**
     * Plugin instance read by every setter for config, the storage backends and the Redis
     * publisher.
     */
    private Hestia hestia;
    private String name;
    private int priority;
    private ChatColor color;
    private boolean bold;
    private boolean italic;
    private String prefix;
    private String suffix;
    private List<String> permissions;
    private List<String> bpermissions;
    /**
     * Names of other ranks; setName matches these entries with exact, case-sensitive equals.
     */
    private List<String> inheritance;

    /**
     * Loading constructor: it keeps the given list references as they are and writes nothing to
     * storage, unlike the setters.
     */
    public Rank(Hestia hestia, String name, int priority, ChatColor color, boolean bold, boolean italic, String prefix, String suffix, List<String> permissions, List<String> bpermissions, List<String> inheritance) {
        this.hestia = hestia;
        this.name = name;
        this.priority = priority;
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.prefix = prefix;
        this.suffix = suffix;
        this.permissions = permissions;
        this.bpermissions = bpermissions;
        this.inheritance = inheritance;
    }

    /**
     * Constructor for a brand-new rank. Priority is ten times the number of ranks the store
     * returns, so with 3 stored ranks the new one gets 30. Nothing is persisted here.
     */
    public Rank(Hestia hestia, String name) {
        this.hestia = hestia;
        this.name = name;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            this.priority = hestia.getRankMySQL().getRanks().size()*10;
        else this.priority = hestia.getRankMongoDB().getRanks().size()*10;
        this.color = ChatColor.GRAY;
        this.bold = false;
        this.italic = false;
        this.prefix = "&7";
        this.suffix = "&7";
        // Fresh mutable lists, so callers can add entries before saving through the setters.
        this.permissions = new ArrayList<>();
        this.bpermissions = new ArrayList<>();
        this.inheritance = new ArrayList<>();
    }

    @DoNotRename
    public String getName() {
        return name;
    }

    @DoNotRename
    public void setName(String name) {
        // The old name is kept before the field is overwritten, because the store update, both
        // loops below and the Redis message all need it.
        String old = this.name;
        this.name = name;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updateName(this, old);
        else hestia.getRankMongoDB().updateName(this, old);
        // The loaded profiles holding the old name take the new one (updateName renames the stored).
        for (Profile profile : hestia.getProfiles())
            if (profile != null && old.equals(profile.getRankString(false))) profile.setRank(name);
        // The stored ranks that inherit the old name take the new one, through the loaded rank.
        for (Rank stored : hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL") ? hestia.getRankMySQL().getRanks() : hestia.getRankMongoDB().getRanks()) {
            // getRank hands back the loaded instance, caching it if needed, so setInheritance
            // persists and publishes through that shared object. For example, a stored rank with
            // ["Default", "Old"] becomes ["Default", "New"] when "Old" is renamed to "New".
            Rank inheriting = stored.getInheritance().contains(old) ? getRank(stored.getName(), hestia) : null;
            if (inheriting != null) {
                // The list is copied before replaceAll, and the copy goes through setInheritance
                // so the change reaches storage and Redis.
                List<String> inheritance = new ArrayList<>(inheriting.getInheritance());
                inheritance.replaceAll(rank -> rank.equals(old) ? name : rank);
                inheriting.setInheritance(inheritance);
            }
        }

        // Unlike the other setters, this publishes the old name, so receivers learn which name was
        // replaced.
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", old);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public int getPriority() {
        return priority;
    }

    @DoNotRename
    public void setPriority(int priority) {
        // The store is written before the Redis message is published, so the message follows the
        // write.
        this.priority = priority;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updatePriority(this);
        else hestia.getRankMongoDB().updatePriority(this);

        // The "sync-storage" key is compared case-insensitively; only the Redis branch sends
        // anything.
        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public ChatColor getColor() {
        return color;
    }

    @DoNotRename
    public void setColor(ChatColor color) {
        this.color = color;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updateColor(this);
        else hestia.getRankMongoDB().updateColor(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public boolean isBold() {
        return bold;
    }

    @DoNotRename
    public void setBold(boolean bold) {
        this.bold = bold;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updateBold(this);
        else hestia.getRankMongoDB().updateBold(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public boolean isItalic() {
        return italic;
    }

    @DoNotRename
    public void setItalic(boolean italic) {
        this.italic = italic;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updateItalic(this);
        else hestia.getRankMongoDB().updateItalic(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public String getPrefix() {
        return prefix;
    }

    @DoNotRename
    public void setPrefix(String prefix) {
        this.prefix = prefix;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updatePrefix(this);
        else hestia.getRankMongoDB().updatePrefix(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public String getSuffix() {
        return suffix;
    }

    @DoNotRename
    public void setSuffix(String suffix) {
        this.suffix = suffix;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updateSuffix(this);
        else hestia.getRankMongoDB().updateSuffix(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public List<String> getPermissions() {
        return permissions;
    }

    @DoNotRename
    public void setPermissions(List<String> permissions) {
        // The list reference itself is stored. Changing the list returned by getPermissions alters
        // memory only; calling a setter is what persists the change.
        this.permissions = permissions;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updatePermissions(this);
        else hestia.getRankMongoDB().updatePermissions(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public List<String> getBpermissions() {
        return bpermissions;
    }

    @DoNotRename
    public void setBpermissions(List<String> bpermissions) {
        this.bpermissions = bpermissions;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updateBPermissions(this);
        else hestia.getRankMongoDB().updateBPermissions(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    @DoNotRename
    public List<String> getInheritance() {
        return inheritance;
    }

    @DoNotRename
    public void setInheritance(List<String> inheritance) {
        // Both setName and external callers come through here; the whole list is written to
        // storage, not a single entry.
        this.inheritance = inheritance;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankMySQL().updateInheritance(this);
        else hestia.getRankMongoDB().updateInheritance(this);

        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
            hestia.getRedisManager().getRedisPublish().pub("updaterank", name);
        else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord") && hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync"));
    }

    /**
     * Case-insensitive lookup that skips null entries in the loaded list. If nothing matches, the
     * configured store is asked. A null result is returned as is and nothing is cached.
     */
    @DoNotRename
    public static Rank getRank(String name, Hestia hestia) {
        for (Rank loaded : hestia.getRanks()) {
            if (loaded != null) {
                if (loaded.getName().equalsIgnoreCase(name))
                    return loaded;
            }
        }

        Rank rank;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            rank = hestia.getRankMySQL().getRank(name);
        else rank = hestia.getRankMongoDB().getRank(name);

        // A rank the store returned is added to the loaded ranks, so the next lookup for this
        // name is served from memory.
        if (rank != null) hestia.getRanks().add(rank);
        return rank;
    }
}
