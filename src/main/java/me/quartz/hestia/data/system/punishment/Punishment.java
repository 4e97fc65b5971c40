/*
 * Holds one punishment record: its type, the subject and issuer UUIDs, when it was added and when
 * it expires, and how it was removed. Most setters only change a field. The three removal setters
 * also write that field to storage, and each call picks the MySQL or MongoDB store from the
 * "data-storage" config value. The store's update methods read the value back from this object, so
 * each of these setters assigns the field before it calls the store.
 */
package me.quartz.hestia.data.system.punishment;

import com.allatori.annotations.DoNotRename;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

import me.quartz.hestia.Hestia;

public class Punishment {

    private int id;
    private Type type;
    private Date added;
    private Date expired;
    private String reason;
    private UUID uuid;
    private UUID executor;
    private UUID unbanner;
    private Date unbanned;
    private String unbanned_reason;

    /**
     * Full constructor, used when a stored record is rebuilt. The three removal fields may be
     * null, which marks a punishment still in force.
     */
    public Punishment(int id, Type type, Date added, Date expired, String reason, UUID uuid, UUID executor, UUID unbanner, Date unbanned, String unbanned_reason) {
        this.id = id;
        this.type = type;
        this.added = added;
        this.expired = expired;
        this.reason = reason;
        this.uuid = uuid;
        this.executor = executor;
        this.unbanner = unbanner;
        this.unbanned = unbanned;
        this.unbanned_reason = unbanned_reason;
    }

    /**
     * Constructor for a new punishment. nextInt(900000) yields 0 to 899999, and adding 100000
     * gives a six-digit id from 100000 to 999999. The removal fields start as null, so the record
     * counts as active.
     */
    public Punishment(Type type, Date added, Date expired, String reason, UUID uuid, UUID executor) {
        this.id = new Random().nextInt(900000) + 100000;
        this.type = type;
        this.added = added;
        this.expired = expired;
        this.reason = reason;
        this.uuid = uuid;
        this.executor = executor;
        this.unbanner = null;
        this.unbanned = null;
        this.unbanned_reason = null;
    }

    @DoNotRename
    public int getId() {
        return id;
    }

    @DoNotRename
    public void setId(int id) {
        this.id = id;
    }

    @DoNotRename
    public Type getType() {
        return type;
    }

    @DoNotRename
    public void setType(Type type) {
        this.type = type;
    }

    @DoNotRename
    public Date getAdded() {
        return added;
    }

    @DoNotRename
    public void setAdded(Date added) {
        this.added = added;
    }

    @DoNotRename
    public Date getExpired() {
        return expired;
    }

    @DoNotRename
    public void setExpired(Date expired) {
        this.expired = expired;
    }

    @DoNotRename
    public String getReason() {
        return reason;
    }

    @DoNotRename
    public void setReason(String reason) {
        this.reason = reason;
    }

    @DoNotRename
    public UUID getUuid() {
        return uuid;
    }

    @DoNotRename
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @DoNotRename
    public UUID getExecutor() {
        return executor;
    }

    @DoNotRename
    public void setExecutor(UUID executor) {
        this.executor = executor;
    }

    @DoNotRename
    public UUID getUnbanner() {
        return unbanner;
    }

    /**
     * The MongoDB store writes a null unbanner as an empty string, and its readers turn that back
     * into null.
     */
    @DoNotRename
    public void setUnbanner(UUID unbanner, Hestia hestia) {
        this.unbanner = unbanner;
        // A case-insensitive match on "MySQL" sends the update to the MySQL store. Any other value
        // sends it to the MongoDB store.
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getPunishmentMySQL().updateUnbanner(this);
        else hestia.getPunishmentMongoDB().updateUnbanner(this);
    }

    @DoNotRename
    public Date getUnbanned() {
        return unbanned;
    }

    @DoNotRename
    public void setUnbanned(Date unbanned, Hestia hestia) {
        this.unbanned = unbanned;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getPunishmentMySQL().updateUnbanned(this);
        else hestia.getPunishmentMongoDB().updateUnbanned(this);
    }

    @DoNotRename
    public String getUnbanned_reason() {
        return unbanned_reason;
    }

    /**
     * The MongoDB store writes the reason exactly as given, so a null reason is stored as null
     * rather than as an empty string.
     */
    @DoNotRename
    public void setUnbanned_reason(String unbanned_reason, Hestia hestia) {
        this.unbanned_reason = unbanned_reason;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getPunishmentMySQL().updateUnbannedReason(this);
        else hestia.getPunishmentMongoDB().updateUnbannedReason(this);
    }
}
