/*
 * Stores punishments as documents in the MongoDB "punishments" collection and rebuilds Punishment
 * objects from them. Dates are kept as strings in one fixed pattern. Missing UUIDs and dates are
 * kept as empty strings, which the readers map back to null. A punishment whose expiry has passed
 * and that was never removed is reported as removed at its expiry with reason "Expired", but only
 * in the returned object; the stored document does not change. createHistory reads the subject's
 * history before it inserts the new record. The update methods find a record by its numeric id and
 * rewrite one field.
 */
package me.quartz.hestia.data.system.punishment;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.libs.mongodb.BasicDBObject;
import me.quartz.libs.mongodb.DBCollection;
import me.quartz.libs.mongodb.DBCursor;
import me.quartz.libs.mongodb.DBObject;

import org.bukkit.Bukkit;

public class PunishmentMongoDB {

    private Hestia hestia;
    private DBCollection punishments;

    public PunishmentMongoDB(Hestia hestia) {
        this.hestia = hestia;
        // Only the three update methods use this cached handle. The other methods fetch the
        // collection again from hestia.getMongoDB() on each call.
        this.punishments = hestia.getMongoDB().hestiaDB.getCollection("punishments");
    }

    /**
     * Finds the document with this punishment's id and sets its unbanner field. BasicDBObject is a
     * map, so the append on the "$set" key replaces the filter the constructor put there, and the
     * update carries only the unbanner value. A null unbanner is written as an empty string.
     */
    public void updateUnbanner(Punishment punishment) {
        DBObject r = new BasicDBObject("id", punishment.getId());
        BasicDBObject set = new BasicDBObject("$set", r);
        set.append("$set", new BasicDBObject("unbanner", punishment.getUnbanner() == null ? "" : punishment.getUnbanner().toString()));
        DBObject found = this.punishments.findOne(r);
        if (found == null) {
            // When no document has this id, a fixed marker text is broadcast to the server and
            // nothing is written.
            Bukkit.broadcastMessage("NotFoundUnbanner");
            return;
        }
        // The fetched document itself is the query, so the update matches the single record that
        // was just read.
        this.punishments.update(found, set);
    }

    /**
     * Same steps as updateUnbanner, for the removal date. The date goes through dateToString, so a
     * null date is stored as null.
     */
    public void updateUnbanned(Punishment punishment) {
        DBObject r = new BasicDBObject("id", punishment.getId());
        BasicDBObject set = new BasicDBObject("$set", r);
        set.append("$set", new BasicDBObject("unbanned", dateToString(punishment.getUnbanned())));
        DBObject found = this.punishments.findOne(r);
        if (found == null) {
            Bukkit.broadcastMessage("NotFoundUnbanned");
            return;
        }
        this.punishments.update(found, set);
    }

    /**
     * Same steps again for the removal reason, stored under the key "unbannedreason" that the
     * readers use.
     */
    public void updateUnbannedReason(Punishment punishment) {
        DBObject r = new BasicDBObject("id", punishment.getId());
        BasicDBObject set = new BasicDBObject("$set", r);
        set.append("$set", new BasicDBObject("unbannedreason", punishment.getUnbanned_reason()));
        DBObject found = this.punishments.findOne(r);
        if (found == null) {
            Bukkit.broadcastMessage("NotFoundReason");
            return;
        }
        this.punishments.update(found, set);
    }

