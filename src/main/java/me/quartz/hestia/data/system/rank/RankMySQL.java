/*
 * Stores server ranks in a MySQL table named ranks, one row per rank keyed by its name, and
 * rebuilds Rank objects from those rows. Each write method (table creation, single-column updates,
 * insert, delete) gets a pooled connection on a newly started thread and returns at once, so the
 * caller never learns whether or when the write finished, and SQL errors are only printed. The two
 * readers, getRank and getRanks, run on the caller's thread and block until the query returns. The
 * permissions, bpermissions and inheritance columns share one text format: each entry is followed
 * by a comma, and the readers split that text back into lists.
 */
package me.quartz.hestia.data.system.rank;

import com.allatori.annotations.DoNotRename;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.storage.MySQL;
import me.quartz.hestia.data.storage.MySQLUtil;

import org.bukkit.ChatColor;

public class RankMySQL {

	/**
	 * Passed into every Rank that the readers build.
	 */
	private Hestia hestia;
	private MySQL mySQL;
	/**
	 * Used only by tableCreate, to check whether the table already exists.
	 */
	private MySQLUtil mySQLUtil;

	/**
	 * The data source and helper are read from the plugin once, here, so replacing them on the
	 * plugin later does not affect this instance.
	 */
	public RankMySQL(Hestia hestia) {
		this.hestia = hestia;
		this.mySQL = hestia.getMySQL();
		this.mySQLUtil = hestia.getMySQLUtil();
	}

