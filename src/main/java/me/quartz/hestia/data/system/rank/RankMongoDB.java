/*
 * Keeps rank definitions in the MongoDB collection ranks, one document per rank, with its display
 * fields plus three list fields stored as comma-joined strings. Each single-field update starts
 * its own thread, which finds the document by exact name and sets one field. These updates return
 * at once, run in no guaranteed order, and read the Rank's values when the thread runs. createRank
 * inserts only when no document has the same upper-cased name, and getRank matches
 * case-insensitively through uppername, adding that field when only the exact name matches;
 * getRanks and deleteRank run on the caller's thread.
 */
package me.quartz.hestia.data.system.rank;

import com.allatori.annotations.DoNotRename;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.libs.mongodb.BasicDBObject;
import me.quartz.libs.mongodb.DBCollection;
import me.quartz.libs.mongodb.DBCursor;
import me.quartz.libs.mongodb.DBObject;

import org.bukkit.ChatColor;

public class RankMongoDB {

    private Hestia hestia;

    /**
     * Handle on the ranks collection; updateName fetches the profiles and grants collections from
     * the same database per call.
     */
    private DBCollection ranks;

    public RankMongoDB(Hestia hestia) {
        this.hestia = hestia;
        this.ranks = hestia.getMongoDB().hestiaDB.getCollection("ranks");
    }

