/*
 * Reads and writes grant records in the MongoDB "grants" collection, storing dates as "MM/dd/yyyy
 * HH:mm:ss" strings. Each of the three update methods finds a document by its id and sets one
 * removal field. The read methods rebuild RankHistory objects and mark any grant past its expiry,
 * and not yet removed, as removed with the reason "Expired" in the returned object only.
 */
package me.quartz.hestia.data.system.rank;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.libs.mongodb.BasicDBObject;
import me.quartz.libs.mongodb.DBCollection;
import me.quartz.libs.mongodb.DBCursor;
import me.quartz.libs.mongodb.DBObject;

import org.bukkit.Bukkit;

public class RankHistoryMongoDB {

    private Hestia hestia;
    /**
     * Collection handle fetched once in the constructor and shared by every method.
     */
    private DBCollection grants;

    public RankHistoryMongoDB(Hestia hestia) {
        this.hestia = hestia;
        grants = hestia.getMongoDB().hestiaDB.getCollection("grants");
    }

    public void updateRemover(RankHistory rankHistory) {
        BasicDBObject r = new BasicDBObject("id", rankHistory.getId());
        // append puts "$set" again, replacing the first value, so the update sent is {$set:
        // {remover: ...}}. A null remover is stored as "", which the readers treat as absent.
        BasicDBObject set = new BasicDBObject("$set", r);
        set.append("$set", new BasicDBObject("remover", rankHistory.getRemover() == null ? "" : rankHistory.getRemover().toString()));

        // The document must exist. If it is missing, a message is broadcast to every online player
        // and nothing is written; otherwise the found document itself is used as the update query.
        DBObject found = grants.findOne(r);
        if (found == null) {
            Bukkit.broadcastMessage("NotFoundUnbanner");
            return;
        }
        grants.update(found, set);
    }

    public void updateRemoved(RankHistory rankHistory) {
        BasicDBObject r = new BasicDBObject("id", rankHistory.getId());
        BasicDBObject set = new BasicDBObject("$set", r);
        // A null removed date is stored as a null value through dateToString.
        set.append("$set", new BasicDBObject("removed", dateToString(rankHistory.getRemoved())));

        DBObject found = grants.findOne(r);
        if (found == null) {
            Bukkit.broadcastMessage("NotFoundUnbanned");
            return;
        }
        grants.update(found, set);
    }

