/*
 * Stores and loads punishment records in a `punishments` table, using connections from the
 * plugin's MySQL data source. Every column is text: ids are written as strings, and dates are
 * written in the `MM/dd/yyyy HH:mm:ss` pattern that `dateToString` and `stringToDate` share. The
 * lookup methods rebuild `Punishment` objects row by row. They treat an expired punishment that
 * was never lifted as lifted at its expiry time, but only in the returned object. `createHistory`
 * reads the player's history before inserting, so it can close older punishments of the same type
 * and count active warns. The update and delete methods each start a new thread and return before
 * the write happens; `tableCreate` must have run first.
 */
package me.quartz.hestia.data.system.punishment;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import me.quartz.hestia.data.storage.MySQL;
import me.quartz.hestia.data.storage.MySQLUtil;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.Bukkit;

public class PunishmentMySQL {

    private Hestia hestia;
    private MySQL mySQL;
    private MySQLUtil mySQLUtil;

    /**
     * Takes the data source holder and the table helper from the plugin once, when the object is
     * built.
     */
    public PunishmentMySQL(Hestia hestia) {
        this.hestia = hestia;
        this.mySQL = hestia.getMySQL();
        this.mySQLUtil = hestia.getMySQLUtil();
    }

    /**
     * Checks for the table through the helper before connecting. The statement also says IF NOT
     * EXISTS, so a second call is harmless. Any SQL error is printed and otherwise ignored.
     */
    public void tableCreate() {
        if (!this.mySQLUtil.doTableExist("punishments")) {
            try (Connection con = this.mySQL.getDataSource().getConnection()) {
                String sqlCreate = "CREATE TABLE IF NOT EXISTS punishments (\n"
                        + "id varchar(36) NOT NULL,"
                        + "type varchar(16),"
                        + "added varchar(32),"
                        + "expired varchar(32),"
                        + "reason longtext,"
                        + "uuid varchar(36),"
                        + "executor varchar(36),"
                        + "unbanner varchar(36),"
                        + "unbanned varchar(32),"
                        + "unbanned_reason longtext,"
                        + "PRIMARY KEY( id )"
                        + ");";
                try {
                    PreparedStatement preparedStatement = con.prepareStatement(sqlCreate);
                    preparedStatement.execute();
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes only the `unbanner` column, on a fresh thread, so the row changes some time after
     * this returns. A null unbanner is stored as SQL NULL.
     */
    public void updateUnbanner(Punishment punishment) {
        new Thread(() -> {
            try (Connection con = this.mySQL.getDataSource().getConnection()) {
                PreparedStatement ps = con.prepareStatement("UPDATE punishments SET `unbanner`=? WHERE id=?");
                ps.setString(1, punishment.getUnbanner() != null ? punishment.getUnbanner().toString() : null);
                ps.setString(2, punishment.getId() + "");
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Same pattern as `updateUnbanner`, for the lift date formatted by `dateToString`. Because
     * each update runs on its own thread, two updates on one punishment may land in either order.
     */
    public void updateUnbanned(Punishment punishment) {
        new Thread(() -> {
            try (Connection con = this.mySQL.getDataSource().getConnection()) {
                PreparedStatement ps = con.prepareStatement("UPDATE punishments SET `unbanned`=? WHERE id=?");
                ps.setString(1, punishment.getUnbanned() != null ? dateToString(punishment.getUnbanned()) : null);
                ps.setString(2, punishment.getId() + "");
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Same pattern again, for the lift reason, which is stored exactly as given.
     */
    public void updateUnbannedReason(Punishment punishment) {
        new Thread(() -> {
            try (Connection con = this.mySQL.getDataSource().getConnection()) {
                PreparedStatement ps = con.prepareStatement("UPDATE punishments SET `unbanned_reason`=? WHERE id=?");
                ps.setString(1, punishment.getUnbanned_reason());
                ps.setString(2, punishment.getId() + "");
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and blocks on two queries: the history read and the insert. The
     * three lift columns always start as NULL for a new record.
     */
    public void createHistory(Punishment punishment) {
        try (Connection con = this.mySQL.getDataSource().getConnection()) {
            PreparedStatement insert = con.prepareStatement("INSERT INTO punishments "
                    + "( id, type, added, expired, reason, uuid, executor, unbanner, unbanned, unbanned_reason ) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?)");

            insert.setString(1, punishment.getId() + "");
            insert.setString(2, punishment.getType().name());
            insert.setString(3, dateToString(punishment.getAdded()));
            insert.setString(4, punishment.getExpired() != null ? dateToString(punishment.getExpired()) : null);
            insert.setString(5, punishment.getReason());
            insert.setString(6, punishment.getUuid().toString());
            insert.setString(7, punishment.getExecutor() != null ? punishment.getExecutor().toString() : null);
            insert.setString(8, null);
            insert.setString(9, null);
            insert.setString(10, null);

            // Starts at 1 so the warn being added counts itself. For example, with the setting at
            // 3 and two earlier warns still open, the count reaches 3.
            int warns = 1;
            List<Punishment> punishments = getPunishmentHistory(punishment.getUuid());
            for (Punishment earlier : punishments) {
                // Only records still open count. The history lookup marks expired records as
                // lifted, so an expired warn neither adds to the count nor gets overridden.
                if (earlier.getUnbanned() == null
                        && earlier.getType() == punishment.getType()) {
                    // A new ban, mute, blacklist or kick replaces any open one of its type. The
                    // older record is closed with the current time and reason "Overrided".
                    if (earlier.getType() != Type.WARN) {
                        earlier.setUnbanned(new Date(), hestia);
                        earlier.setUnbanned_reason("Overrided", hestia);
                    } else {
                        warns++;
                    }
                }
            }
            // Tested once the count is complete, so the command fires on the warn that reaches the
            // setting and not again once the count passes it.
            if (punishment.getType() == Type.WARN && warns == this.hestia.getConfig().getInt("punishment.warn-punish")) {
                // The player's name for the `{player}` placeholder comes from the profile that
                // `createPlayer` returns. The first slash in the configured command is stripped
                // before it goes to the console sender.
                Profile profile = this.hestia.getProfileMySQL().createPlayer(punishment.getUuid());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), this.hestia.getConfig().getString("punishment.warn-punish-cmd").replaceFirst("/", "").replace("{player}", profile.getName()));
            }

            // The insert comes after the history scan, so the new record is not in the list it
            // reads. Otherwise it would count itself as an earlier warn, or override itself.
            insert.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public Punishment getPunishment(int id) {
        try (Connection con = this.mySQL.getDataSource().getConnection()) {
            PreparedStatement statement = con.prepareStatement("SELECT * FROM punishments WHERE id=?");
            statement.setString(1, id + "");
            ResultSet results = statement.executeQuery();
            while (results.next()) {
                Type type = Type.valueOf(results.getString("type"));
                Date added = stringToDate(results.getString("added"));
                Date expired = results.getString("expired") != null ? stringToDate(results.getString("expired")) : null;
                String reason = results.getString("reason");
                UUID uuid = UUID.fromString(results.getString("uuid"));
                UUID executor = results.getString("executor") != null ? UUID.fromString(results.getString("executor")) : null;
                UUID unbanner = results.getString("unbanner") != null ? UUID.fromString(results.getString("unbanner")) : null;
                Date unbanned = results.getString("unbanned") != null ? stringToDate(results.getString("unbanned")) : null;
                String unbanned_reason = results.getString("unbanned_reason");

                // A record past its expiry and never lifted is reported as lifted at the expiry
                // moment with reason "Expired". The stored row is left unchanged.
                if (expired != null && new Date().after(expired) && unbanned == null) {
                    unbanned = expired;
                    unbanned_reason = "Expired";
                }

                return new Punishment(id, type, added, expired, reason, uuid, executor, unbanner, unbanned, unbanned_reason);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public List<Punishment> getPunishmentHistory(UUID uuidFind) {
        try (Connection con = this.mySQL.getDataSource().getConnection()) {
            PreparedStatement sql = con.prepareStatement("SELECT * FROM punishments WHERE uuid=?");
            sql.setString(1, uuidFind.toString());
            ResultSet results = sql.executeQuery();
            List<Punishment> punishments = new ArrayList<>();
            while (results.next()) {
                int id = results.getInt("id");
                Type type = Type.valueOf(results.getString("type"));
                Date added = stringToDate(results.getString("added"));
                Date expired = results.getString("expired") != null ? stringToDate(results.getString("expired")) : null;
                String reason = results.getString("reason");
                UUID uuid = UUID.fromString(results.getString("uuid"));
                UUID executor = results.getString("executor") != null ? UUID.fromString(results.getString("executor")) : null;
                UUID unbanner = results.getString("unbanner") != null ? UUID.fromString(results.getString("unbanner")) : null;
                Date unbanned = results.getString("unbanned") != null ? stringToDate(results.getString("unbanned")) : null;
                String unbanned_reason = results.getString("unbanned_reason");

                if (expired != null && new Date().after(expired) && unbanned == null) {
                    unbanned = expired;
                    unbanned_reason = "Expired";
                }

                punishments.add(new Punishment(id, type, added, expired, reason, uuid, executor, unbanner, unbanned, unbanned_reason));
            }
            return punishments;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public List<Punishment> getPunisherPunishments(UUID uuidFind, Date date) {
        try (Connection con = this.mySQL.getDataSource().getConnection()) {
            PreparedStatement sql = con.prepareStatement("SELECT * FROM punishments WHERE executor=?");
            sql.setString(1, uuidFind.toString());
            ResultSet results = sql.executeQuery();
            List<Punishment> punishments = new ArrayList<>();
            while (results.next()) {
                int id = results.getInt("id");
                Type type = Type.valueOf(results.getString("type"));
                Date added = stringToDate(results.getString("added"));
                Date expired = results.getString("expired") != null ? stringToDate(results.getString("expired")) : null;
                String reason = results.getString("reason");
                UUID uuid = UUID.fromString(results.getString("uuid"));
                UUID executor = results.getString("executor") != null ? UUID.fromString(results.getString("executor")) : null;
                UUID unbanner = results.getString("unbanner") != null ? UUID.fromString(results.getString("unbanner")) : null;
                Date unbanned = results.getString("unbanned") != null ? stringToDate(results.getString("unbanned")) : null;
                String unbanned_reason = results.getString("unbanned_reason");

                if (expired != null && new Date().after(expired) && unbanned == null) {
                    unbanned = expired;
                    unbanned_reason = "Expired";
                }

                // A null date keeps all records; otherwise only those added strictly after it. A
                // record added exactly at `date` is dropped.
                if (date == null || added.after(date)) {
                    punishments.add(new Punishment(id, type, added, expired, reason, uuid, executor, unbanner, unbanned, unbanned_reason));
                }
            }
            return punishments;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public Punishment getRecentPunishment(UUID uuid, Type type) {
        // Keys are added dates in descending order, so the newest entry comes first. Two records
        // with the same added time keep only the one seen later.
        Map<Date, Punishment> map = new TreeMap<>(Comparator.reverseOrder());
        List<Punishment> punishments = getPunishmentHistory(uuid);
        for (Punishment punishment : punishments) {
            if (punishment.getUnbanned() == null && punishment.getType() == type) {
                map.put(punishment.getAdded(), punishment);
            }
        }

        Punishment recent = null;
        // Takes the first value, which is the newest record, and ignores the rest.
        for (Punishment mapPunishment : map.values()) {
            if (recent == null) {
                recent = mapPunishment;
            }
        }

        return recent;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public Punishment getJoinPunishment(UUID uuid) {
        List<Punishment> punishments = getPunishmentHistory(uuid);
        for (Punishment punishment : punishments) {
            if (punishment.getUnbanned() == null
                    && (punishment.getType() == Type.BAN
                    || punishment.getType() == Type.BLACKLIST)) {
                return punishment;
            }
        }
        return null;
    }

    /**
     * Null in, null out. The pattern keeps whole seconds, so milliseconds are lost on storage. A
     * record therefore compares slightly earlier after a round trip.
     */
    public String dateToString(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.UK);
            return dateFormat.format(date);
        } else {
            return null;
        }
    }

    /**
     * Null or empty text gives null. Text that does not match the pattern prints the parse error
     * and also gives null.
     */
    public Date stringToDate(String string) {
        if (string != null && !string.equalsIgnoreCase("")) {
            try {
                return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.UK).parse(string);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes on a fresh thread, so the row may still exist when this returns. The id is inserted
     * into the SQL text as a quoted string.
     */
    public void deletePunishment(int id) {
        new Thread(() -> {
            try (Connection con = this.mySQL.getDataSource().getConnection()) {
                Statement stmt = con.createStatement();
                stmt.executeUpdate("DELETE FROM punishments WHERE id='" + id + "'");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * A null type deletes every punishment row; otherwise only rows whose type column equals the
     * enum name.
     */
    public void deletePunishments(Type type) {
        new Thread(() -> {
            try (Connection con = this.mySQL.getDataSource().getConnection()) {
                Statement stmt = con.createStatement();
                if (type != null) {
                    stmt.executeUpdate("DELETE FROM punishments WHERE type='" + type.name() + "'");
                } else {
                    stmt.executeUpdate("DELETE FROM punishments");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
