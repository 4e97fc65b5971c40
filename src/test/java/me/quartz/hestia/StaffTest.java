/*
 * Tests staff commands on a running test server: freeze, command blocking, vanish, invsee, lookup,
 * alts, notes, report, helpop, staff alerts and online staff. Each test drives players and the
 * console through TestServer, then checks the exact chat text. Tests that write data run once per
 * storage, MySQL or mongodb, and read the stored value back through stored() inside await polls,
 * because writes finish later. The freeze and invsee tests register extra listeners on the plugin
 * to inspect the events it fires.
 */
package me.quartz.hestia;

import static me.quartz.hestia.TestServer.text;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.events.PlayerFreezeEvent;
import me.quartz.libs.mongodb.BasicDBObject;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Staff tools. Tests that store data run on both storages. */
class StaffTest {

    /**
     * Denial text shared by the permission checks of every command tested here.
     */
    static final String NO_PERMS = "You do not have permission to do this.";
    /**
     * Reply given when a player-only command is run from the console.
     */
    static final String ONLY_PLAYERS = "Only players can do this.";

    /** A field of the player's stored profile, as text (MySQL column, Mongo key). */
    static String stored(TestServer t, String name, String column, String key) {
        try {
            // get(0) throws when no row matches; that and any query failure are rethrown unchecked
            // so callers inside await conditions need no throws clause.
            return String.valueOf(t.mysql() ? t.query("SELECT " + column + " FROM profiles WHERE name='" + name + "'").get(0).get(column)
                    : t.hestia.getMongoDB().hestiaDB.getCollection("profiles").findOne(new BasicDBObject("name", name)).get(key));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void freezeAndItsEnforcement() throws Exception {
        // The punish command carries a {player} placeholder; at the end it becomes "/notes add
        // Alex ...", which is why the click adds a note.
        try (TestServer t = new TestServer("MySQL", "freeze.punish-cmd", "/notes add {player} logged out while frozen")) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex"), bob = t.join("Bob");
            List<PlayerFreezeEvent> events = new CopyOnWriteArrayList<>();
            t.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onFreeze(PlayerFreezeEvent event) {
                    events.add(event);
                }
            }, t.hestia);
            text(steve);
            text(alex);
            t.cmd(bob, "freeze Alex");
            assertEquals(NO_PERMS, text(bob));
            t.cmd(steve, "freeze");
            assertEquals("Usage: /freeze [Player]", text(steve));
            t.cmd(steve, "freeze Nobody");
            assertEquals("Player Nobody not found.", text(steve));
            // Wrong permission, a missing argument and an unknown player each fire no freeze
            // event.
            assertTrue(events.isEmpty());

            t.cmd(steve, "freeze Alex");
            assertTrue(text(alex).startsWith("You have been frozen by staff."));
            assertEquals("Alex has been frozen by Steve.", text(steve));
            assertEquals(1, events.size());
            assertSame(alex, events.get(0).getPlayer());
            assertSame(steve, events.get(0).getExecutor());
            assertTrue(events.get(0).isFrozen());
            assertEquals("Steve", events.get(0).getName());

            // A cancelled move returns false and repeats the frozen notice to Alex.
            assertFalse(t.server.move(alex, new Location(alex.getWorld(), 10.5, 64, 0.5)));
            assertTrue(text(alex).contains("You have been frozen by staff."));
            // A frozen player can neither deal nor take damage, while damage between two unfrozen
            // players still goes through.
            assertFalse(t.server.damage(alex, bob));
            assertFalse(t.server.damage(bob, alex));
            assertTrue(t.server.damage(bob, steve));
            t.cmd(alex, "spawn");
            assertEquals("You cannot use this command while frozen.", text(alex));
            // Staff commands are denied for the frozen non-staff player with the plain permission
            // text.
            t.cmd(alex, "helpop help");
            assertEquals(NO_PERMS, text(alex));

            // The same command toggles; run by the console it unfreezes, and the event has no
            // executor.
            t.console("freeze Alex");
            assertEquals("Alex has been unfrozen by CONSOLE.", text(steve));
            assertEquals(2, events.size());
            assertTrue(events.get(1).isUnfrozen());
            assertNull(events.get(1).getExecutor());
            assertTrue(t.server.move(alex, new Location(alex.getWorld(), 10.5, 64, 0.5)));

            // Freezes again and drops Steve's reply so that the logout notice is the first message
            // read below.
            t.cmd(steve, "freeze Alex");
            text(steve);
            t.server.quit(alex);
            assertEquals("Alex logged out while frozen. [Click to Ban]", ChatColor.stripColor(steve.getMessages().get(0)));
            // The click runs the configured punish command, so Steve's last line is the notes
            // confirmation for Alex.
            assertTrue(steve.clickChat("Click to Ban"));
            assertTrue(text(steve).endsWith("Note added to Alex."));
            t.noErrors();
        }
    }

    @Test
    void commandBlocker() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve"), bob = t.join("Bob");
            File settings = new File(t.hestia.getDataFolder(), "settings.yml");
            // Writes a settings file that blocks pl and version, then reloads it so the blocker
            // uses it.
            Files.write(settings.toPath(), "disabled-command: true\ndisabled-commands:\n- pl\n- version\n".getBytes());
            t.hestia.getSettingsFile().createSettings();
            text(steve);
            text(bob);
            t.cmd(bob, "pl");
            assertEquals("Unknown command. Type \"/help\" for help.", text(bob));
            // A blocked command is blocked even with arguments; plugins is not in the list and
            // passes.
            t.cmd(bob, "version x");
            assertEquals("Unknown command. Type \"/help\" for help.", text(bob));
            t.cmd(bob, "plugins");
            assertFalse(text(bob).startsWith("Unknown command"));
            // The op is exempt and sees the plugin list itself.
            t.cmd(steve, "pl");
            assertTrue(text(steve).startsWith("Plugins (1): HestiaCore"));
            t.noErrors();
        }
    }

    @Test
    void vanishHideStaffShowStaff() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve"), mod = t.op("Mod"), bob = t.join("Bob");
            text(steve);
            text(mod);
            t.cmd(bob, "vanish");
            t.cmd(bob, "hidestaff");
            t.cmd(bob, "showstaff");
            // Each of the three commands sends one denial line, so they join with newlines.
            assertEquals(NO_PERMS + "\n" + NO_PERMS + "\n" + NO_PERMS, text(bob));
            assertEquals(ONLY_PLAYERS, t.console("vanish"));
            assertEquals(ONLY_PLAYERS, t.console("hidestaff"));
            assertEquals(ONLY_PLAYERS, t.console("showstaff"));

            t.cmd(steve, "vanish");
            assertEquals("Steve has vanished.", text(mod));
            // Vanish hides Steve from non-staff, even from Carl, who joins afterwards, while the
            // other op still sees him.
            assertFalse(bob.canSee(steve));
            assertTrue(mod.canSee(steve));
            CraftPlayer carl = t.join("Carl");
            assertFalse(carl.canSee(steve));
            text(steve);
            t.cmd(steve, "onlinestaff");
            // The count 4/20 still includes the vanished Steve, but the list names only Mod.
            assertEquals("Online staff (4/20 players online):\nMod\n", text(steve));

            t.cmd(mod, "hidestaff");
            // hidestaff is not a toggle: twice in a row gives the same reply both times and Mod
            // stays hidden from vanished staff.
            t.cmd(mod, "hidestaff");
            assertEquals("You can not see staff that are vanished.\nYou can not see staff that are vanished.", text(mod));
            assertFalse(mod.canSee(steve));
            t.cmd(mod, "showstaff");
            assertEquals("You can see staff that are vanished.", text(mod));
            assertTrue(mod.canSee(steve));

            t.cmd(steve, "vanish");
            assertEquals("Steve has unvanished.", text(mod));
            assertTrue(bob.canSee(steve) && carl.canSee(steve));
            // one /showstaff undid both /hidestaff: Mod sees a later vanisher
            t.cmd(steve, "vanish");
            assertTrue(mod.canSee(steve));
            t.noErrors();
        }
    }

    @Test
    void invsee() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve"), bob = t.join("Bob");
            text(steve);
            // Slot 0 and the helmet of Bob should show at slots 0 and 53 of the 54-slot view.
            bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
            bob.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
            t.cmd(bob, "invsee Steve");
            assertEquals(NO_PERMS, text(bob));
            assertEquals(ONLY_PLAYERS, t.console("invsee Bob"));
            t.cmd(steve, "invsee");
            assertEquals("Usage: /invsee [Player]", text(steve));
            t.cmd(steve, "invsee Nobody");
            assertEquals("Player Nobody not found.", text(steve));

            t.cmd(steve, "invsee Bob");
            assertEquals(ChatColor.GRAY + "Inventory of Bob", steve.getOpenInventory().getTopInventory().getTitle());
            // The view is filled after it opens, so the test waits for slot 0 instead of reading
            // it at once.
            t.server.await(() -> steve.getOpenInventory().getTopInventory().getItem(0) != null, 5000);
            assertEquals(3, steve.getOpenInventory().getTopInventory().getItem(0).getAmount());
            assertEquals(Material.DIAMOND_HELMET, steve.getOpenInventory().getTopInventory().getItem(53).getType());
            // The view follows Bob's live inventory: the change to 7 diamonds shows up in it.
            bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 7));
            t.server.await(() -> steve.getOpenInventory().getTopInventory().getItem(0).getAmount() == 7, 5000);
            // Emptying the slot in the view does not stick; the next refresh copies Bob's item
            // back.
            steve.getOpenInventory().getTopInventory().setItem(0, null);
            t.server.await(() -> steve.getOpenInventory().getTopInventory().getItem(0) != null, 5000);
            List<InventoryClickEvent> clicks = new CopyOnWriteArrayList<>();
            t.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onClick(InventoryClickEvent event) {
                    clicks.add(event);
                }
            }, t.hestia);
            // Clicking the view is cancelled, so the viewer cannot move items out of it.
            t.server.click(steve, 0);
            assertTrue(clicks.get(0).isCancelled());

            // Once Bob leaves, the view closes, so the open inventory no longer has the title.
            t.server.quit(bob);
            t.server.await(() -> !steve.getOpenInventory().getTopInventory().getTitle().contains("Inventory of"), 5000);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void lookup(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), bob = t.join("Bob");
            String uuid = bob.getUniqueId().toString();
            t.cmd(bob, "lookup Steve");
            assertEquals(NO_PERMS, text(bob));
            // Bob quits first, so lookup is tested on a stored, offline player.
            t.server.quit(bob);
            text(steve);
            t.cmd(steve, "lookup");
            assertEquals("Usage: /lookup [Player]", text(steve));
            t.cmd(steve, "lookup Nobody");
            assertEquals("Player Nobody not found.", text(steve));
            t.cmd(steve, "lookup Bob");
            String out = text(steve);
            // The output begins with the name, the UUID and the first join time; the time itself
            // varies and is not compared.
            assertTrue(out.startsWith("Lookup of Bob\nUUID: " + uuid + "\nFirst join: "), out);
            assertTrue(out.contains("Server: Hub\nReports: 0\nNameMC: Not Liked\nPermissions (0):"), out);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void alts(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), dan = t.join("Dan", "10.0.0.5");
            CraftPlayer eve = t.join("Eve", "10.0.0.5");
            t.join("Frank", "10.0.0.6");
            t.cmd(dan, "alts Eve");
            assertEquals(NO_PERMS, text(dan));
            text(steve);
            t.cmd(steve, "alts");
            assertEquals("Usage: /alts [Player]", text(steve));
            t.cmd(steve, "alts Nobody");
            // Alts are found from stored players, so an unknown name is reported as never joined.
            assertEquals("Nobody has never joined.", text(steve));

            t.cmd(steve, "ban Eve cheating");
            // Waits for both the kick and the stored ban, so the alts list can mark Eve as banned.
            t.server.await(() -> !eve.isOnline() && (t.mysql() ? t.hestia.getPunishmentMySQL().getRecentPunishment(eve.getUniqueId(), Type.BAN)
                    : t.hestia.getPunishmentMongoDB().getRecentPunishment(eve.getUniqueId(), Type.BAN)) != null, 5000);
            text(steve);
            t.cmd(steve, "alts Dan");
            List<String> lines = steve.getMessages();
            assertEquals("Alts of Dan:", ChatColor.stripColor(lines.get(0)));
            // Unbanned alts are green and banned ones red, on the one line after the header.
            assertTrue(lines.get(1).contains(ChatColor.GREEN + "Dan"), lines.get(1));
            assertTrue(lines.get(1).contains(ChatColor.RED + "Eve"), lines.get(1));
            assertFalse(lines.get(1).contains("Frank"));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void notes(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), dan = t.join("Dan");
            t.cmd(dan, "notes list Dan");
            assertEquals(NO_PERMS, text(dan));
            t.server.quit(dan);
            text(steve);
            t.cmd(steve, "notes");
            assertTrue(text(steve).startsWith("Notes commands:\n/notes add <player> <note>"));
            t.cmd(steve, "notes add Dan");
            assertEquals("Usage: /notes add [Player] [Reason]", text(steve));
            t.cmd(steve, "notes add Nobody x");
            assertEquals("Nobody has never joined.", text(steve));
            t.cmd(steve, "notes remove Dan");
            assertEquals("That player has no notes.", text(steve));

            // Each store write runs on its own thread; two at once may land in either order, so the
            // test waits for one before the next.
            t.cmd(steve, "notes add Dan spams chat");
            // Each note is stored with a trailing space, and notes are joined by commas: "spams
            // chat " then "spams chat ,second one ".
            t.server.await(() -> stored(t, "Dan", "notes", "notes").equals("spams chat "), 5000);
            t.cmd(steve, "notes add Dan second one");
            // Both confirmations arrive, one for each add, before the second write is checked.
            assertEquals("Note added to Dan.\nNote added to Dan.", text(steve));
            t.server.await(() -> stored(t, "Dan", "notes", "notes").equals("spams chat ,second one "), 5000);
            t.cmd(steve, "notes list Dan");
            assertEquals("Notes of Dan:\n#1 - spams chat \n#2 - second one ", text(steve));
            // Remove with no index drops the last note, leaving only the first in storage.
            t.cmd(steve, "notes remove Dan");
            assertEquals("Last note of Dan removed.", text(steve));
            t.server.await(() -> stored(t, "Dan", "notes", "notes").equals("spams chat "), 5000);
            t.cmd(steve, "notes clear Dan");
            assertEquals("Notes of Dan cleared.", text(steve));
            t.cmd(steve, "notes list Dan");
            assertEquals("That player has no notes.", text(steve));
            // After a clear, the stored notes are the empty string, not null.
            t.server.await(() -> stored(t, "Dan", "notes", "notes").isEmpty(), 5000);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void report(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), mod = t.op("Mod"), dan = t.join("Dan");
            t.cmd(dan, "report Steve x");
            assertEquals(NO_PERMS, text(dan));
            assertEquals(ONLY_PLAYERS, t.console("report Dan x"));
            text(steve);
            t.cmd(steve, "report Dan");
            assertEquals("Usage: /report [Player] [Reason]", text(steve));
            t.cmd(steve, "report Nobody flying");
            assertEquals("Player Nobody not found.", text(steve));

            text(mod);
            t.cmd(steve, "report Dan flying around");
            // The report reaches staff with the server name Hub and the reason as typed.
            t.awaitText(mod, "[Report] [Hub] Steve reported Dan: flying around");
            assertTrue(text(steve).startsWith("Your message has been sent to staff."));
            // Each report adds one to the reported player's count (report_amount in MySQL, reports
            // in Mongo).
            t.server.await(() -> stored(t, "Dan", "report_amount", "reports").equals("1"), 5000);
            t.cmd(steve, "report Dan again");
            // A second report inside the cooldown is refused; the number of seconds varies, so a
            // regex matches it.
            assertTrue(text(steve).matches("Please wait \\d+s before doing this again."));
            t.noErrors();
        }
    }

    @Test
    void helpop() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve"), mod = t.op("Mod"), dan = t.join("Dan");
            t.cmd(dan, "helpop x");
            assertEquals(NO_PERMS, text(dan));
            assertEquals(ONLY_PLAYERS, t.console("helpop x"));
            text(steve);
            t.cmd(steve, "helpop");
            assertEquals("Usage: /helpop [Reason]", text(steve));

            // Mod turns staff alerts off, so the helpop below reaches Steve but not Mod.
            t.cmd(mod, "staffalerts");
            text(mod);
            t.cmd(steve, "helpop I need help");
            t.awaitText(steve, "[Helpop] [Hub] Steve: I need help");
            assertTrue(text(steve).startsWith("Your message has been sent to staff."));
            t.cmd(steve, "helpop again");
            assertTrue(text(steve).matches("Please wait \\d+s before doing this again."));
            // An empty reading shows Mod got nothing from the helpop.
            assertEquals("", text(mod));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void staffAlertsAndOnlineStaff(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), dan = t.join("Dan");
            t.cmd(dan, "staffalerts");
            t.cmd(dan, "onlinestaff");
            assertEquals(NO_PERMS + "\n" + NO_PERMS, text(dan));
            assertEquals(ONLY_PLAYERS, t.console("staffalerts"));
            // Console may list online staff: two players online, and only the op Steve is named.
            assertEquals("Online staff (2/20 players online):\nSteve\n", t.console("onlinestaff"));
            text(steve);
            t.cmd(steve, "staffalerts");
            assertEquals("Staff alerts disabled for Steve.", text(steve));
            // The toggle is stored as 0 or 1 on MySQL and as false or true on Mongo, so the
            // pattern accepts both forms.
            t.server.await(() -> stored(t, "Steve", "alerts", "alerts").matches("0|false"), 5000);
            t.cmd(steve, "staffalerts");
            assertEquals("Staff alerts enabled for Steve.", text(steve));
            t.server.await(() -> stored(t, "Steve", "alerts", "alerts").matches("1|true"), 5000);
            t.noErrors();
        }
    }
}
