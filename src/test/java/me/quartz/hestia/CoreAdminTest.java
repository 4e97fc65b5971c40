/*
 * Drives a test server through the core's admin commands and checks the chat text, files and
 * stored data each one produces. Each test opens a TestServer in try-with-resources, on MySQL or,
 * when parameterized, on both MySQL and mongodb storage, and most join an op, Steve, and a plain
 * player, Alex, to compare replies by permission. The addon test also runs a local HTTP server
 * that serves generated jars from a map, and the backup, hcdebug and import tests poll files or
 * storage until asynchronous writes land. Every test ends with noErrors before the server closes.
 */
package me.quartz.hestia;

import static me.quartz.hestia.TestServer.text;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpServer;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ru.tehkode.permissions.bukkit.PermissionsEx;

/** Core admin: info and reload, customize, backup, addons, reboot, hcdebug and the Import Data menu. */
class CoreAdminTest {

    /**
     * Reply shared by the tests for a sender who lacks the needed permission.
     */
    static final String NO_PERMS = "You do not have permission to do this.";
    static final String ONLY_PLAYERS = "Only players can do this.";
    /**
     * Banner printed by /hestiacore, and also the reply a player without reload rights gets for
     * /hestiacore reload.
     */
    static final String INFO = "--------------------------\nHestiaCore Core\n \nCreated By: ExampleDev#0000\nVersion: 1.0.6\n"
            + "--------------------------\nForked By Example Dev Team\n--------------------------";

    /** The addon the test's addon host serves: a jar holding only its plugin.yml. */
    public static class Addon extends JavaPlugin {
        /**
         * Written by onEnable with whether it ran on the primary thread, so install and update can
         * be checked for enabling the addon there; volatile because the test thread reads it.
         */
        static volatile boolean enabledOnMainThread;

        @Override
        public void onEnable() {
            enabledOnMainThread = org.bukkit.Bukkit.isPrimaryThread();
        }
    }

    /**
     * Builds an in-memory jar whose only entry is a plugin.yml naming Hestia-Staffmode with Addon
     * as main class; the version argument lets the update step serve 2.0 where 1.0 was installed,
     * so the reloaded description proves the new jar was used.
     */
    static byte[] addonJar(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(("name: Hestia-Staffmode\nmain: " + Addon.class.getName() + "\nversion: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void infoAndReload() throws Exception {
        // Steve may reload, Alex only sees the banner, and the console is refused because the
        // command needs a player.
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            text(alex);
            t.cmd(steve, "hestiacore");
            assertEquals(INFO, text(steve));
            t.cmd(alex, "hestiacore reload");
            assertEquals(INFO, text(alex));
            assertEquals(ONLY_PLAYERS, t.console("hestiacore"));
            t.cmd(steve, "hestiacore reload");
            // Reading both players' text first leaves only the command's reply for this
            // comparison.
            assertEquals("Reloading...\nSuccessfully reloaded ExampleCore. (License, MySQL & Files)", text(steve));

            // Without a connection the whole onEnable runs again: commands, listeners and their state stay as they were.
            t.cmd(steve, "slowchat 5");
            t.cmd(steve, "reboot 3s");
            // Clearing the connection flag makes reload take the full re-enable path; the
            // assertion below shows the flag set again afterwards.
            t.hestia.setConnectedToDB(false);
            t.cmd(steve, "hestiacore reload");
            assertTrue(t.hestia.isConenctedToDB());
            text(steve);
            text(alex);
            t.cmd(steve, "reboot cancel");
            // Alex getting the cancel broadcast shows the reboot scheduled before the reload is
            // still known after it.
            assertEquals("The reboot has been cancelled.", text(alex));
            text(steve);
            // Two lines in a row: the first goes through, the second hits the slow-chat cooldown
            // still in force, and the regex accepts any remaining seconds.
            t.server.chat(alex, "one");
            t.server.chat(alex, "two");
            assertEquals("Alex: one", text(steve));
            assertTrue(text(alex).matches("Alex: one\nYou can chat again in \\d+s\\."));
            // Sleeping past the original 3 seconds checks that the cancelled reboot does not stop
            // the server.
            Thread.sleep(3500);
            assertTrue(t.server.isRunning());
            t.noErrors();
        }
    }

    @Test
    void customize() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            t.cmd(alex, "customize Mine");
            assertEquals(NO_PERMS, text(alex));
            t.cmd(steve, "customize");
            assertEquals("Usage: /customize [Name]", text(steve));
            // The new name keeps a trailing space, so 'My Core' becomes 'My Core ' in the plugin
            // description, in settings.yml's plugin key and in the banner.
            t.cmd(steve, "customize My Core");
            assertEquals(" \nCustomizing your core..\n \nHestiaCore has been de-activated!\nMy Core  has been activated!\n ", text(steve));
            assertEquals("My Core ", t.hestia.getDescription().getName());
            assertEquals("My Core ", YamlConfiguration.loadConfiguration(new File(t.hestia.getDataFolder(), "settings.yml")).getString("plugin"));
            t.cmd(steve, "hestiacore");
            assertTrue(text(steve).contains("\nMy Core  Core\n"));

            // A restart reads plugin.yml's name again; onEnable applies the saved one.
            Field name = PluginDescriptionFile.class.getDeclaredField("name");
            name.setAccessible(true);
            // The description's name field is private, so reflection is used to put HestiaCore
            // back before the restart.
            name.set(t.hestia.getDescription(), "HestiaCore");
            // Disable and enable run through server.sync; the name afterwards must be the one
            // saved in settings.yml.
            t.server.sync(() -> {
                t.server.getPluginManager().disablePlugin(t.hestia);
                t.server.getPluginManager().enablePlugin(t.hestia);
                return null;
            });
            assertEquals("My Core ", t.hestia.getDescription().getName());
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void backup(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            t.cmd(alex, "backup create");
            assertEquals(NO_PERMS, text(alex));
            // Alex's profile has to be stored before the backup runs, or the file checked below
            // could lack his entry.
            t.server.await(() -> t.storedProfile(alex.getUniqueId()) != null, 10000);
            t.cmd(steve, "backup create");
            // Create sends the op no reply; backup.yml is written later, so the test polls until
            // Alex's name key is present.
            assertEquals("", text(steve));
            File file = new File(t.hestia.getDataFolder(), "backup.yml");
            String alexKey = "profiles." + alex.getUniqueId();
            t.server.await(() -> YamlConfiguration.loadConfiguration(file).contains(alexKey + ".name"), 10000);
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            assertEquals("Alex", yml.getString(alexKey + ".name"));
            assertEquals("Default", yml.getString(alexKey + ".rank"));
            assertEquals("127.0.0.1,", yml.getString(alexKey + ".altips"));
            assertEquals("Steve", yml.getString("profiles." + steve.getUniqueId() + ".name"));
            t.noErrors();
        }
    }

