/*
 * One rank grant: the rank name, the player uuid, the executor, the added and expiry dates, and
 * the removal details. Most setters change memory only. setRemover, setRemoved and
 * setRemovedReason also write their field to MySQL or MongoDB, picked by "data-storage", which is
 * why they take the plugin instance.
 */
package me.quartz.hestia.data.system.rank;

import com.allatori.annotations.DoNotRename;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

import me.quartz.hestia.Hestia;

public class RankHistory {

    private int id;
    private String rank;
    private Date added;
    private Date expired;
    private String reason;
    private UUID uuid;
    private UUID executor;
    private UUID remover;
    private Date removed;
    private String removedReason;

    /**
     * Loading constructor that copies every stored field, including removal details, without
     * touching storage.
     */
    public RankHistory(int id, String rank, Date added, Date expired, String reason, UUID uuid, UUID executor, UUID remover, Date removed, String removedReason) {
        this.id = id;
        this.rank = rank;
        this.added = added;
        this.expired = expired;
        this.reason = reason;
        this.uuid = uuid;
        this.executor = executor;
        this.remover = remover;
        this.removed = removed;
        this.removedReason = removedReason;
    }

    public RankHistory(String rank, Date added, Date expired, String reason, UUID uuid, UUID executor) {
        // nextInt(900000) gives 0 to 899999; adding 100000 puts the id in 100000 to 999999
        // inclusive, which is always six digits.
        this.id = new Random().nextInt((999999 - 100000) + 1) + 100000;
        this.rank = rank;
        this.added = added;
        this.expired = expired;
        this.reason = reason;
        this.uuid = uuid;
        this.executor = executor;
        // A new grant starts unremoved; removedReason is left at its default null.
        this.remover = null;
        this.removed = null;
    }

    @DoNotRename
    public int getId() {
        return id;
    }

    @DoNotRename
    public void setId(int id) {
        // Memory only; the stored record is still found under its previous id.
        this.id = id;
    }

    @DoNotRename
    public String getRank() {
        return rank;
    }

    @DoNotRename
    public void setRank(String rank) {
        this.rank = rank;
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
    public UUID getRemover() {
        return remover;
    }

    /**
     * The field is set before the store call, since the update methods read it from this object.
     */
    @DoNotRename
    public void setRemover(UUID remover, Hestia hestia) {
        this.remover = remover;

        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankHistoryMySQL().updateRemover(this);
        else hestia.getRankHistoryMongoDB().updateRemover(this);
    }

    @DoNotRename
    public Date getRemoved() {
        return removed;
    }

    @DoNotRename
    public void setRemoved(Date removed, Hestia hestia) {
        this.removed = removed;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankHistoryMySQL().updateRemoved(this);
        else hestia.getRankHistoryMongoDB().updateRemoved(this);
    }

    @DoNotRename
    public String getRemovedReason() {
        return removedReason;
    }

    @DoNotRename
    public void setRemovedReason(String removedReason, Hestia hestia) {
        this.removedReason = removedReason;
        if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL"))
            hestia.getRankHistoryMySQL().updateRemovedReason(this);
        else hestia.getRankHistoryMongoDB().updateRemovedReason(this);
    }
}
