/*
 * Stores player profiles as one document per uuid in the MongoDB "profiles" collection and maps
 * them to and from Profile objects. createPlayer loads one record by uuid or by name, and inserts
 * a fresh record for an online player who has none. createPlayerFromIP and getProfiles build lists
 * from many records. Each updateX method rewrites a single field with $set and only touches a
 * record that already exists, so the insert in createPlayer has to come first. Dates are stored as
 * formatted strings and list fields as comma-joined strings, and the readers reverse both
 * encodings.
 */
package me.quartz.hestia.data.system.profile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import me.quartz.hestia.Hestia;
import me.quartz.libs.mongodb.BasicDBObject;
import me.quartz.libs.mongodb.DBCollection;
import me.quartz.libs.mongodb.DBCursor;
import me.quartz.libs.mongodb.DBObject;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ProfileMongoDB {

    /**
     * Handed to every Profile this class builds.
     */
    private Hestia hestia;
    /**
     * Collection handle taken once from the plugin's Mongo connection; every query and write in
     * this class goes through it.
     */
    private DBCollection profiles;

    public ProfileMongoDB(Hestia hestia) {
        this.hestia = hestia;
        this.profiles = hestia.getMongoDB().hestiaDB.getCollection("profiles");
    }

    /**
     * Writes the profile's current server into its record on a new thread, so the caller returns
     * before the lookup and write finish. Two updates for one profile started close together may
     * therefore reach the database in either order.
     */
    public void updateServer(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            // The append below puts "$set" again, which replaces this first value. The update sent
            // is therefore {$set: {server: value}}, and every other stored field keeps its value.
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("server", profile.getServer()));
            // With no record the method returns without writing. The update call is not an upsert,
            // so no record is ever created here.
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            // The filter is the uuid alone, so another update's write in between does not make
            // this one match nothing.
            profiles.update(r, set);

        }).start();
    }

    /**
     * Same find-then-$set pattern as updateServer, for the discordid field, on its own thread.
     */
    public void updateDiscordID(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("discordid", profile.getDiscordid()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    public void updateIp(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            // Every slash is removed from the address text before it is stored, as createPlayer
            // does, so stored ips compare equal to the ones createPlayerFromIP searches for.
            set.append("$set", new BasicDBObject("ip", profile.getIpAddress().replace("/","")));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Unlike most updates here, this runs on the caller's thread, so the lookup and the write
     * block until both finish.
     */
    public void updateStaffChat(Profile profile){
        DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
        BasicDBObject set = new BasicDBObject("$set", r);
        set.append("$set", new BasicDBObject("staffchat", profile.isStaffChat()));
        DBObject found = profiles.findOne(r);
        if (found == null){
            return;
        }
        profiles.update(r, set);
    }

    /**
     * Also synchronous, like updateStaffChat. Once this returns, the stored adminchat flag matches
     * the Profile, unless no record existed.
     */
    public void updateAdminChat(Profile profile){
        DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
        BasicDBObject set = new BasicDBObject("$set", r);
        set.append("$set", new BasicDBObject("adminchat", profile.isAdminChat()));
        DBObject found = profiles.findOne(r);
        if (found == null){
            return;
        }
        profiles.update(r, set);
    }

    /**
     * Asynchronous single-field write of the pm flag.
     */
    public void updatePm(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            // Stored as a BSON boolean. The readers go through String.valueOf, so a stored boolean
            // and the text "true" both read back as true.
            set.append("$set", new BasicDBObject("pm", profile.isPm()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Asynchronous single-field write of the sounds flag, same pattern as updatePm.
     */
    public void updateSounds(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("sounds", profile.isSounds()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Asynchronous single-field write of the globalchat flag.
     */
    public void updateGlobalChat(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("globalchat", profile.isGlobalchat()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Asynchronous single-field write of the alerts flag.
     */
    public void updateAlerts(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("alerts", profile.isAlerts()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Asynchronous single-field write of the namemc flag.
     */
    public void updateNameMC(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("namemc", profile.isNamemc()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Stores the rank in the same getRankString(false) form the insert writes, so a reload reads
     * back the same value.
     */
    public void updateRank(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("rank", profile.getRankString(false)));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    public void updateRankExpire(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            // A null expiry becomes a null field through dateToString, and stringToDate reads that
            // back as null.
            set.append("$set", new BasicDBObject("rankexpire", dateToString(profile.getExpireRank())));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Asynchronous single-field write of the tag string, in the form the insert uses.
     */
    public void updateTag(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("tag", profile.getTagString()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    public void updatePlayTime(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            // Stored as whatever getPlayTime returns, while the insert writes the string "0".
            // createPlayer reads either form through String.valueOf before Integer.parseInt.
            set.append("$set", new BasicDBObject("playtime", profile.getPlayTime()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Same as updatePlayTime, for the report count; only the createPlayer readers load it, and the
     * list readers pass 0.
     */
    public void updateReports(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            set.append("$set", new BasicDBObject("reports", profile.getReportAmount()));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    public void updateAltIps(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            // Builds one comma-separated string, because the readers split this field on commas to
            // rebuild the list.
            StringBuilder sb = new StringBuilder();
            for (String ip : profile.getAltIps()){
                // Blank entries ("" or a single space) are skipped, so they never leave an empty
                // slot between commas.
                if (ip.equalsIgnoreCase("") || ip.equalsIgnoreCase(" ")){
                    continue;
                }
                sb.append(ip).append(",");
            }
            // Drops the trailing comma. For example, entries "a", "", "b" build "a,b," and store
            // "a,b". If no entry is kept, the field becomes "", which the readers turn into an
            // empty list.
            set.append("$set", new BasicDBObject("altips", sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : ""));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    public void updateIgnores(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            StringBuilder sb = new StringBuilder();
            // Same encoding as updateAltIps. An ignored name only survives a reload intact if it
            // contains no comma.
            for (String ignored : profile.getIgnoreList()){
                if (ignored.equalsIgnoreCase("") || ignored.equalsIgnoreCase(" ")){
                    continue;
                }
                sb.append(ignored).append(",");
            }
            set.append("$set", new BasicDBObject("ignores", sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : ""));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    public void updateNotes(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            StringBuilder sb = new StringBuilder();
            // A note that contains a comma comes back as several notes, since the readers split
            // the stored string on every comma.
            for (String note : profile.getNotes()){
                if (note.equalsIgnoreCase("") || note.equalsIgnoreCase(" ")){
                    continue;
                }
                sb.append(note).append(",");
            }
            set.append("$set", new BasicDBObject("notes", sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : ""));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    public void updatePermissions(Profile profile){
        new Thread(() -> {

            DBObject r = new BasicDBObject("uuid", profile.getUuid().toString());
            BasicDBObject set = new BasicDBObject("$set", r);
            StringBuilder sb = new StringBuilder();
            for (String permission : profile.getPermissions()){
                if (permission.equalsIgnoreCase("") || permission.equalsIgnoreCase(" ")){
                    continue;
                }
                sb.append(permission).append(",");
            }
            // Same join-and-trim encoding as the other list fields; with nothing kept, an empty
            // string is written.
            set.append("$set", new BasicDBObject("permissions", sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : ""));
            DBObject found = profiles.findOne(r);
            if (found == null){
                return;
            }
            profiles.update(r, set);

        }).start();
    }

    /**
     * Loads the profile stored under this uuid. With no record, an online player gets a new
     * Profile, inserted before it is returned, so the updates that follow at once (the join's
     * server) find the record. An offline player with no record gives null.
     */
    public Profile createPlayer(UUID uuid) {
        DBObject r = new BasicDBObject("uuid", uuid.toString());
        DBObject found = profiles.findOne(r);
        if (found == null) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // The socket address text has its slashes removed before it becomes the profile
                // ip, matching what updateIp stores.
                Profile profile = new Profile(hestia, uuid, player.getName(), player.getAddress().getAddress().toString().replace("/",""));
                {
                    // The insert runs on the caller's thread. playtime and reports start as the
                    // string "0", and altips starts as the join ip alone.
                    DBObject obj = new BasicDBObject("uuid", uuid.toString());
                    obj.put("name", player.getName());
                    obj.put("ip", profile.getIpAddress());
                    obj.put("firstjoin", dateToString(profile.getFirstJoin()));
                    obj.put("server", profile.getServer());
                    obj.put("discordid", profile.getDiscordid());
                    obj.put("staffchat", profile.isStaffChat());
                    obj.put("adminchat", profile.isAdminChat());
                    obj.put("pm", profile.isPm());
                    obj.put("sounds", profile.isSounds());
                    obj.put("globalchat", profile.isGlobalchat());
                    obj.put("alerts", profile.isAlerts());
                    obj.put("namemc", profile.isNamemc());
                    obj.put("rank", profile.getRankString(false));
                    obj.put("rankexpire", dateToString(profile.getExpireRank()));
                    obj.put("tag", profile.getTagString());
                    obj.put("playtime", "0");
                    obj.put("reports", "0");
                    obj.put("altips", profile.getIpAddress());
                    obj.put("ignores", "");
                    obj.put("notes", "");
                    obj.put("permissions", "");
                    profiles.insert(obj);
                }
                return profile;
            }
            return null;
        }
        // Fields are read by the same names the insert writes; a record missing one of them breaks
        // the parsing below.
        String storedName = (String) found.get("name");
        String ip = (String) found.get("ip");
        Date firstjoin = stringToDate((String) found.get("firstjoin"));
        String server = (String) found.get("server");
        String discordid = (String) found.get("discordid");
        // A missing flag becomes the text "null" and so false; a stored boolean true, or "true" in
        // any case, gives true.
        boolean staffchat = Boolean.valueOf(String.valueOf(found.get("staffchat")));
        boolean adminchat = Boolean.valueOf(String.valueOf(found.get("adminchat")));
        boolean pm = Boolean.valueOf(String.valueOf(found.get("pm")));
        boolean sounds = Boolean.valueOf(String.valueOf(found.get("sounds")));
        boolean globalchat = Boolean.valueOf(String.valueOf(found.get("globalchat")));
        boolean alerts = Boolean.valueOf(String.valueOf(found.get("alerts")));
        boolean namemc = Boolean.valueOf(String.valueOf(found.get("namemc")));
        String rank = (String) found.get("rank");
        Date rankexpire = stringToDate((String) found.get("rankexpire"));
        String tag = (String) found.get("tag");
        // String.valueOf accepts either a stored string or a number. A missing field gives "null",
        // and Integer.parseInt then throws NumberFormatException.
        String playtime = String.valueOf(found.get("playtime"));
        String reports = String.valueOf(found.get("reports"));
        // Each list field must be present, because equalsIgnoreCase is called on it directly.
        // split drops trailing empty strings, and the copy into a new ArrayList gives the Profile
        // a list it can grow.
        List<String> permissions = ((String) found.get("permissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("permissions")).split(",")));
        List<String> ignorelist = ((String) found.get("ignores")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("ignores")).split(",")));
        List<String> notes = ((String) found.get("notes")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("notes")).split(",")));
        List<String> altips = ((String) found.get("altips")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("altips")).split(",")));
        // Loaded values, including the parsed playtime and report count, are passed in the order
        // of Profile's full constructor.
        return new Profile(hestia, uuid, storedName, ip, firstjoin, server, discordid, staffchat, adminchat, pm, sounds, globalchat, alerts, namemc, rank, rankexpire, tag, Integer.parseInt(playtime), Integer.parseInt(reports), altips, ignorelist, notes, permissions);
    }

    /**
     * Finds a profile by the whole stored name, ignoring case, as MySQL matches it: "ab" does not
     * load a player named "Crab". With no match, an online player gets a new record as in
     * createPlayer(UUID); otherwise the result is null.
     */
    public Profile createPlayer(String name) {
        DBObject ref = new BasicDBObject();
        // case-insensitive match on the whole stored name
        ref.put("name", Pattern.compile("^" + Pattern.quote(String.valueOf(name)) + "$", Pattern.CASE_INSENSITIVE));
        // findOne gives the first match only. If two stored names differ only in case, both match
        // and the database decides which one returns.
        DBObject found = profiles.findOne(ref);
        if (found == null) {
            Player player = Bukkit.getPlayer(name);
            if (player != null) {
                // The new record uses the online player's own uuid and name, not the argument, so
                // its stored name keeps the player's spelling.
                Profile profile = new Profile(hestia, player.getUniqueId(), player.getName(), player.getAddress().getAddress().toString().replace("/", ""));
                // Unlike createPlayer(UUID), the insert runs on its own thread, so this can return
                // before the record exists. An update made at once can then find nothing and skip
                // its write.
                new Thread(() -> {
                    DBObject obj = new BasicDBObject("uuid", player.getUniqueId().toString());
                    obj.put("name", player.getName());
                    obj.put("ip", profile.getIpAddress());
                    obj.put("firstjoin", dateToString(profile.getFirstJoin()));
                    obj.put("server", profile.getServer());
                    obj.put("discordid", profile.getDiscordid());
                    obj.put("staffchat", profile.isStaffChat());
                    obj.put("adminchat", profile.isAdminChat());
                    obj.put("pm", profile.isPm());
                    obj.put("sounds", profile.isSounds());
                    obj.put("globalchat", profile.isGlobalchat());
                    obj.put("alerts", profile.isAlerts());
                    obj.put("namemc", profile.isNamemc());
                    obj.put("rank", profile.getRankString(false));
                    obj.put("rankexpire", dateToString(profile.getExpireRank()));
                    obj.put("tag", profile.getTagString());
                    obj.put("playtime", "0");
                    obj.put("reports", "0");
                    obj.put("altips", profile.getIpAddress());
                    obj.put("ignores", "");
                    obj.put("notes", "");
                    obj.put("permissions", "");
                    profiles.insert(obj);
                }).start();
                return profile;
            }
            return null;
        }
        // The uuid comes from the matched record, since this lookup was by name.
        UUID uuid = UUID.fromString(String.valueOf(found.get("uuid")));
        String storedName = (String) found.get("name");
        String ip = (String) found.get("ip");
        Date firstjoin = stringToDate((String) found.get("firstjoin"));
        String server = (String) found.get("server");
        String discordid = (String) found.get("discordid");
        boolean staffchat = Boolean.valueOf(String.valueOf(found.get("staffchat")));
        boolean adminchat = Boolean.valueOf(String.valueOf(found.get("adminchat")));
        boolean pm = Boolean.valueOf(String.valueOf(found.get("pm")));
        boolean sounds = Boolean.valueOf(String.valueOf(found.get("sounds")));
        boolean globalchat = Boolean.valueOf(String.valueOf(found.get("globalchat")));
        boolean alerts = Boolean.valueOf(String.valueOf(found.get("alerts")));
        boolean namemc = Boolean.valueOf(String.valueOf(found.get("namemc")));
        String rank = (String) found.get("rank");
        Date rankexpire = stringToDate((String) found.get("rankexpire"));
        String tag = (String) found.get("tag");
        String playtime = String.valueOf(found.get("playtime"));
        String reports = String.valueOf(found.get("reports"));
        List<String> permissions = ((String) found.get("permissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("permissions")).split(",")));
        List<String> ignorelist = ((String) found.get("ignores")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("ignores")).split(",")));
        List<String> notes = ((String) found.get("notes")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("notes")).split(",")));
        List<String> altips = ((String) found.get("altips")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("altips")).split(",")));
        return new Profile(hestia, uuid, storedName, ip, firstjoin, server, discordid, staffchat, adminchat, pm, sounds, globalchat, alerts, namemc, rank, rankexpire, tag, Integer.parseInt(playtime), Integer.parseInt(reports), altips, ignorelist, notes, permissions);
    }

    /**
     * Returns every record whose current ip field equals the argument exactly; stored alt ips are
     * not searched. An unknown ip gives an empty list.
     */
    public List<Profile> createPlayerFromIP(String ip) {
        DBObject r = new BasicDBObject("ip", ip);
        // This local list shadows the collection field, which is why the query below goes through
        // this.profiles.
        ArrayList<Profile> profiles = new ArrayList<>();
        // try-with-resources closes the cursor even if parsing one record throws partway through.
        try (DBCursor cursor = this.profiles.find(r)) {
            while (cursor.hasNext()) {
                DBObject found = cursor.next();
                UUID uuid = UUID.fromString(String.valueOf(found.get("uuid")));
                String storedName = (String) found.get("name");
                Date firstjoin = stringToDate((String) found.get("firstjoin"));
                String server = (String) found.get("server");
                String discordid = (String) found.get("discordid");
                boolean staffchat = Boolean.valueOf(String.valueOf(found.get("staffchat")));
                boolean adminchat = Boolean.valueOf(String.valueOf(found.get("adminchat")));
                boolean pm = Boolean.valueOf(String.valueOf(found.get("pm")));
                boolean sounds = Boolean.valueOf(String.valueOf(found.get("sounds")));
                boolean globalchat = Boolean.valueOf(String.valueOf(found.get("globalchat")));
                boolean alerts = Boolean.valueOf(String.valueOf(found.get("alerts")));
                boolean namemc = Boolean.valueOf(String.valueOf(found.get("namemc")));
                String rank = (String) found.get("rank");
                Date rankexpire = stringToDate((String) found.get("rankexpire"));
                String tag = (String) found.get("tag");
                List<String> permissions = ((String) found.get("permissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("permissions")).split(",")));
                List<String> ignorelist = ((String) found.get("ignores")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("ignores")).split(",")));
                List<String> notes = ((String) found.get("notes")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("notes")).split(",")));
                List<String> altips = ((String) found.get("altips")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("altips")).split(",")));
                // The argument stands in for the stored ip, which the filter makes equal. playtime
                // and reports are not read here, so they come in as 0.
                profiles.add(new Profile(hestia, uuid, storedName, ip, firstjoin, server, discordid, staffchat, adminchat, pm, sounds, globalchat, alerts, namemc, rank, rankexpire, tag, 0, 0, altips, ignorelist, notes, permissions));
            }
        }
        return profiles;
    }

    /**
     * Formats a date for storage as month/day/year with 24-hour time, for example "03/05/2024
     * 14:07:09". A null date gives null.
     */
    public String dateToString(Date date) {
        if (date != null) {
            // A new formatter is built on each call because SimpleDateFormat keeps mutable state,
            // and this runs from many update threads at once. It uses the JVM's default time zone,
            // and the text stores no zone.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            return dateFormat.format(date);
        }
        return null;
    }

    /**
     * Reverses dateToString with the same pattern. null or an empty string gives null.
     */
    public Date stringToDate(String string) {
        if (string != null && !string.equalsIgnoreCase("")) {
            try {
                // The default SimpleDateFormat is lenient, so out-of-range parts roll over rather
                // than fail; a month of 13 becomes January of the next year.
                return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(string);
            } catch (ParseException e) {
                // An unparseable value is reported on stderr and falls through to return null, so
                // callers see it as having no date.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads every record in the collection into memory; the time and memory grow with the number
     * of stored players.
     */
    public List<Profile> getProfiles() {
        ArrayList<Profile> profiles = new ArrayList<>();
        try (DBCursor cursor = this.profiles.find()) {
            while (cursor.hasNext()) {
                DBObject found = cursor.next();
                UUID uuid = UUID.fromString(String.valueOf(found.get("uuid")));
                String storedName = (String) found.get("name");
                String ip = (String) found.get("ip");
                Date firstjoin = stringToDate((String) found.get("firstjoin"));
                String server = (String) found.get("server");
                String discordid = (String) found.get("discordid");
                boolean staffchat = Boolean.valueOf(String.valueOf(found.get("staffchat")));
                boolean adminchat = Boolean.valueOf(String.valueOf(found.get("adminchat")));
                boolean pm = Boolean.valueOf(String.valueOf(found.get("pm")));
                boolean sounds = Boolean.valueOf(String.valueOf(found.get("sounds")));
                boolean globalchat = Boolean.valueOf(String.valueOf(found.get("globalchat")));
                boolean alerts = Boolean.valueOf(String.valueOf(found.get("alerts")));
                boolean namemc = Boolean.valueOf(String.valueOf(found.get("namemc")));
                String rank = (String) found.get("rank");
                Date rankexpire = stringToDate((String) found.get("rankexpire"));
                String tag = (String) found.get("tag");
                List<String> permissions = ((String) found.get("permissions")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("permissions")).split(",")));
                List<String> ignorelist = ((String) found.get("ignores")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("ignores")).split(",")));
                List<String> notes = ((String) found.get("notes")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("notes")).split(",")));
                List<String> altips = ((String) found.get("altips")).equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) found.get("altips")).split(",")));
                // As in createPlayerFromIP, playtime and reports are not read and are passed as 0.
                profiles.add(new Profile(hestia, uuid, storedName, ip, firstjoin, server, discordid, staffchat, adminchat, pm, sounds, globalchat, alerts, namemc, rank, rankexpire, tag, 0, 0, altips, ignorelist, notes, permissions));
            }
        }
        return profiles;
    }
}