    /**
     * Builds and inserts the document for a new punishment and first settles how it affects the
     * subject's earlier records. A new warning is counted against the subject's active warnings. A
     * new punishment of any other type ends each active one of the same type.
     */
    public void createHistory(Punishment punishment) {
        BasicDBObject obj = new BasicDBObject("id", punishment.getId());
        obj.put("type", punishment.getType().name());
        obj.put("added", dateToString(punishment.getAdded()));
        obj.put("expired", dateToString(punishment.getExpired()));
        obj.put("reason", punishment.getReason());
        obj.put("uuid", punishment.getUuid().toString());
        obj.put("executor", punishment.getExecutor() != null ? punishment.getExecutor().toString() : "");
        // The removal fields start as empty strings, which the readers treat as not removed.
        obj.put("unbanner", "");
        obj.put("unbanned", "");
        obj.put("unbannedreason", "");
        // Starts at 1 so the new warning counts itself. The new warning is inserted only at the
        // end, so the history read below never holds it.
        int warns = 1;
        for (Punishment earlier : getPunishmentHistory(punishment.getUuid())) {
            // Only records with no removal date are considered. Expired records come back from
            // getPunishmentHistory already marked as removed at their expiry, so they neither add
            // to the warning count nor get ended.
            if (earlier.getUnbanned() == null) {
                if (earlier.getType() == punishment.getType()) {
                    if (punishment.getType() == Type.WARN) {
                        warns++;
                    } else {
                        // An active punishment of the same type is replaced by the new one
                        earlier.setUnbanned(new Date(), this.hestia);
                        earlier.setUnbanned_reason("Overrided", this.hestia);
                    }
                }
            }
        }
        // Tested once the count is complete, and equality means the command fires only on the
        // warning that reaches the threshold. With a threshold of 3 and two active warns,
        // 1 + 2 = 3, so it fires. A fourth warn does not fire it again.
        if (punishment.getType() == Type.WARN && warns == this.hestia.getConfig().getInt("punishment.warn-punish")) {
            // The profile is fetched only for the player name that fills the {player} placeholder.
            Profile profile = this.hestia.getProfileMongoDB().createPlayer(punishment.getUuid());
            // replaceFirst drops the first "/" in the configured command, and every "{player}" is
            // then replaced by the name. For example, "/kick {player}" becomes "kick " followed by
            // the name, which is run as the console.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), this.hestia.getConfig().getString("punishment.warn-punish-cmd").replaceFirst("/", "").replace("{player}", profile.getName()));
        }
        // The insert comes last, after the earlier records have been updated and any threshold
        // command has run.
        this.hestia.getMongoDB().hestiaDB.getCollection("punishments").insert(obj);
    }

    /**
     * Returns the punishment with this id, or null when no document matches.
     */
    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public Punishment getPunishment(int id) {
        DBObject r = new BasicDBObject("id", id);
        DBObject found = this.hestia.getMongoDB().hestiaDB.getCollection("punishments").findOne(r);
        if (found != null) {
            UUID uuid = UUID.fromString(String.valueOf(found.get("uuid")));
            Type type = Type.valueOf((String) found.get("type"));
            Date added = stringToDate((String) found.get("added"));
            Date expired = stringToDate((String) found.get("expired"));
            String reason = (String) found.get("reason");
            // An empty executor string is how createHistory stores a missing executor, and it maps
            // back to null here.
            UUID executor = (found.get("executor") != null && !String.valueOf(found.get("executor")).equalsIgnoreCase("")) ? UUID.fromString(String.valueOf(found.get("executor"))) : null;

            UUID unbanner = null;
            if (found.get("unbanner") != null && !String.valueOf(found.get("unbanner")).equalsIgnoreCase(""))
                unbanner = UUID.fromString(String.valueOf(found.get("unbanner")));
            Date unbanned = null;
            if (found.get("unbanned") != null && !String.valueOf(found.get("unbanned")).equalsIgnoreCase(""))
                unbanned = stringToDate((String) found.get("unbanned"));
            String unbannedreason = (String) found.get("unbannedreason");
            // Once the expiry has passed without a removal, the returned object reports removal at
            // the expiry time with reason "Expired". Nothing is written back to the store.
            if (expired != null && (new Date()).after(expired) && unbanned == null) {
                unbanned = expired;
                unbannedreason = "Expired";
            }
            return new Punishment(id, type, added, expired, reason, uuid, executor, unbanner, unbanned, unbannedreason);
        }
        return null;
    }

