package me.quartz.hestia.data.storage;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import me.quartz.hestia.Hestia;
import me.quartz.libs.hikari.HikariConfig;
import me.quartz.libs.hikari.HikariDataSource;

import org.bukkit.Bukkit;

@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public class MySQL {

	@DoNotRename
	private HikariDataSource dataSource;
	private Hestia hestia;

	@DoNotRename
	@ControlFlowObfuscation("disable")
	@ExtensiveFlowObfuscation("disable")
	public HikariDataSource getDataSource() {
		return this.dataSource;
	}

	@ControlFlowObfuscation("disable")
	@ExtensiveFlowObfuscation("disable")
	public MySQL(Hestia hestia, String host, int port, String database, String username, String password) {
		this.hestia = hestia;
		HikariConfig config = new HikariConfig();

		config.setDriverClassName("me.quartz.libs.mariadb.jdbc.Driver");
		config.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + database);
		config.setUsername(username);
		config.setPassword(password);
		// These properties go to the driver, turning on prepared-statement and metadata caching
		// and UTF-8 handling.
		config.addDataSourceProperty("cacheResultSetMetadata", "true");
		config.addDataSourceProperty("cachePrepStmts", "true");
		config.addDataSourceProperty("maxStatements", "25");
		config.addDataSourceProperty("prepStmtCacheSize", "1024");
		config.addDataSourceProperty("passwordCharacterEncoding", "UTF-8");
		config.addDataSourceProperty("useUnicode", "true");
		// A connection held for more than 10000 ms without being returned is logged by Hikari as a
		// possible leak.
		config.setLeakDetectionThreshold(10000L);
		config.setConnectionTestQuery("/* ping */ SELECT 1");

		try {
			this.dataSource = new HikariDataSource(config);
			Bukkit.getLogger().info("[HestiaCore] MySQL Connection Created.");
		} catch (Exception e) {
			Bukkit.getLogger().info("[HestiaCore] MySQL Not Found.");
		}
	}
	
}