    /**
     * name is the old name, and rank must already carry the new one. The rank document moves to
     * the new name, then every profile and grant whose rank field equals the old name. If no
     * document has the old name, the method returns before touching profiles and grants.
     */
    public void updateName(Rank rank, String name) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", name);
            // BasicDBObject is a map, so the append below under the same $set key replaces this
            // entry; the update ends as a $set of name to the new name, and only that field
            // changes.
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("name", rank.getName()));
            // Only whether a match exists matters here; a missing rank ends the thread without any
            // write.
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            // The query is the old name alone, so another update's write in between does not
            // make this one match nothing.
            ranks.update(r, set);
            // The profiles and grants naming the old rank take the new name.
            for (String collection : new String[]{"profiles", "grants"})
                hestia.getMongoDB().hestiaDB.getCollection(collection).updateMulti(new BasicDBObject("rank", name), new BasicDBObject("$set", new BasicDBObject("rank", rank.getName())));
            // Starts only after this thread's rank, profile and grant writes, so its query by the
            // new name finds the renamed document.
            updateUpperName(rank);
        }).start();
    }
    /**
     * Keyed on the rank's current exact name. getRank also calls this to add uppername to a
     * document found only by name.
     */
    public void updateUpperName(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name",rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            // Same replaced-$set pattern as updateName, so only uppername is set, e.g. Admin gives
            // ADMIN, the value getRank and createRank match on.
            set.append("$set", new BasicDBObject("uppername", rank.getName().toUpperCase()));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    /**
     * The value is read when the thread runs, not when this is called. Threads have no ordering,
     * so an update keyed on a new name that runs before updateName's write finds no document and
     * writes nothing.
     */
    public void updatePriority(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("priority", rank.getPriority()));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updateColor(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            // Stored as the enum constant's name, e.g. GOLD, which getRank turns back with
            // ChatColor.valueOf.
            set.append("$set", new BasicDBObject("color", rank.getColor().name()));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updateBold(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("bold", rank.isBold()));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updateItalic(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("italic", rank.isItalic()));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updatePrefix(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("prefix", rank.getPrefix()));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updateSuffix(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("suffix", rank.getSuffix()));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updatePermissions(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            // Entries that are empty or a single space are dropped and the rest joined with
            // commas, with the trailing comma cut off: [a.b, "", c] gives a.b,c, and a list with
            // nothing kept gives the empty string.
            StringBuilder sb = new StringBuilder();
            for (String permission : rank.getPermissions()) {
                if (!permission.equalsIgnoreCase("") && !permission.equalsIgnoreCase(" ")) {
                    sb.append(permission).append(",");
                }
            }
            set.append("$set", new BasicDBObject("permissions", sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : ""));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updateBPermissions(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            StringBuilder sb = new StringBuilder();
            for (String permission : rank.getBpermissions()) {
                if (!permission.equalsIgnoreCase("") && !permission.equalsIgnoreCase(" ")) {
                    sb.append(permission).append(",");
                }
            }
            // Same joining rule as updatePermissions, written to the bpermissions field.
            set.append("$set", new BasicDBObject("bpermissions", sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : ""));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }
    public void updateInheritance(Rank rank) {
        new Thread(() -> {
            DBObject r = new BasicDBObject("name", rank.getName());
            BasicDBObject set = new BasicDBObject("$set", r);
            StringBuilder sb = new StringBuilder();
            for (String inheritance : rank.getInheritance()) {
                if (!inheritance.equalsIgnoreCase("") && !inheritance.equalsIgnoreCase(" ")) {
                    sb.append(inheritance).append(",");
                }
            }
            // Written under the field inherits, the key getRank and getRanks read back.
            set.append("$set", new BasicDBObject("inherits", sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : ""));
            DBObject found = ranks.findOne(r);
            if (found == null) {
                return;
            }
            ranks.update(r, set);
        }).start();
    }

    /**
     * The duplicate check runs on the caller's thread against uppername, so Admin is not inserted
     * when ADMIN exists, though a document without uppername is not caught. Only the insert moves
     * to a new thread, and the caller is not told whether a rank was created.
     */
    @DoNotRename
    public void createRank(Rank rank) {
        DBObject r = new BasicDBObject("uppername", rank.getName().toUpperCase());
        DBObject found = ranks.findOne(r);
        if (found == null) {
            new Thread(() -> {
                DBObject obj = new BasicDBObject("name", rank.getName());
                obj.put("uppername", rank.getName().toUpperCase());
                obj.put("priority", rank.getPriority());
                obj.put("color", rank.getColor().name());
                obj.put("bold", rank.isBold());
                obj.put("italic", rank.isItalic());
                obj.put("prefix", rank.getPrefix());
                obj.put("suffix", rank.getSuffix());
                StringBuilder permissionsText = new StringBuilder();
                for (String permission : rank.getPermissions()) {
                    if (!permission.equalsIgnoreCase("") && !permission.equalsIgnoreCase(" ")) {
                        permissionsText.append(permission).append(",");
                    }
                }
                // getRank splits this back on commas, so an entry that itself contains a comma
                // comes back as two entries.
                obj.put("permissions", permissionsText.toString().length() > 0 ? permissionsText.toString().substring(0, permissionsText.toString().length() - 1) : "");
                StringBuilder bpermissionsText = new StringBuilder();
                for (String permission : rank.getBpermissions()) {
                    if (!permission.equalsIgnoreCase("") && !permission.equalsIgnoreCase(" ")) {
                        bpermissionsText.append(permission).append(",");
                    }
                }
                obj.put("bpermissions", bpermissionsText.toString().length() > 0 ? bpermissionsText.toString().substring(0, bpermissionsText.toString().length() - 1) : "");
                StringBuilder inheritanceText = new StringBuilder();
                for (String inheritance : rank.getInheritance()) {
                    if (!inheritance.equalsIgnoreCase("") && !inheritance.equalsIgnoreCase(" ")) {
                        inheritanceText.append(inheritance).append(",");
                    }
                }
                obj.put("inherits", inheritanceText.toString().length() > 0 ? inheritanceText.toString().substring(0, inheritanceText.toString().length() - 1) : "");
                ranks.insert(obj);
            }).start();
        }
    }

    /**
     * Tries a case-insensitive match through uppername first, then an exact match on name for
     * documents written without uppername. In that second case it starts updateUpperName so later
     * lookups hit the first branch. The stored name is returned, not the argument, so
     * getRank("admin") can give a Rank named Admin; null means neither lookup matched.
     */
    @DoNotRename
    public Rank getRank(String name) {
        DBObject r = new BasicDBObject("uppername", name.toUpperCase());
        DBObject found = ranks.findOne(r);
        if (found != null) {
            String storedName = (String) found.get("name");
            // The casts expect the types createRank writes: priority as a 32-bit integer and bold
            // and italic as booleans. A document holding other types throws ClassCastException
            // here.
            int priority = (Integer) found.get("priority");
            ChatColor color = ChatColor.valueOf((String) found.get("color"));
            boolean bold = (Boolean) found.get("bold");
            boolean italic = (Boolean) found.get("italic");
            String prefix = (String) found.get("prefix");
            String suffix = (String) found.get("suffix");
            // The empty-string check is needed because "".split(",") yields one empty element.
            // With it, an empty field becomes an empty list and a,b becomes [a, b]; the ArrayList
            // copy makes the list resizable, which Arrays.asList alone is not.
            List<String> permissions = ((String) found.get("permissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("permissions")).split(",")));
            List<String> bpermissions = ((String) found.get("bpermissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("bpermissions")).split(",")));
            List<String> inherits = ((String) found.get("inherits")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("inherits")).split(",")));
            return new Rank(hestia, storedName, priority, color, bold, italic, prefix, suffix, permissions, bpermissions, inherits);
        } else {
            r = new BasicDBObject("name", name);
            found = ranks.findOne(r);
            if (found != null) {
                String storedName = (String) found.get("name");
                int priority = (Integer) found.get("priority");
                ChatColor color = ChatColor.valueOf((String) found.get("color"));
                boolean bold = (Boolean) found.get("bold");
                boolean italic = (Boolean) found.get("italic");
                String prefix = (String) found.get("prefix");
                String suffix = (String) found.get("suffix");
                List<String> permissions = ((String) found.get("permissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("permissions")).split(",")));
                List<String> bpermissions = ((String) found.get("bpermissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("bpermissions")).split(",")));
                List<String> inherits = ((String) found.get("inherits")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("inherits")).split(",")));
                Rank rank = new Rank(hestia, storedName, priority, color, bold, italic, prefix, suffix, permissions, bpermissions, inherits);
                updateUpperName(rank);
                return rank;
            } else {
                return null;
            }
        }
    }

    /**
     * Reads every rank document in cursor order, with no sorting and no uppername backfill. The
     * try-with-resources closes the cursor even if building a Rank throws, and an empty collection
     * gives an empty list.
     */
    @DoNotRename
    public List<Rank> getRanks() {
        ArrayList<Rank> rankList = new ArrayList<>();
        try (DBCursor cursor = ranks.find()) {
            while (cursor.hasNext()) {
                DBObject found = cursor.next();
                String storedName = (String) found.get("name");
                int priority = (Integer) found.get("priority");
                ChatColor color = ChatColor.valueOf((String) found.get("color"));
                boolean bold = (Boolean) found.get("bold");
                boolean italic = (Boolean) found.get("italic");
                String prefix = (String) found.get("prefix");
                String suffix = (String) found.get("suffix");
                List<String> permissions = ((String) found.get("permissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("permissions")).split(",")));
                List<String> bpermissions = ((String) found.get("bpermissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("bpermissions")).split(",")));
                List<String> inherits = ((String) found.get("inherits")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("inherits")).split(",")));
                rankList.add(new Rank(hestia, storedName, priority, color, bold, italic, prefix, suffix, permissions, bpermissions, inherits));
            }
        }
        return rankList;
    }

    /**
     * Matches the exact, case-sensitive name, unlike getRank, and runs on the caller's thread.
     * findAndRemove deletes at most one matching document, and profiles and grants naming the rank
     * are left unchanged.
     */
    @DoNotRename
    public void deleteRank(String rankname) {
        DBObject r = new BasicDBObject("name", rankname);
        ranks.findAndRemove(r);
    }

}