    public void updateRemovedReason(RankHistory rankHistory) {
        BasicDBObject r = new BasicDBObject("id", rankHistory.getId());
        BasicDBObject set = new BasicDBObject("$set", r);
        set.append("$set", new BasicDBObject("removedreason", rankHistory.getRemovedReason()));

        DBObject found = grants.findOne(r);
        if (found == null) {
            Bukkit.broadcastMessage("NotFoundReason");
            return;
        }
        grants.update(found, set);
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public void createHistory(RankHistory rankHistory) {
        // Removal fields start as null. A null executor stays null, but the player uuid must be
        // present because toString is called on it.
        BasicDBObject obj = new BasicDBObject("id", rankHistory.getId());
        obj.put("rank", rankHistory.getRank());
        obj.put("added", dateToString(rankHistory.getAdded()));
        obj.put("expired", dateToString(rankHistory.getExpired()));
        obj.put("reason", rankHistory.getReason());
        obj.put("uuid", rankHistory.getUuid().toString());
        obj.put("executor", rankHistory.getExecutor() == null ? null : rankHistory.getExecutor().toString());
        obj.put("remover", null);
        obj.put("removed", null);
        obj.put("removedreason", null);

        grants.insert(obj);
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public RankHistory getHistory(int id) {
        // Returns null when no document has this id.
        BasicDBObject r = new BasicDBObject("id", id);
        DBObject found = grants.findOne(r);

        if (found != null) {
            String rank = (String) found.get("rank");
            Date added = stringToDate((String) found.get("added"));
            Date expired = stringToDate((String) found.get("expired"));
            String reason = (String) found.get("reason");
            UUID uuid = UUID.fromString((String) found.get("uuid"));
            UUID executor = found.get("executor") == null ? null : UUID.fromString((String) found.get("executor"));

            UUID remover = null;
            // Both null and "" mean no remover, matching the "" written by updateRemover.
            if ((found.get("remover") != null) && (!String.valueOf(found.get("remover")).equalsIgnoreCase(""))) {
                remover = UUID.fromString(String.valueOf(found.get("remover")));
            }

            Date removed = null;
            if ((found.get("removed") != null) && (!String.valueOf(found.get("removed")).equalsIgnoreCase(""))) {
                removed = stringToDate((String) found.get("removed"));
            }

            String removedReason = (String) found.get("removedreason");

            // Example: expiry 03/01/2024 12:00:00, the clock is already past it, and removed is
            // null, so removed becomes that expiry and the reason becomes "Expired". The stored
            // document is left unchanged.
            if (expired != null && new Date().after(expired) && removed == null) {
                removed = expired;
                removedReason = "Expired";
            }

            return new RankHistory(id, rank, added, expired, reason, uuid, executor, remover, removed, removedReason);
        }
        return null;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public List<RankHistory> getRankHistory(UUID uuidFind) {
        BasicDBObject r = new BasicDBObject("uuid", uuidFind.toString());

        ArrayList<RankHistory> rankHistories = new ArrayList<>();
        // try-with-resources closes the cursor even if parsing a document throws.
        try (DBCursor cursor = grants.find(r)) {
            // While grant has next
            while (cursor.hasNext()) {
                DBObject found = cursor.next();

                // String.valueOf followed by parseInt accepts an id stored either as an integer or
                // as a digit string.
                int id = Integer.parseInt(String.valueOf(found.get("id")));
                String rank = (String) found.get("rank");
                Date added = stringToDate((String) found.get("added"));
                Date expired = stringToDate((String) found.get("expired"));
                String reason = (String) found.get("reason");
                UUID uuid = UUID.fromString((String) found.get("uuid"));
                UUID executor = found.get("executor") == null ? null : UUID.fromString((String) found.get("executor"));

                UUID remover = null;
                if ((found.get("remover") != null) && (!String.valueOf(found.get("remover")).equalsIgnoreCase(""))) {
                    remover = UUID.fromString(String.valueOf(found.get("remover")));
                }

                Date removed = null;
                if ((found.get("removed") != null) && (!String.valueOf(found.get("removed")).equalsIgnoreCase(""))) {
                    removed = stringToDate((String) found.get("removed"));
                }

                String removedReason = (String) found.get("removedreason");

                if (expired != null && new Date().after(expired) && removed == null) {
                    removed = expired;
                    removedReason = "Expired";
                }

                rankHistories.add(new RankHistory(id, rank, added, expired, reason, uuid, executor, remover, removed, removedReason));
            }
        }
        return rankHistories;
    }

    /**
     * Returns null for a null date. A new formatter is made per call, so no SimpleDateFormat state
     * is shared between calls.
     */
    public String dateToString(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            return dateFormat.format(date);
        }
        return null;
    }

    /**
     * Null or "" gives null. An unparsable string prints its stack trace and also gives null, so a
     * bad expiry reads as no expiry. Parsing uses the JVM default time zone, because the pattern
     * carries none.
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

    /**
     * Same mapping as the uuid query, over every document in the collection without a filter.
     */
    public List<RankHistory> getRankHistory() {
        ArrayList<RankHistory> rankHistories = new ArrayList<>();
        try (DBCursor cursor = grants.find()) {
            // While grant has next
            while (cursor.hasNext()) {
                DBObject found = cursor.next();

                int id = Integer.parseInt(String.valueOf(found.get("id")));
                String rank = (String) found.get("rank");
                Date added = stringToDate((String) found.get("added"));
                Date expired = stringToDate((String) found.get("expired"));
                String reason = (String) found.get("reason");
                UUID uuid = UUID.fromString((String) found.get("uuid"));
                UUID executor = found.get("executor") == null ? null : UUID.fromString((String) found.get("executor"));

                UUID remover = null;
                if ((found.get("remover") != null) && (!String.valueOf(found.get("remover")).equalsIgnoreCase(""))) {
                    remover = UUID.fromString(String.valueOf(found.get("remover")));
                }

                Date removed = null;
                if ((found.get("removed") != null) && (!String.valueOf(found.get("removed")).equalsIgnoreCase(""))) {
                    removed = stringToDate((String) found.get("removed"));
                }

                String removedReason = (String) found.get("removedreason");

                if (expired != null && new Date().after(expired) && removed == null) {
                    removed = expired;
                    removedReason = "Expired";
                }

                rankHistories.add(new RankHistory(id, rank,added,expired,reason,uuid,executor,remover,removed,removedReason));
            }
        }
        return rankHistories;
    }
}