    @Test
    void addons() throws Exception {
        // Request path without its leading slash mapped to jar bytes; concurrent because the HTTP
        // handler thread reads it while the test thread replaces entries.
        Map<String, byte[]> served = new ConcurrentHashMap<>();
        // Fixed local port 25680 with the default backlog (0).
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 25680), 0);
        host.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            // An unserved path gets 404 with no body (length -1); a served one gets 200 and the
            // jar bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        // AddonCMD downloads into ./plugins of the working directory.
        File plugins = new File("plugins");
        // made records whether this test created ./plugins, so the finally block removes only a
        // directory it made.
        boolean made = plugins.mkdir();
        try (TestServer t = new TestServer("MySQL")) {
            served.put("Hestia-Staffmode.jar", addonJar("1.0"));
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            t.cmd(alex, "addon");
            assertEquals(NO_PERMS, text(alex));
            String help = "-------------------\n/addon install [Addon]\n/addon update\n-------------------";
            t.cmd(steve, "addon");
            assertEquals(help, text(steve));
            t.cmd(steve, "addon list");
            assertEquals(help, text(steve));
            t.cmd(steve, "addon install");
            assertEquals("No addon provided.", text(steve));
            t.cmd(steve, "addon install Nothing");
            assertEquals("The addon 'Nothing' doesn't exist!", text(steve));
            // Auth becomes Hestia-Auth.jar, which the map does not hold, so the host answers 404
            // and the command reports the addon missing.
            t.cmd(steve, "addon install Auth");
            t.awaitText(steve, "Addon not found.");
            assertEquals("Installing 'Hestia-Auth.jar'.\nAddon not found.", text(steve));

            // The addon is loaded and enabled on the main thread; update fetches and replaces the jar that install saved.
            t.cmd(steve, "addon install Staffmode");
            t.awaitText(steve, "installed");
            // Flushing after the reply lets the enabling on the main thread finish before the
            // checks below.
            t.server.flush();
            assertEquals("Installing 'Hestia-Staffmode.jar'.\nThe addon 'Hestia-Staffmode.jar' has been installed.", text(steve));
            assertTrue(t.server.getPluginManager().isPluginEnabled("Hestia-Staffmode"));
            assertTrue(Addon.enabledOnMainThread);
            assertTrue(new File(plugins, "Hestia-Staffmode.jar").isFile());
            // The full jar-style name is accepted too and reports the addon already present.
            t.cmd(steve, "addon install Hestia-Staffmode");
            t.awaitText(steve, "already");
            assertEquals("This addon is already added!", text(steve));

            // Serving 2.0 under the same path and clearing the flag lets the update prove it
            // reloaded the new jar and enabled it on the main thread again.
            served.put("Hestia-Staffmode.jar", addonJar("2.0"));
            Addon.enabledOnMainThread = false;
            t.cmd(steve, "addon update");
            t.awaitText(steve, "updated");
            t.server.flush();
            assertEquals("Updating 'Hestia-Staffmode.jar'.\nThe addon 'Hestia-Staffmode.jar' has been updated.", text(steve));
            assertTrue(Addon.enabledOnMainThread);
            // Only one Hestia- jar may remain, so the update replaced the file rather than adding
            // another.
            assertEquals(Arrays.asList("Hestia-Staffmode.jar"), Arrays.asList(plugins.list((dir, n) -> n.startsWith("Hestia-"))));
            Plugin addon = t.server.getPluginManager().getPlugin("Hestia-Staffmode");
            assertEquals("2.0", addon.getDescription().getVersion());
            assertTrue(addon.isEnabled());
            t.noErrors();
        } finally {
            // The host and the downloaded jar are removed even when an assertion fails, since
            // ./plugins belongs to the working directory, not the test server.
            host.stop(0);
            new File(plugins, "Hestia-Staffmode.jar").delete();
            if (made) plugins.delete();
        }
    }

    @Test
    void confirmWithoutTarget() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve");
            text(steve);
            // Each confirm names an action with no target and nothing pending; none of them may
            // reply or log an error.
            for (String line : new String[]{"confirm deleterank", "confirm delperm Admin", "confirm delpermp Alex", "confirm uninherit Admin"}) t.cmd(steve, line);
            assertEquals("", text(steve));
            t.noErrors();
        }
    }

    @Test
    void reboot() throws Exception {
        // server.reboot-time of 3 is the countdown in seconds used when the given time does not
        // parse.
        try (TestServer t = new TestServer("MySQL", "server.reboot-time", 3)) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(alex);
            // Alex lacks permission, yet gets no reply at all.
            t.cmd(alex, "reboot");
            assertEquals("", text(alex));
            t.cmd(steve, "reboot 1m");
            assertTrue(text(alex).startsWith("The server will reboot in "));
            t.cmd(steve, "reboot cancel");
            assertEquals("The reboot has been cancelled.", text(alex));
            // A time that does not parse takes server.reboot-time.
            t.cmd(steve, "reboot soon");
            // The fallback countdown ends by stopping the server, so the test waits for that
            // before reading Alex's text.
            t.server.await(() -> !t.server.isRunning(), 10000);
            String seen = text(alex);
            // The first countdown line may read 3 or 2 seconds, depending on when the first tick
            // runs; the singular 'second' must appear for the last one.
            assertTrue(seen.matches("(?s)The server will reboot in [23] seconds\\.\n.*"), seen);
            assertTrue(seen.contains("The server will reboot in 1 second."), seen);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void hcdebug(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            text(alex);
            // Alex's confirm and a bare /hcdebug both produce no text for either player.
            t.cmd(alex, "hcdebug cp confirm");
            t.cmd(steve, "hcdebug");
            assertEquals("", text(alex) + text(steve));
            t.cmd(steve, "hcdebug cp");
            assertEquals("This command will remove all the profiles information.\nWhich means all the players their information will be removed (e.x: rank).\n"
                    + "The ranks, punishments & tags will still be saved.\n \n/hcdebug cp confirm to confirm.", text(steve));
            // Both joined players must be stored before the wipe, so the count dropping to 0 after
            // confirm shows the profiles were deleted.
            t.server.await(() -> profiles(t) == 2, 10000);
            t.cmd(steve, "hcdebug cp confirm");
            assertEquals("Terminated Profile UUID's.", text(steve));
            assertEquals(0, profiles(t));

            File pastes = Files.createTempDirectory("pastes").toFile();
            // With hastebin.dir set, the ticket reply is a file URI; the test checks the file sits
            // in the temporary directory and reads the paste from it.
            System.setProperty("hastebin.dir", pastes.getPath());
            t.cmd(steve, "hcdebug ticket");
            String url = text(steve);
            assertEquals(pastes.getCanonicalFile(), Paths.get(new URI(url)).toFile().getParentFile().getCanonicalFile());
            String paste = new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8);
            // License is empty here, and Database echoes the storage type the server was started
            // with.
            assertTrue(paste.startsWith("HestiaCore Version: 1.0.6\nServer Version: 1.8\n\nLicense: \nDatabase: " + storage + "\n"), paste);
            assertTrue(paste.contains("\nPlugins (1): HestiaCore\n"), paste);
            // MySQL reports its password as set, mongodb as not set.
            assertTrue(paste.contains("- Database is '" + TestServer.DATABASE + "'\n- Password is " + (t.mysql() ? "set." : "not set")), paste);
            // The property is cleared so later tests do not write their pastes to this directory.
            System.clearProperty("hastebin.dir");
            t.noErrors();
        }
    }

    /**
     * Counts stored profiles on whichever backend the server uses; checked exceptions are wrapped
     * so the count can be used inside await lambdas.
     */
    static long profiles(TestServer t) {
        try {
            return t.mysql() ? ((Number) t.query("SELECT COUNT(*) AS n FROM profiles").get(0).get("n")).longValue()
                    : t.hestia.getMongoDB().hestiaDB.getCollection("profiles").count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * PermissionsEx groups: Member is the default at weight 1 with one permission; Admin at weight
     * 100 inherits Member and has one global and one per-world permission.
     */
    static final String PEX = "groups:\n"
            + "  Member:\n    prefix: '&7'\n    suffix: ''\n    permissions: [hestia.tags]\n    options: {weight: 1, default: true}\n"
            + "  Admin:\n    prefix: '&c[Admin] '\n    suffix: '&f'\n    permissions: [hestia.ban]\n    inheritance: [Member]\n"
            + "    options: {weight: 100}\n    worlds:\n      world:\n        permissions: [hestia.fly]\n";

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void importMenu(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            // The config is written before the PermissionsEx plugin is added, so it starts with
            // these groups.
            File pex = new File(t.server.getRoot(), "plugins/PermissionsEx");
            pex.mkdirs();
            Files.write(new File(pex, "config.yml").toPath(), PEX.getBytes(StandardCharsets.UTF_8));
            t.plugin("PermissionsEx", PermissionsEx.class.getName());
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            text(alex);
            t.cmd(alex, "import");
            assertEquals(NO_PERMS, text(alex));
            assertEquals(ONLY_PLAYERS, t.console("import"));

            t.cmd(steve, "import");
            assertEquals("Import Data", steve.getOpenInventory().getTitle());
            // Slot 5 of the Import Data menu imports from PermissionsEx.
            t.server.click(steve, 5);
            t.awaitText(steve, "Imported PermissionsEx!");
            assertEquals("Ranks imported..\nPriorities imported..\nPrefixes imported..\nSuffixes imported..\nPermissions imported..\n"
                    + "Inherits imported..\nImported PermissionsEx!", text(steve));
            // The import replaces the ranks: Default is gone from storage and from the rank cache,
            // while Admin and Member appear.
            t.server.await(() -> t.storedRank("Default") == null && t.storedRank("Admin") != null && t.storedRank("Member") != null, 10000);
            assertNull(Rank.getRank("Default", t.hestia));
            Rank admin = t.storedRank("Admin"), member = t.storedRank("Member");
            assertEquals(100, admin.getPriority());
            assertEquals("&c[Admin] ", admin.getPrefix());
            // The per-world permission hestia.fly is listed before the global hestia.ban.
            assertEquals(Arrays.asList("hestia.fly", "hestia.ban"), admin.getPermissions());
            assertEquals(Arrays.asList("Member"), admin.getInheritance());
            assertEquals(Arrays.asList(), member.getInheritance());
            // Member, marked default in the PermissionsEx config, becomes the default rank in
            // settings.yml.
            assertEquals("Member", YamlConfiguration.loadConfiguration(new File(t.hestia.getDataFolder(), "settings.yml")).getString("default-rank"));

            // A tag is created first so the deletion done by the second import can be observed.
            t.cmd(steve, "tag create VIP");
            t.server.await(() -> tag(t, "VIP"), 10000);
            text(steve);
            t.cmd(steve, "import");
            // Slot 3 runs the other importer.
            t.server.click(steve, 3);
            t.awaitText(steve, "Imported nCore!");
            assertTrue(text(steve).startsWith("Ranks imported..\nPriorities imported..\nNames imported.."));
            // nCore deletes the tags, and with MySQL the ranks as well.
            t.server.await(() -> !tag(t, "VIP") && (t.storedRank("Admin") == null) == t.mysql(), 10000);
            t.noErrors();
        }
    }

    /**
     * Looks the tag up through whichever backend is active; true when it exists.
     */
    static boolean tag(TestServer t, String name) {
        return (t.mysql() ? t.hestia.getTagMySQL().getTag(name) : t.hestia.getTagMongoDB().getTag(name)) != null;
    }
}
