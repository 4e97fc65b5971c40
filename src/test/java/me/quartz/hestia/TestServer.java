package me.quartz.hestia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.plugin.Plugin;

/**
 * Starts the host stand-in with HestiaCore from the built classes and its plugin.yml, on MySQL (the
 * local MariaDB, tables dropped first) or on MongoDB (an in-process mongo-java-server).
 */
public class TestServer implements AutoCloseable {

    /** -Dhestia.test.db names another MariaDB database, so that several runs don't share tables. */
    public static final String DATABASE = System.getProperty("hestia.test.db", "hestia");

    public final CraftServer server;
    public final Hestia hestia;
    private MongoServer mongo;

    public TestServer(String storage, Object... config) throws Exception {
        File root = Files.createTempDirectory("hestia").toFile();
        File data = new File(root, "plugins/HestiaCore");
        data.mkdirs();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        yml.set("data-storage", storage);
        yml.set("database.database", DATABASE);
        if (storage.equalsIgnoreCase("MySQL")) {
            dropTables();
        } else {
            mongo = new MongoServer(new MemoryBackend());
            mongo.bind("127.0.0.1", 0);
            yml.set("database.port", mongo.getLocalAddress().getPort());
            yml.set("database.password", "");
        }
        for (int i = 0; i < config.length; i += 2) {
            if (!((String) config[i]).startsWith("plugin:")) yml.set((String) config[i], config[i + 1]);
        }
        yml.save(new File(data, "config.yml"));

        server = new CraftServer(root);
        server.setEcho(false);
        server.setTickMillis(10);
        server.start();
        // "plugin:<name>", "<main class>" pairs load such a plugin before HestiaCore.
        for (int i = 0; i < config.length; i += 2) {
            String key = (String) config[i];
            if (key.startsWith("plugin:")) plugin(key.substring(7), (String) config[i + 1]);
        }
        hestia = (Hestia) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        server.await(() -> hestia.getRanks().stream().anyMatch(r -> r != null && r.getName().equals("Default"))
                && storedRank("Default") != null && (!mysql() || hestia.getMySQLUtil().doTableExist("tags")), 10000);
    }

    /** Loads and enables a plugin from a jar holding only its plugin.yml; the main class is on the test class path. */
    public Plugin plugin(String name, String main) throws Exception {
        File jar = new File(server.getRoot(), name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(("name: " + name + "\nmain: " + main + "\nversion: 1.0\n").getBytes(StandardCharsets.UTF_8));
        }
        return server.sync(() -> {
            Plugin plugin = server.getPluginManager().loadPlugin(jar);
            server.getPluginManager().enablePlugin(plugin);
            return plugin;
        });
    }

    public static void dropTables() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DATABASE, "hestia", "hestia");
             Statement st = con.createStatement()) {
            for (String table : new String[]{"profiles", "punishments", "ranks", "grants", "tags"}) {
                st.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    public boolean mysql() {
        return hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL");
    }

    /** The rank as the store holds it now, not as cached. */
    public Rank storedRank(String name) {
        return mysql() ? hestia.getRankMySQL().getRank(name) : hestia.getRankMongoDB().getRank(name);
    }

    /** The profile as the store holds it now (read through the store, not the cache). */
    public me.quartz.hestia.data.system.profile.Profile storedProfile(java.util.UUID uuid) {
        return mysql() ? hestia.getProfileMySQL().createPlayer(uuid) : hestia.getProfileMongoDB().createPlayer(uuid);
    }

    /** Rows of a MySQL query, each a column map. */
    public List<Map<String, Object>> query(String sql) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection con = hestia.getMySQL().getDataSource().getConnection();
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> row = new java.util.HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    public CraftPlayer join(String name) {
        return join(name, "127.0.0.1");
    }

    public CraftPlayer join(String name, String ip) {
        CraftPlayer player = server.join(name, ip);
        server.flush();
        return player;
    }

    public CraftPlayer op(String name) {
        CraftPlayer player = join(name);
        server.op(player, true);
        return player;
    }

    /** Runs the command as the sender and waits for the tasks it queued. */
    public void cmd(org.bukkit.command.CommandSender sender, String line) {
        server.command(sender, line);
        server.flush();
    }

    /** Everything the player was sent, colours stripped, one line each; the record is then cleared. */
    public static String text(CraftPlayer player) {
        String text = player.getMessages().stream().map(ChatColor::stripColor).collect(Collectors.joining("\n"));
        player.clearMessages();
        return text;
    }

    /** Runs the line as the console and returns what the console was sent for it, colours stripped, one line each. */
    public String console(String line) {
        server.getConsole().clearMessages();
        cmd(server.getConsole(), line);
        return String.join("\n", server.getConsole().getMessages().stream().map(ChatColor::stripColor).toArray(String[]::new));
    }

    /** Asserts that plugin code has thrown nothing so far. */
    public void noErrors() {
        org.junit.jupiter.api.Assertions.assertTrue(server.getErrors().isEmpty(), () -> server.getErrors().toString());
    }

    /** Waits until the player has received a line containing the text. */
    public void awaitText(CraftPlayer player, String contains) {
        server.await(() -> player.getMessages().stream().anyMatch(m -> ChatColor.stripColor(m).contains(contains)), 10000);
    }

    @Override
    public void close() {
        server.stop();
        if (mongo != null) mongo.shutdownNow();
        // Static in the plugin: the next server (same class loader) would count these players in /list.
        me.quartz.hestia.commands.staff.vanish.VanishCMD.getVanished().clear();
    }
}
