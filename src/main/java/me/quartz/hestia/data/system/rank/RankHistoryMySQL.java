/*
 * Stores and reads rank grant records in a MySQL table named grants, taking a connection from the
 * plugin's MySQL data source for each call. tableCreate has to have run before the other methods,
 * which all address that table. createHistory writes a full row, and each of the three update
 * methods rewrites one removal column of the row matched by id. getHistory and getRankHistory
 * rebuild RankHistory objects from rows. Dates cross the database as text through dateToString and
 * stringToDate, which share one pattern, and SQL errors are printed rather than thrown, so callers
 * see null, an empty list or no change.
 */
package me.quartz.hestia.data.system.rank;

import com.allatori.annotations.DoNotRename;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.storage.MySQL;
import me.quartz.hestia.data.storage.MySQLUtil;

public class RankHistoryMySQL {

    private Hestia hestia;

    /**
     * Supplies the data source each method takes a connection from; the try-with-resources blocks
     * close that connection on every exit path.
     */
    private MySQL mySQL;
    private MySQLUtil mySQLUtil;

    public RankHistoryMySQL(Hestia hestia) {
        this.hestia = hestia;
        this.mySQL = hestia.getMySQL();
        this.mySQLUtil = hestia.getMySQLUtil();
    }

    /**
     * IF NOT EXISTS makes repeat calls do nothing, and an existing table is kept even if its
     * columns differ. Date columns are varchar holding dateToString text, so the database compares
     * them as strings. id is the primary key, so a second row with the same id is rejected.
     */
    public void tableCreate() {
        String sqlCreate = "CREATE TABLE IF NOT EXISTS grants (\n" +

                "id varchar(36) NOT NULL," +
                "player_rank varchar(16)," +
                "added varchar(32)," +
                "expired varchar(32)," +
                "reason longtext," +
                "uuid varchar(36)," +
                "executor varchar(36)," +
                "remover varchar(36)," +
                "removed varchar(36)," +
                "removed_reason longtext," +

                "PRIMARY KEY( id ));";

        try (Connection con = mySQL.getDataSource().getConnection();) {
            PreparedStatement preparedStatement = con.prepareStatement(sqlCreate);
            preparedStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on the caller's thread, as in RankHistoryMongoDB, so a grant removal is stored before
     * the player's rank is recomputed and the list reopened. getRemover() must be non-null.
     */
    public void updateRemover(RankHistory rankHistory) {
        // Only the remover column changes; removed and removed_reason have their own methods, so a
        // full removal takes all three calls. An id that matches no row updates nothing and raises
        // no error.
        try (Connection con = mySQL.getDataSource().getConnection();) {
            PreparedStatement statement = con.prepareStatement("UPDATE grants SET `remover`=? WHERE id=?");
            statement.setString(1, rankHistory.getRemover().toString());
            statement.setString(2, rankHistory.getId() + "");
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * dateToString maps a null removal date to SQL NULL, so this can clear the column, which
     * getRankHistory then reads as not removed.
     */
    public void updateRemoved(RankHistory rankHistory) {
        try (Connection con = mySQL.getDataSource().getConnection();) {
            PreparedStatement statement = con.prepareStatement("UPDATE grants SET `removed`=? WHERE id=?");
            statement.setString(1, dateToString(rankHistory.getRemoved()));
            statement.setString(2, rankHistory.getId() + "");
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void updateRemovedReason(RankHistory rankHistory) {
        try (Connection con = mySQL.getDataSource().getConnection();) {
            PreparedStatement statement = con.prepareStatement("UPDATE grants SET `removed_reason`=? WHERE id=?");
            statement.setString(1, rankHistory.getRemovedReason());
            statement.setString(2, rankHistory.getId() + "");
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread, so the row exists once this returns unless an SQLException
     * was printed.
     */
    @DoNotRename
    public void createHistory(RankHistory rankHistory) {
        // A new grant starts with remover and removed as SQL NULL and removed_reason as the text
        // None; the null removed column is what lets getRankHistory mark it expired later. The id
        // goes in as its string form, e.g. 42 as "42", the same form getHistory queries with.
        try (Connection con = mySQL.getDataSource().getConnection();) {
            PreparedStatement insert = con.prepareStatement("INSERT INTO grants ( id, player_rank, added, expired, reason, uuid, executor, remover, removed, removed_reason ) VALUES (?,?,?,?,?,?,?,?,?,?)");
            insert.setString(1, rankHistory.getId() + "");
            insert.setString(2, rankHistory.getRank());
            insert.setString(3, dateToString(rankHistory.getAdded()));
            // A null expiry stays SQL NULL, which getRankHistory's expiry check reads as a grant
            // that never lapses.
            insert.setString(4, rankHistory.getExpired() != null ? dateToString(rankHistory.getExpired()) : null);
            insert.setString(5, rankHistory.getReason());
            insert.setString(6, rankHistory.getUuid().toString());
            insert.setString(7, rankHistory.getExecutor() != null ? rankHistory.getExecutor().toString() : null);
            insert.setString(8, null);
            insert.setString(9, null);
            insert.setString(10, "None");
            insert.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this id or an SQLException occurs. Unlike getRankHistory, it
     * does not mark a lapsed grant as removed, so an expired, unremoved grant comes back with
     * removed null.
     */
    @DoNotRename
    public RankHistory getHistory(int id) {
        try (Connection con = mySQL.getDataSource().getConnection();) {
            PreparedStatement statement = con.prepareStatement("SELECT * FROM grants WHERE id=?");
            statement.setString(1, id + "");
            ResultSet results = statement.executeQuery();
            if (results.next()) {
                String rank = results.getString("player_rank");
                Date added = stringToDate(results.getString("added"));
                Date expired = results.getString("expired") != null ? stringToDate(results.getString("expired")) : null;
                String reason = results.getString("reason");
                UUID uuid = UUID.fromString(results.getString("uuid"));
                UUID executor = results.getString("executor") != null ? UUID.fromString(results.getString("executor")) : null;
                UUID remover = results.getString("remover") != null ? UUID.fromString(results.getString("remover")) : null;
                Date removed = results.getString("removed") != null ? stringToDate(results.getString("removed")) : null;
                String removedReason = results.getString("removed_reason");
                return new RankHistory(id, rank, added, expired, reason, uuid, executor, remover, removed, removedReason);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rows come back in whatever order the database returns them, with no sorting. The catch takes
     * any Exception, so one row that fails to read, such as one with an unparsable UUID, empties
     * the whole result.
     */
    @DoNotRename
    public List<RankHistory> getRankHistory(UUID uuidFind) {
        try (Connection con = mySQL.getDataSource().getConnection();) {
            PreparedStatement sql = con.prepareStatement("SELECT * FROM grants WHERE uuid=?");
            sql.setString(1, uuidFind.toString());
            ResultSet results = sql.executeQuery();
            List<RankHistory> rankHistories = new ArrayList<RankHistory>();
            while (results.next()) {
                int id = results.getInt("id");
                String rank = results.getString("player_rank");
                Date added = stringToDate(results.getString("added"));
                Date expired = results.getString("expired") != null ? stringToDate(results.getString("expired")) : null;
                String reason = results.getString("reason");
                UUID uuid = UUID.fromString(results.getString("uuid"));
                UUID executor = results.getString("executor") != null ? UUID.fromString(results.getString("executor")) : null;
                UUID remover = results.getString("remover") != null ? UUID.fromString(results.getString("remover")) : null;
                Date removed = results.getString("removed") != null ? stringToDate(results.getString("removed")) : null;
                String removedReason = results.getString("removed_reason");
                // As in RankHistoryMongoDB: a grant past its expiry and never removed reads as
                // removed at its expiry time, with reason "Expired".
                if (expired != null && new Date().after(expired) && removed == null) {
                    // For example, with expired ten minutes ago and removed NULL, removed becomes
                    // that expiry time; a grant removed by hand keeps its own removed time and
                    // reason.
                    removed = expired;
                    removedReason = "Expired";
                }

                rankHistories.add(new RankHistory(id, rank, added, expired, reason, uuid, executor, remover, removed, removedReason));
            }
            return rankHistories;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Month, day, four-digit year and 24-hour time in the JVM's default time zone, with no zone
     * stored. A new SimpleDateFormat is built per call because instances hold mutable parsing
     * state and are not meant for concurrent use.
     */
    public String dateToString(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            return dateFormat.format(date);
        } else {
            return null;
        }
    }
    /**
     * Uses the same pattern and default time zone as dateToString, so a value reads back as the
     * instant written only under the same zone. Null, empty or unparsable text gives null, and
     * parse errors are printed, not thrown.
     */
    public Date stringToDate(String string) {
        if (string != null && !string.equalsIgnoreCase("")) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                return dateFormat.parse(string);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return null;
        }
    }

}
