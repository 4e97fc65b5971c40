package me.quartz.hestia.data.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import me.quartz.hestia.Hestia;

public class MySQLUtil {

    private Hestia hestia;

    public MySQLUtil(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * Looks the table up in the connection's own database. A failed lookup is printed and counts
     * as "does not exist".
     */
    public boolean doTableExist(String table) {
        try (Connection con = hestia.getMySQL().getDataSource().getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            try (ResultSet resultSet = metaData.getTables(con.getCatalog(), null, table, new String[]{"TABLE"})) {
                return resultSet.next();
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return false;
        }
    }
}
