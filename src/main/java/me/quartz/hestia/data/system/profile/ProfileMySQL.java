/*
 * Stores player profiles in a MySQL table named profiles and maps its rows to Profile objects and
 * back. The lookups run on the caller's thread: they select by UUID, name or IP, and for an online
 * player with no row yet they insert a default row built from a fresh Profile. Each update method
 * copies one Profile field into its column on a new background thread. List fields are stored as
 * comma-joined text and dates as MM/dd/yyyy HH:mm:ss text, and the read and write paths must agree
 * on both formats.
 */
package me.quartz.hestia.data.system.profile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.storage.MySQL;
import me.quartz.hestia.data.storage.MySQLUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Keeps no cache of profiles: each lookup reads the database and builds a new Profile from the row
 * it gets.
 */
public class ProfileMySQL {

    /**
     * Plugin instance passed to every Profile constructor call in this class.
     */
    private Hestia hestia;
    /**
     * Every method borrows a connection from this source in try-with-resources, so the connection
     * is closed even when a statement throws.
     */
    private MySQL mySQL;
    private MySQLUtil mySQLUtil;

    /**
     * Reads the MySQL handles from the plugin once, at construction, so hestia must already hold
     * them; replacing them on hestia later has no effect on this object.
     */
    public ProfileMySQL(Hestia hestia) {
        this.hestia = hestia;
        this.mySQL = hestia.getMySQL();
        this.mySQLUtil = hestia.getMySQLUtil();
    }