    /**
     * Returns every record whose uuid field equals the given UUID's string form, in cursor order.
     * The try-with-resources block closes the cursor even if building a record throws.
     */
    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public List<Punishment> getPunishmentHistory(UUID uuid) {
        DBObject r = new BasicDBObject("uuid", uuid.toString());
        List<Punishment> punishments = new ArrayList<>();
        try (DBCursor cursor = this.hestia.getMongoDB().hestiaDB.getCollection("punishments").find(r)) {
            while (cursor.hasNext()) {
                DBObject found = cursor.next();
                // The id is stored as an int by createHistory, so the cast unboxes the stored
                // number.
                int id = (int) found.get("id");
                Type type = Type.valueOf((String) found.get("type"));
                Date added = stringToDate((String) found.get("added"));
                Date expired = stringToDate((String) found.get("expired"));
                String reason = (String) found.get("reason");
                // As in getPunishment, an empty executor string (the console) maps to null here.
                UUID executor = (found.get("executor") != null && !String.valueOf(found.get("executor")).equalsIgnoreCase("")) ? UUID.fromString(String.valueOf(found.get("executor"))) : null;
                UUID unbanner = null;
                if (found.get("unbanner") != null && !String.valueOf(found.get("unbanner")).equalsIgnoreCase(""))
                    unbanner = UUID.fromString(String.valueOf(found.get("unbanner")));
                Date unbanned = null;
                if (found.get("unbanned") != null && !String.valueOf(found.get("unbanned")).equalsIgnoreCase(""))
                    unbanned = stringToDate((String) found.get("unbanned"));
                String unbannedreason = (String) found.get("unbannedreason");
                if (expired != null && (new Date()).after(expired) && unbanned == null) {
                    unbanned = expired;
                    unbannedreason = "Expired";
                }
                // The query UUID is reused as the subject, since every matched document holds that
                // same string.
                punishments.add(new Punishment(id, type, added, expired, reason, uuid, executor, unbanner, unbanned, unbannedreason));
            }
        }
        return punishments;
    }

    /**
     * Returns the records issued by the given UUID, matched on the executor string.
     */
    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public List<Punishment> getPunisherPunishments(UUID uuid, Date date) {
        DBObject r = new BasicDBObject("executor", uuid.toString());
        List<Punishment> punishments = new ArrayList<>();
        try (DBCursor cursor = this.hestia.getMongoDB().hestiaDB.getCollection("punishments").find(r)) {
            while (cursor.hasNext()) {
                DBObject found = cursor.next();
                int id = (int) found.get("id");
                Type type = Type.valueOf((String) found.get("type"));
                Date added = stringToDate((String) found.get("added"));
                Date expired = stringToDate((String) found.get("expired"));
                String reason = (String) found.get("reason");
                // No empty-string check is needed, because the query only matches documents whose
                // executor equals a real UUID string.
                UUID executor = (found.get("executor") == null) ? null : UUID.fromString(String.valueOf(found.get("executor")));
                UUID unbanner = null;
                if (found.get("unbanner") != null && !String.valueOf(found.get("unbanner")).equalsIgnoreCase(""))
                    unbanner = UUID.fromString(String.valueOf(found.get("unbanner")));
                Date unbanned = null;
                if (found.get("unbanned") != null && !String.valueOf(found.get("unbanned")).equalsIgnoreCase(""))
                    unbanned = stringToDate((String) found.get("unbanned"));
                String unbannedreason = (String) found.get("unbannedreason");
                if (expired != null && (new Date()).after(expired) && unbanned == null) {
                    unbanned = expired;
                    unbannedreason = "Expired";
                }
                // Returns active and removed punishments alike, only those added after the
                // given date. A null date returns all of them.
                if (date == null || added.after(date))
                    punishments.add(new Punishment(id, type, added, expired, reason, UUID.fromString(String.valueOf(found.get("uuid"))), executor, unbanner, unbanned, unbannedreason));
            }
        }
        return punishments;
    }