	/**
	 * Runs the existence check and the CREATE on a background thread, so a read issued right after
	 * this call can run before the table exists.
	 */
	public void tableCreate() {

		new Thread(()-> {

			if (!mySQLUtil.doTableExist("ranks")) {
				try (Connection con = mySQL.getDataSource().getConnection()) {
					// The IF NOT EXISTS clause also covers a table created by another caller
					// between the existence check and this statement.
					String sqlCreate = "CREATE TABLE IF NOT EXISTS ranks (\n" + "name varchar(36) NOT NULL," +
							"priority varchar(5)," +
							"color varchar(16)," +
							"bold boolean," +
							"italic boolean," +
							"prefix varchar(100)," +
							"suffix varchar(100)," +
							"permissions longtext," +
							"bpermissions longtext," +
							"inheritance longtext," +
							"PRIMARY KEY( name ));";

					try {
						PreparedStatement preparedStatement = con.prepareStatement(sqlCreate);
						preparedStatement.execute();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The rank must already carry the new name, while name is the old key used to find rows. For
	 * example, renaming "mod" to "helper" means rank.getName() returns "helper" and name is "mod".
	 * The three UPDATEs share one connection, and they run in order on one thread.
	 */
	public void updateName(Rank rank, String name) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `name`=? WHERE name=?");
				statement.setString(1, rank.getName());
				statement.setString(2, name);
				statement.executeUpdate();
				// The profiles and grants naming the old rank take the new name.
				for (String table : new String[]{"profiles", "grants"}) {
					// The table name comes only from the fixed array above, so building the SQL by
					// concatenation never takes outside text.
					statement = con.prepareStatement("UPDATE " + table + " SET `player_rank`=? WHERE player_rank=?");
					statement.setString(1, rank.getName());
					statement.setString(2, name);
					statement.executeUpdate();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Each update method changes one column of the row whose name matches rank.getName(). If no
	 * row matches, nothing changes and no error is raised.
	 */
	public void updatePriority(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `priority`=? WHERE name=?");
				statement.setInt(1, rank.getPriority());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * The enum constant's name is stored so that getRank and getRanks can turn it back into a
	 * ChatColor with ChatColor.valueOf.
	 */
	public void updateColor(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `color`=? WHERE name=?");
				statement.setString(1, rank.getColor().name());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	public void updateBold(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `bold`=? WHERE name=?");
				statement.setBoolean(1, rank.isBold());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	public void updateItalic(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `italic`=? WHERE name=?");
				statement.setBoolean(1, rank.isItalic());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	public void updatePrefix(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `prefix`=? WHERE name=?");
				statement.setString(1, rank.getPrefix());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	public void updateSuffix(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `suffix`=? WHERE name=?");
				statement.setString(1, rank.getSuffix());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Stores the list in the comma-terminated format. For example, ["a.b", "c"] becomes "a.b,c,"
	 * and an empty list becomes "", which the readers turn back into an empty list. An entry that
	 * contains a comma is read back as two entries.
	 */
	public void updatePermissions(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `permissions`=? WHERE name=?");
				StringBuilder sb = new StringBuilder();
				for(String permission : rank.getPermissions()) {
					sb.append(permission).append(",");
				}
				statement.setString(1, sb.toString());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Uses the same comma-terminated format as updatePermissions, on the bpermissions column.
	 */
	public void updateBPermissions(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `bpermissions`=? WHERE name=?");
				StringBuilder sb = new StringBuilder();
				for(String permission : rank.getBpermissions()) {
					sb.append(permission).append(",");
				}
				statement.setString(1, sb.toString());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Uses the same comma-terminated format, on the inheritance column.
	 */
	public void updateInheritance(Rank rank) {
		new Thread(() -> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement statement = con.prepareStatement("UPDATE ranks SET `inheritance`=? WHERE name=?");
				StringBuilder sb = new StringBuilder();
				for(String inheritance : rank.getInheritance()) {
					sb.append(inheritance).append(",");
				}
				statement.setString(1, sb.toString());
				statement.setString(2, rank.getName());
				statement.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Inserts a complete row on a background thread. Because the name is the primary key,
	 * inserting a name that already exists fails, and the error is only printed. A getRank call
	 * made right after this one may run before the insert and return null.
	 */
	@DoNotRename
	public void createRank(Rank rank) {
		new Thread(()-> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement insert = con
						.prepareStatement(
								"INSERT INTO ranks ( name, priority, color, bold, italic, prefix, suffix, permissions, " +
										"bpermissions, inheritance ) VALUES (?,?,?,?,?,?,?,?,?,?)");
				insert.setString(1, rank.getName());
				insert.setInt(2, rank.getPriority());
				insert.setString(3, rank.getColor().name());
				insert.setBoolean(4, rank.isBold());
				insert.setBoolean(5, rank.isItalic());
				insert.setString(6, rank.getPrefix());
				insert.setString(7, rank.getSuffix());

				StringBuilder permissionsText = new StringBuilder();
				for(String permission : rank.getPermissions()) {
					permissionsText.append(permission).append(",");
				}
				insert.setString(8, permissionsText.toString());

				StringBuilder bpermissionsText = new StringBuilder();
				for(String permission : rank.getBpermissions()) {
					bpermissionsText.append(permission).append(",");
				}
				insert.setString(9, bpermissionsText.toString());

				StringBuilder inheritanceText = new StringBuilder();
				for(String inheritance : rank.getInheritance()) {
					inheritanceText.append(inheritance).append(",");
				}

				insert.setString(10, inheritanceText.toString());
				insert.execute();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Runs synchronously. It returns null if no row matches or if an SQLException occurs. Other
	 * exceptions, such as ChatColor.valueOf rejecting a stored color, reach the caller.
	 */
	@DoNotRename
	public Rank getRank(String name) {
		try (Connection con = mySQL.getDataSource().getConnection()) {
			PreparedStatement statement = con.prepareStatement("SELECT * FROM ranks WHERE name=?");
			statement.setString(1, name);
			ResultSet results = statement.executeQuery();
			// Because name is the primary key, at most one row can match, so only the first row is
			// read.
			if(results.next()) {
				String storedName = results.getString("name");
				int priority = results.getInt("priority");
				ChatColor color = ChatColor.valueOf(results.getString("color"));
				boolean bold = results.getBoolean("bold");
				boolean italic = results.getBoolean("italic");
				String prefix = results.getString("prefix");
				String suffix = results.getString("suffix");

				List<String> perms = new ArrayList<>();
				List<String> bperms = new ArrayList<>();
				List<String> inheritance = new ArrayList<>();

				// String.split drops trailing empty strings, so the stored "a.b,c," splits back
				// into ["a.b", "c"]. A null or empty column is skipped and leaves the list empty
				// rather than holding one "" entry.
				if(results.getString("permissions") != null && !results.getString("permissions").equalsIgnoreCase("")) {
					String[] strings = results.getString("permissions").split(",");
					perms.addAll(Arrays.asList(strings));
				}

				if(results.getString("bpermissions") != null && !results.getString("bpermissions").equalsIgnoreCase("")) {
					String[] strings = results.getString("bpermissions").split(",");
					bperms.addAll(Arrays.asList(strings));
				}

				if(results.getString("inheritance") != null && !results.getString("inheritance").equalsIgnoreCase("")) {
					String[] strings = results.getString("inheritance").split(",");
					inheritance.addAll(Arrays.asList(strings));
				}

				// The name stored in the row is used rather than the argument, so the Rank carries
				// the stored spelling of the name.
				return new Rank(hestia, storedName, priority, color, bold, italic, prefix, suffix, perms, bperms, inheritance);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs synchronously and builds one Rank per row, in the order the database returns the rows,
	 * using the same column parsing as getRank.
	 */
	@DoNotRename
	public List<Rank> getRanks() {
		try (Connection con = mySQL.getDataSource().getConnection()) {
			PreparedStatement sql = con.prepareStatement("SELECT * FROM ranks;");
			ResultSet set = sql.executeQuery();
			List<Rank> ranks = new ArrayList<>();

			while (set.next()) {
				int priority = set.getInt("priority");
				ChatColor color = ChatColor.valueOf(set.getString("color"));
				boolean bold = set.getBoolean("bold");
				boolean italic = set.getBoolean("italic");
				String prefix = set.getString("prefix");
				String suffix = set.getString("suffix");

				List<String> perms = new ArrayList<>();
				List<String> bperms = new ArrayList<>();
				List<String> inheritance = new ArrayList<>();

				if(set.getString("permissions") != null && !set.getString("permissions").equalsIgnoreCase("")) {
					String[] strings = set.getString("permissions").split(",");
					perms.addAll(Arrays.asList(strings));
				}

				if(set.getString("bpermissions") != null && !set.getString("bpermissions").equalsIgnoreCase("")) {
					String[] strings = set.getString("bpermissions").split(",");
					bperms.addAll(Arrays.asList(strings));
				}

				if(set.getString("inheritance") != null && !set.getString("inheritance").equalsIgnoreCase("")) {
					String[] strings = set.getString("inheritance").split(",");
					inheritance.addAll(Arrays.asList(strings));
				}
				// The name is read at construction time, and each list is a fresh ArrayList, so no
				// two ranks share a list.
				ranks.add(new Rank(hestia, set.getString("name"), priority,
						color, bold, italic, prefix, suffix, perms, bperms, inheritance));
			}
			// The list is returned only after every row has parsed. Any exception on any row,
			// including an unknown color name, discards the whole list.
			return ranks;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after any exception, so the caller gets an empty list and cannot tell a failed
		// query from an empty table.
		return new ArrayList<Rank>();
	}

	/**
	 * Removes only the ranks row, on a background thread. Rows in profiles and grants that name
	 * this rank are left unchanged.
	 */
	@DoNotRename
	public void deleteRank(String rankname) {
		new Thread(()-> {
			try (Connection con = mySQL.getDataSource().getConnection()) {
				PreparedStatement stmt = con.prepareStatement("DELETE FROM ranks WHERE name=?");
				stmt.setString(1, rankname);
				stmt.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}).start();
	}
}