    /**
     * Because of IF NOT EXISTS, a repeat call changes nothing, and an existing table keeps its old
     * columns. A column added to this statement therefore appears only in newly created tables.
     * The other methods assume the table exists, so this must run before them.
     */
    public void tableCreate() {

        // The uuid primary key allows one row per player, and the lookups select before they
        // insert so they do not add a second one. Flags use boolean columns, counters use int,
        // lists use longtext holding comma-joined entries, and dates use varchar text in the
        // dateToString format.
        final String sqlCreate = "CREATE TABLE IF NOT EXISTS profiles (\n" +
                "uuid varchar(36) NOT NULL," +
                "name varchar(30)," +
                "ip varchar(30)," +
                "first_join varchar(100)," +
                "server varchar(30)," +
                "discordid varchar(32)," +
                "staff_chat boolean," +
                "admin_chat boolean," +
                "pm boolean," +
                "sounds boolean," +
                "globalchat boolean," +
                "alerts boolean," +
                "namemc boolean," +
                "player_rank varchar(32)," +
                "rank_expire varchar(50)," +
                "tag varchar(32)," +
                "playtime int(10)," +
                "report_amount int(10)," +
                "alt_ips longtext," +
                "ignore_list longtext," +
                "notes longtext," +
                "permissions longtext," +
                "PRIMARY KEY( uuid )" +
                ");";

        // This runs synchronously on the calling thread. A failure is only printed, so the caller
        // carries on even if the table was not created.
        try (Connection con = mySQL.getDataSource().getConnection()) {
            PreparedStatement preparedStatement = con.prepareStatement(sqlCreate);
            preparedStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every update method follows the same pattern: start a thread, borrow a connection, and write
     * one column for the row whose uuid matches. The getter runs inside the thread, so the value
     * written is whatever the Profile holds when the thread runs. Two updates for the same player
     * can finish in either order. If no row matches, executeUpdate changes zero rows and nothing
     * reports it.
     */
    public void updateServer(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                // The backticks quote the column name. Both values are bound as parameters, not
                // spliced into the SQL.
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `server`=? WHERE uuid=?");
                statement.setString(1, profile.getServer());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * A null from getDiscordid is written as SQL NULL through setString.
     */
    public void updateDiscordID(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `discordid`=? WHERE uuid=?");
                statement.setString(1, profile.getDiscordid());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the profile's current address to the ip column, which createPlayerIp later matches
     * exactly.
     */
    public void updateIp(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `ip`=? WHERE uuid=?");
                statement.setString(1, profile.getIpAddress().replace("/", ""));
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * setBoolean stores the flag in the boolean column, and the lookups read it back with
     * getBoolean.
     */
    public void updateStaffChat(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `staff_chat`=? WHERE uuid=?");
                statement.setBoolean(1, profile.isStaffChat());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the admin chat flag, which starts false in a newly inserted row.
     */
    public void updateAdminChat(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `admin_chat`=? WHERE uuid=?");
                statement.setBoolean(1, profile.isAdminChat());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the pm flag, which starts true in a newly inserted row.
     */
    public void updatePm(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `pm`=? WHERE uuid=?");
                statement.setBoolean(1, profile.isPm());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the sounds flag, which starts true in a newly inserted row.
     */
    public void updateSounds(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `sounds`=? WHERE uuid=?");
                statement.setBoolean(1, profile.isSounds());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the globalchat flag, which starts true in a newly inserted row.
     */
    public void updateGlobalChat(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `globalchat`=? WHERE uuid=?");
                statement.setBoolean(1, profile.isGlobalchat());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the alerts flag, which starts true in a newly inserted row.
     */
    public void updateAlerts(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `alerts`=? WHERE uuid=?");
                statement.setBoolean(1, profile.isAlerts());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the namemc flag, which starts false in a newly inserted row.
     */
    public void updateNameMC(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `namemc`=? WHERE uuid=?");
                statement.setBoolean(1, profile.isNamemc());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the name of the rank from getRank(false), the same call the inserts use. The lookups
     * pass this text back to Profile as the rank.
     */
    public void updateRank(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `player_rank`=? WHERE uuid=?");
                statement.setString(1, profile.getRank(false).getName());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Stores the rank expiry as text so that stringToDate can parse it on the next lookup.
     */
    public void updateRankExpire(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `rank_expire`=? WHERE uuid=?");
                // A null expiry gives null from dateToString, so the column becomes NULL, and a
                // lookup reads that back as a null date.
                statement.setString(1, dateToString(profile.getExpireRank()));
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Stores the tag's text form in the tag column.
     */
    public void updateTag(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `tag`=? WHERE uuid=?");
                // getTag is checked first, so a profile with no tag stores NULL and getTagString
                // is not called.
                statement.setString(1, profile.getTag() == null ? null : profile.getTagString());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes getPlayTime as an int into the int(10) playtime column.
     */
    public void updatePlayTime(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `playtime`=? WHERE uuid=?");
                statement.setInt(1, profile.getPlayTime());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes the report counter into report_amount.
     */
    public void updateReports(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `report_amount`=? WHERE uuid=?");
                statement.setInt(1, profile.getReportAmount());
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Saves the alternate IP list as one comma-joined string, which the lookups split again on
     * commas.
     */
    public void updateAltIps(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `alt_ips`=? WHERE uuid=?");
                StringBuilder sb = new StringBuilder();

                for (String ip : profile.getAltIps()) {
                    // Blank entries are left out. equalsIgnoreCase acts as plain equality for ""
                    // and " ", so only those two exact values are skipped.
                    if (!ip.equalsIgnoreCase("") && !ip.equalsIgnoreCase(" ")) {
                        sb.append(ip).append(",");
                    }
                }

                statement.setString(1, sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : "");
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Saves the ignore list in the same comma-joined form as the alternate IPs, with the same
     * skipping of "" and " ".
     */
    public void updateIgnores(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `ignore_list`=? WHERE uuid=?");
                StringBuilder sb = new StringBuilder();

                for (String ignored : profile.getIgnoreList()) {
                    if (!ignored.equalsIgnoreCase("") && !ignored.equalsIgnoreCase(" ")) {
                        sb.append(ignored).append(",");
                    }
                }

                statement.setString(1, sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : "");
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Saves notes comma-joined. Only "" is skipped here, so a note of a single space is kept,
     * unlike in the IP and ignore lists.
     */
    public void updateNotes(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `notes`=? WHERE uuid=?");
                StringBuilder sb = new StringBuilder();

                // The lookups split on every comma, so a note that contains a comma comes back as
                // several notes.
                for (String note : profile.getNotes()) {
                    if (!note.equalsIgnoreCase("")) {
                        sb.append(note).append(",");
                    }
                }

                statement.setString(1, sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : "");
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Saves permissions comma-joined, skipping only empty entries, so each permission must be free
     * of commas to survive a round trip.
     */
    public void updatePermissions(Profile profile) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement statement = con.prepareStatement("UPDATE profiles SET `permissions`=? WHERE uuid=?");
                StringBuilder sb = new StringBuilder();

                for (String permission : profile.getPermissions()) {
                    if (!permission.equalsIgnoreCase("")) {
                        sb.append(permission).append(",");
                    }
                }

                statement.setString(1, sb.toString().length() > 0 ? sb.toString().substring(0, sb.toString().length() - 1) : "");
                statement.setString(2, profile.getUuid().toString());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns the stored profile for this UUID. If there is no row and the player is online, it
     * inserts and returns a default profile. If there is no row and the player is offline, it
     * returns null. It also returns null when a SQLException occurs. The database work blocks the
     * calling thread.
     */
    public Profile createPlayer(UUID uuid) {
        try (Connection con = mySQL.getDataSource().getConnection()) {
            PreparedStatement statement = con.prepareStatement("SELECT * FROM profiles WHERE uuid=?");
            statement.setString(1, uuid.toString());
            ResultSet data = statement.executeQuery();
            if (!data.next()) {
                // An existing row is needed to build a profile for an offline player, so the
                // insert path works only while the player is online.
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    // The four-argument Profile supplies the first join time, server, rank and
                    // counters that the insert below copies. The address has its slash removed
                    // before it is stored.
                    Profile profile = new Profile(hestia, player.getUniqueId(), player.getName(), player.getAddress().getAddress().toString().replace("/", ""));
                    // The 22 placeholders are filled by position, so each setString index must
                    // stay in step with this column list.
                    PreparedStatement insert = con.prepareStatement("INSERT INTO profiles ( uuid, name, ip, first_join, server, discordid, staff_chat, admin_chat, pm, sounds, globalchat, alerts, namemc, player_rank, rank_expire, tag, playtime, report_amount, alt_ips, ignore_list, notes, permissions ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    insert.setString(1, player.getUniqueId().toString());
                    insert.setString(2, player.getName());
                    insert.setString(3, profile.getIpAddress().replace("/", ""));
                    insert.setString(4, dateToString(profile.getFirstJoin()));
                    insert.setString(5, profile.getServer());
                    insert.setString(6, profile.getDiscordid());
                    // The flags are sent as "0" and "1" text, which MySQL converts for the boolean
                    // columns. New rows get staff and admin chat off; pm, sounds, globalchat and
                    // alerts on; and namemc off.
                    insert.setString(7, "0");
                    insert.setString(8, "0");
                    insert.setString(9, "1");
                    insert.setString(10, "1");
                    insert.setString(11, "1");
                    insert.setString(12, "1");
                    insert.setString(13, "0");
                    // Concatenating with "" makes the rank name a String for setString.
                    insert.setString(14, profile.getRank(false).getName() + "");
                    // rank_expire and tag start as NULL, which the lookups read back as a null
                    // date and a null tag.
                    insert.setString(15, null);
                    insert.setString(16, null);
                    // The counters are passed as text, and MySQL converts them into the int
                    // columns.
                    insert.setString(17, profile.getPlayTime() + "");
                    insert.setString(18, profile.getReportAmount() + "");
                    // alt_ips starts as a one-entry list holding the join address.
                    insert.setString(19, profile.getIpAddress());
                    // The other list columns start as "" rather than NULL, because the lookups
                    // call equalsIgnoreCase on the value they read.
                    insert.setString(20, "");
                    insert.setString(21, "");
                    insert.setString(22, "");
                    insert.execute();
                    // Returns the in-memory profile, not a re-read row, so the values are exactly
                    // what was just inserted.
                    return profile;
                } else {
                    return null;
                }
            } else {
                // For an online player, the current name takes priority over the stored one. The
                // row is not updated here.
                Player player = Bukkit.getPlayer(uuid);
                String name;
                if (player == null) {
                    name = data.getString("name");
                } else {
                    name = player.getName();
                }

                String ip = data.getString("ip");
                String server = data.getString("server");
                String discordid = data.getString("discordid");
                // stringToDate returns null for NULL, empty or unparseable text, so the date may
                // be null.
                Date date = stringToDate(data.getString("first_join"));
                boolean staffchat = data.getBoolean("staff_chat");
                boolean adminchat = data.getBoolean("admin_chat");
                boolean pm = data.getBoolean("pm");
                boolean sounds = data.getBoolean("sounds");
                boolean globalchat = data.getBoolean("globalchat");
                boolean alerts = data.getBoolean("alerts");
                boolean namemc = data.getBoolean("namemc");
                String rank = data.getString("player_rank");
                String tag = data.getString("tag");
                Date expire = stringToDate(data.getString("rank_expire"));
                int playtime = data.getInt("playtime");
                int reports = data.getInt("report_amount");
                // Empty text gives an empty list. Otherwise the text is split on commas: "a,b"
                // becomes [a, b]. The result is copied into an ArrayList because Arrays.asList is
                // fixed-size and Profile may add to or remove from the list. String.split also
                // drops trailing empty pieces.
                List<String> altips = data.getString("alt_ips").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("alt_ips").split(",")));
                List<String> ignorelist = data.getString("ignore_list").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("ignore_list").split(",")));
                List<String> notes = data.getString("notes").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("notes").split(",")));
                List<String> permissions = data.getString("permissions").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("permissions").split(",")));
                return new Profile(hestia, uuid, name, ip, date, server, discordid, staffchat, adminchat, pm, sounds, globalchat, alerts, namemc, rank, expire, tag, playtime, reports, altips, ignorelist, notes, permissions);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every profile whose stored ip equals the argument, which must be in the slash-free
     * stored form. It returns an empty list when nothing matches and null on a SQLException.
     * Nothing is inserted here.
     */
    public List<Profile> createPlayerIp(String ip) {
        try (Connection con = mySQL.getDataSource().getConnection()) {
            PreparedStatement sql = con.prepareStatement("SELECT * FROM profiles WHERE ip=?");
            sql.setString(1, ip);
            ResultSet data = sql.executeQuery();
            List<Profile> profiles = new ArrayList<>();

            while (data.next()) {
                // Each row's uuid is parsed from its text form. Text that is not a valid UUID
                // throws IllegalArgumentException, which is not caught here.
                UUID uuid = UUID.fromString(data.getString("uuid"));
                String name = data.getString("name");
                String server = data.getString("server");
                String discordid = data.getString("discordid");
                Date date = stringToDate(data.getString("first_join"));
                boolean staffchat = data.getBoolean("staff_chat");
                boolean adminchat = data.getBoolean("admin_chat");
                boolean pm = data.getBoolean("pm");
                boolean sounds = data.getBoolean("sounds");
                boolean globalchat = data.getBoolean("globalchat");
                boolean alerts = data.getBoolean("alerts");
                boolean namemc = data.getBoolean("namemc");
                String rank = data.getString("player_rank");
                String tag = data.getString("tag");
                Date expire = stringToDate(data.getString("rank_expire"));
                int playtime = data.getInt("playtime");
                int reports = data.getInt("report_amount");
                List<String> altips = data.getString("alt_ips").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("alt_ips").split(",")));
                List<String> ignorelist = data.getString("ignore_list").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("ignore_list").split(",")));
                List<String> notes = data.getString("notes").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("notes").split(",")));
                List<String> permissions = data.getString("permissions").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("permissions").split(",")));
                // The argument ip is given to each Profile; the WHERE clause has already matched
                // it to the row's ip column.
                Profile profile = new Profile(this.hestia, uuid, name, ip, date, server, discordid, staffchat, adminchat, pm, sounds, globalchat, alerts, namemc, rank, expire, tag, playtime, reports, altips, ignorelist, notes, permissions);
                profiles.add(profile);
            }

            return profiles;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up by name with the same outcomes as the UUID form. The difference is that a found row
     * keeps its stored name, even if an online player now has a different one.
     */
    public Profile createPlayer(String name) {
        try (Connection con = mySQL.getDataSource().getConnection()) {
            PreparedStatement statement = con.prepareStatement("SELECT * FROM profiles WHERE name=?");
            statement.setString(1, name);
            ResultSet data = statement.executeQuery();
            if (!data.next()) {
                Player player = Bukkit.getPlayer(name);
                if (player != null) {
                    // The address passed here still contains its slash. The ip column gets it with
                    // the slash removed, while alt_ips at position 19 gets getIpAddress as the
                    // Profile holds it.
                    Profile profile = new Profile(this.hestia, player.getUniqueId(), player.getName(), player.getAddress().getAddress().toString());
                    // This list names alerts before globalchat, the reverse of the UUID form.
                    // Positions 11 and 12 are both "1", so the stored defaults match. Changing
                    // either default means checking which column each position fills.
                    PreparedStatement insert = con.prepareStatement("INSERT INTO profiles ( uuid, name, ip, first_join, server, discordid, staff_chat, admin_chat, pm, sounds, alerts, globalchat, namemc, player_rank, rank_expire, tag, playtime, report_amount, alt_ips, ignore_list, notes, permissions ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    insert.setString(1, player.getUniqueId().toString());
                    insert.setString(2, player.getName());
                    insert.setString(3, profile.getIpAddress().replace("/", ""));
                    insert.setString(4, dateToString(profile.getFirstJoin()));
                    insert.setString(5, profile.getServer());
                    insert.setString(6, profile.getDiscordid());
                    insert.setString(7, "0");
                    insert.setString(8, "0");
                    insert.setString(9, "1");
                    insert.setString(10, "1");
                    insert.setString(11, "1");
                    insert.setString(12, "1");
                    insert.setString(13, "0");
                    insert.setString(14, profile.getRank(false).getName() + "");
                    insert.setString(15, null);
                    insert.setString(16, null);
                    insert.setString(17, profile.getPlayTime() + "");
                    insert.setString(18, profile.getReportAmount() + "");
                    insert.setString(19, profile.getIpAddress());
                    insert.setString(20, "");
                    insert.setString(21, "");
                    insert.setString(22, "");
                    insert.execute();
                    return profile;
                } else {
                    return null;
                }
            } else {
                // The uuid comes from the row because the caller supplied only a name.
                UUID uuid = UUID.fromString(data.getString("uuid"));
                String storedName = data.getString("name");
                String ip = data.getString("ip");
                String server = data.getString("server");
                String discordid = data.getString("discordid");
                Date date = stringToDate(data.getString("first_join"));
                boolean staffchat = data.getBoolean("staff_chat");
                boolean adminchat = data.getBoolean("admin_chat");
                boolean pm = data.getBoolean("pm");
                boolean sounds = data.getBoolean("sounds");
                boolean globalchat = data.getBoolean("globalchat");
                boolean alerts = data.getBoolean("alerts");
                boolean namemc = data.getBoolean("namemc");
                String rank = data.getString("player_rank");
                String tag = data.getString("tag");
                Date expire = stringToDate(data.getString("rank_expire"));
                int playtime = data.getInt("playtime");
                int reports = data.getInt("report_amount");
                List<String> altips = data.getString("alt_ips").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("alt_ips").split(",")));
                List<String> ignorelist = data.getString("ignore_list").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("ignore_list").split(",")));
                List<String> notes = data.getString("notes").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("notes").split(",")));
                List<String> permissions = data.getString("permissions").equalsIgnoreCase("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.getString("permissions").split(",")));
                return new Profile(this.hestia, uuid, storedName, ip, date, server, discordid, staffchat, adminchat, pm, sounds, globalchat, alerts, namemc, rank, expire, tag, playtime, reports, altips, ignorelist, notes, permissions);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every stored profile, each read as createPlayer(UUID) reads it.
     */
    public List<Profile> getProfiles() {
        // The list is created outside the try block, so a failure partway through returns the
        // profiles gathered so far.
        List<Profile> profiles = new ArrayList<>();
        try (Connection con = mySQL.getDataSource().getConnection()) {
            // Only uuid is selected, and each row is then read in full by createPlayer. That costs
            // one extra query per profile.
            ResultSet data = con.prepareStatement("SELECT uuid FROM profiles").executeQuery();
            while (data.next()) {
                // Each createPlayer call borrows a second connection while this one is still open,
                // so the pool must allow at least two at once. A createPlayer that hits a
                // SQLException returns null, and that null is added to the list.
                profiles.add(createPlayer(UUID.fromString(data.getString("uuid"))));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return profiles;
    }

    /**
     * Formats the date in the JVM's default time zone, so reading a value under a different zone
     * shifts it. A new SimpleDateFormat is made on each call because the update threads can call
     * this concurrently and SimpleDateFormat keeps internal state. A null date returns null.
     */
    public String dateToString(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            return (dateFormat.format(date));
        } else {
            return null;
        }
    }

    /**
     * Inverse of dateToString, using the same pattern and the default time zone. Null or empty
     * text returns null. Text that fails to parse prints the error and also returns null.
     * DateFormat.parse reads from the start of the text and ignores any text left after a complete
     * date.
     */
    public Date stringToDate(String string) {
        if (string != null && !string.equalsIgnoreCase("")) {
            try {
                return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(string);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

}