    /**
     * Returns the newest active punishment of the given type for the subject, or null when there
     * is none.
     */
    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public Punishment getRecentPunishment(UUID uuid, Type type) {
        // In reverse order the latest added date comes first. Two records with the same added date
        // share one key, and the one read later replaces the other.
        Map<Date, Punishment> map = new TreeMap<>(Comparator.reverseOrder());
        for (Punishment punishment : getPunishmentHistory(uuid)) {
            if (punishment.getUnbanned() == null && punishment.getType() == type)
                map.put(punishment.getAdded(), punishment);
        }
        Punishment recent = null;
        // Keeps only the first value, which is the newest. With active records added at times t1
        // before t2, the one added at t2 is returned.
        for (Punishment punishment : map.values()) {
            if (recent == null)
                recent = punishment;
        }
        return recent;
    }

    /**
     * Returns the first active BAN or BLACKLIST in cursor order, which is not necessarily the
     * newest one, or null when there is none.
     */
    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public Punishment getJoinPunishment(UUID uuid) {
        for (Punishment punishment : getPunishmentHistory(uuid)) {
            if (punishment.getUnbanned() == null && (punishment.getType() == Type.BAN || punishment.getType() == Type.BLACKLIST)) {
                return punishment;
            }
        }
        return null;
    }

    /**
     * Formats with month/day/year and 24-hour time to the second, so milliseconds are lost on a
     * round trip. A null date gives null. A new formatter is built on each call because
     * SimpleDateFormat keeps mutable state.
     */
    public String dateToString(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.UK);
            return dateFormat.format(date);
        }
        return null;
    }

    /**
     * Reverses dateToString with the same pattern. Null or empty input gives null. When parsing
     * fails, the stack trace is printed and null is returned, so a malformed date reads the same
     * as a missing one.
     */
    public Date stringToDate(String string) {
        if (string == null || string.equalsIgnoreCase(""))
            return null;
        try {
            return (new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.UK)).parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * findAndRemove deletes one document matching this id.
     */
    public void deletePunishment(int id) {
        DBObject r = new BasicDBObject("id", id);
        this.hestia.getMongoDB().hestiaDB.getCollection("punishments").findAndRemove(r);
    }

    /**
     * With a type, every document of that type is removed. With null, the whole collection is
     * dropped.
     */
    public void deletePunishments(Type type) {
        if (type != null) {
            DBObject r = new BasicDBObject("type", type.name());
            this.hestia.getMongoDB().hestiaDB.getCollection("punishments").remove(r);
            return;
        }
        this.hestia.getMongoDB().hestiaDB.getCollection("punishments").drop();
    }

    /**
     * Returns every document in the collection, mapped as in getPunishmentHistory, except that
     * each subject UUID is read from its own document.
     */
    public List<Punishment> getPunishments() {
        List<Punishment> punishments = new ArrayList<>();
        try (DBCursor cursor = this.hestia.getMongoDB().hestiaDB.getCollection("punishments").find()) {
            while (cursor.hasNext()) {
                DBObject found = cursor.next();
                int id = (int) found.get("id");
                UUID uuid = UUID.fromString(String.valueOf(found.get("uuid")));
                Type type = Type.valueOf((String) found.get("type"));
                Date added = stringToDate((String) found.get("added"));
                Date expired = stringToDate((String) found.get("expired"));
                String reason = (String) found.get("reason");
                UUID executor = (found.get("executor") != null && !String.valueOf(found.get("executor")).equalsIgnoreCase("")) ? UUID.fromString(String.valueOf(found.get("executor"))) : null;
                UUID unbanner = null;
                if (found.get("unbanner") != null && !String.valueOf(found.get("unbanner")).equalsIgnoreCase(""))
                    unbanner = UUID.fromString(String.valueOf(found.get("unbanner")));
                Date unbanned = null;
                if (found.get("unbanned") != null && !String.valueOf(found.get("unbanned")).equalsIgnoreCase(""))
                    unbanned = stringToDate((String) found.get("unbanned"));
                String unbannedreason = (String) found.get("unbannedreason");
                if (expired != null && (new Date()).after(expired) && unbanned == null) {
                    unbanned = expired;
                    unbannedreason = "Expired";
                }
                punishments.add(new Punishment(id, type, added, expired, reason, uuid, executor, unbanner, unbanned, unbannedreason));
            }
        }
        return punishments;
    }
}
