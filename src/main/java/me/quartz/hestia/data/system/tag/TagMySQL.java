/*
 * Stores tags in a MySQL "tags" table and reads them back, using connections taken from the shared
 * data source. The name is the primary key, with up to 36 characters, and the prefix can hold up
 * to 100. The table uses a case-insensitive unicode collation. tableCreate, updatePrefix,
 * createTag and deleteTag each start a new thread and return at once, while getTag and getTags
 * block the caller. SQL errors are printed and swallowed, so callers never see a failure. A failed
 * write simply does not happen, and a failed read returns null or an empty list. The other methods
 * need the table to exist, and tableCreate builds it only in the background.
 */
package me.quartz.hestia.data.system.tag;

import com.allatori.annotations.DoNotRename;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.storage.MySQL;
import me.quartz.hestia.data.storage.MySQLUtil;

public class TagMySQL {

    private Hestia hestia;
    private MySQL mySQL;
    private MySQLUtil mySQLUtil;

    public TagMySQL(Hestia hestia){
        this.hestia = hestia;
        this.mySQL = hestia.getMySQL();
        this.mySQLUtil = hestia.getMySQLUtil();
    }

    public void tableCreate(){
        new Thread(() -> {
            // The existence check skips the statement when the table is already there. IF NOT
            // EXISTS also guards against creating it twice.
            if(!mySQLUtil.doTableExist("tags")) {
                try (Connection con = mySQL.getDataSource().getConnection()) {
                    String sqlCreate = "CREATE TABLE IF NOT EXISTS tags (\n" +
                            "name varchar(36) NOT NULL," +
                            "prefix varchar(100)," +
                            "PRIMARY KEY( name )" +
                            ") DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";

                    // The inner catch logs a failed CREATE statement. The outer catch logs a
                    // failed connection or close.
                    try {
                        PreparedStatement preparedStatement = con.prepareStatement(sqlCreate);
                        preparedStatement.execute();

                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
        }).start();
    }

    public void updatePrefix(Tag tag) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                // If no row has this name, zero rows change and no row is inserted.
                final PreparedStatement statement = con.prepareStatement("UPDATE tags SET `prefix`=? WHERE name=?");

                statement.setString(1, tag.getPrefix());
                statement.setString(2, tag.getName());
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public @DoNotRename void createTag(Tag tag) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                // Because name is the primary key, inserting a name that already exists under the
                // case-insensitive collation fails. The error is only printed, so the existing row
                // keeps its prefix. For example, "VIP" cannot be added beside "vip".
                final PreparedStatement insert = con.prepareStatement("INSERT INTO tags ( name, prefix ) VALUES (?,?)");

                insert.setString(1, tag.getName());
                insert.setString(2, tag.getPrefix());

                insert.execute();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Blocks the calling thread. The name must match exactly under the table collation, which
     * ignores case. Returns null both when no row is found and on an SQL error.
     */
    public @DoNotRename Tag getTag(String name) {
        try (Connection con = mySQL.getDataSource().getConnection()) {
            PreparedStatement statement = con.prepareStatement("SELECT * FROM tags WHERE name=?");
            statement.setString(1, name);

            ResultSet results = statement.executeQuery();

            // The primary key allows at most one matching row, so only the first row is read.
            if (results.next()) {
                String tagName = results.getString("name");
                String prefix = results.getString("prefix");

                return new Tag(tagName, prefix);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on the calling thread and catches any Exception. An empty table and a failed query both
     * return an empty list, so callers cannot tell them apart.
     */
    public @DoNotRename List<Tag> getTags() {
        try (Connection con = mySQL.getDataSource().getConnection()) {

            final PreparedStatement sql = con.prepareStatement("SELECT * FROM tags;");
            final ResultSet set = sql.executeQuery();
            List<Tag> tags = new ArrayList<>();

            while (set.next()) {
                String tagName = set.getString("name");
                String prefix = set.getString("prefix");

                tags.add(new Tag(tagName, prefix));
            }

            return tags;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public @DoNotRename void deleteTag(String tag) {
        new Thread(() -> {
            try (Connection con = mySQL.getDataSource().getConnection()) {
                PreparedStatement stmt = con.prepareStatement("DELETE FROM tags WHERE name=?");
                stmt.setString(1, tag);
                // Deleting a name that does not exist changes zero rows and gives no error.
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

}
