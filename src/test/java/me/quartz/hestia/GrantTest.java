/*
 * Integration tests for granting ranks and personal permissions. Each runs twice, once on MySQL
 * and once on MongoDB storage, inside a TestServer closed by try-with-resources. Each test drives
 * commands from the console or a player, clicks menu slots and types chat, then polls the stored
 * profile and rank history with await until the writes land. It then checks the live effect by
 * running permission-gated commands through may(). The Thread.sleep(1100) calls keep each grant's
 * added time over a second after the last one, so newest(), which orders by added time, picks the
 * intended grant.
 */
package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.RankHistory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** /setrank, /grant and its menus and chat prompts, /grants, /player, /confirm delpermp, permissions at join. */
class GrantTest {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000, the expected offset for a "1d" expiry.
     */
    private static final long DAY = 86_400_000L;

    /** Mod (hestia.ping) and Admin (hestia.feed, inherits Mod), made through /rank. */
    private static void ranks(TestServer t) {
        // Each create is awaited before the next step, so the addperm and inherit commands below
        // act on ranks already stored.
        t.cmd(t.server.getConsole(), "rank create Mod");
        t.server.await(() -> t.storedRank("Mod") != null, 10000);
        t.cmd(t.server.getConsole(), "rank create Admin");
        t.server.await(() -> t.storedRank("Admin") != null, 10000);
        t.cmd(t.server.getConsole(), "rank addperm Mod hestia.ping");
        t.cmd(t.server.getConsole(), "rank addperm Admin hestia.feed");
        // As the await below shows, this puts Mod into Admin's inheritance, so Admin holds
        // hestia.feed and, through Mod, hestia.ping.
        t.cmd(t.server.getConsole(), "rank inherit Mod Admin");
        t.server.await(() -> t.storedRank("Admin").getInheritance().contains("Mod") && t.storedRank("Mod").getPermissions().contains("hestia.ping"), 10000);
        // Clears the setup replies so the tests' first console() call sees only its own command's
        // output.
        t.server.getConsole().clearMessages();
    }

    private static List<RankHistory> grants(TestServer t, UUID uuid) {
        // Reads from whichever store t.mysql() reports as active, so every test body works
        // unchanged on both backends.
        return t.mysql() ? t.hestia.getRankHistoryMySQL().getRankHistory(uuid) : t.hestia.getRankHistoryMongoDB().getRankHistory(uuid);
    }

    private static RankHistory newest(TestServer t, UUID uuid) {
        // Picks the grant with the latest added date, or null when the player has no history.
        return grants(t, uuid).stream().max((a, b) -> a.getAdded().compareTo(b.getAdded())).orElse(null);
    }

    /** What the console was sent, colours stripped; the record is then cleared. */
    private static String console(TestServer t) {
        // Messages are joined with newlines, so a multi-message reply compares as one string.
        String text = String.join("\n", t.server.getConsole().getMessages());
        t.server.getConsole().clearMessages();
        return ChatColor.stripColor(text);
    }

    private static String title(CraftPlayer p) {
        return p.getOpenInventory().getTopInventory().getTitle();
    }

    private static ItemStack item(CraftPlayer p, int slot) {
        return p.getOpenInventory().getItem(slot);
    }

    private static String name(CraftPlayer p, int slot) {
        ItemStack item = item(p, slot);
        // An empty slot yields null rather than throwing, so callers can test a slot for absence.
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    private static String lore(CraftPlayer p, int slot) {
        // Joins the lore lines with newlines; callers check it with contains, so line order does
        // not matter.
        return ChatColor.stripColor(String.join("\n", item(p, slot).getItemMeta().getLore()));
    }

    /** Clicks a slot and waits until the open menu has the title (the listener works on its own threads). */
    private static void click(TestServer t, CraftPlayer p, int slot, String title) {
        t.server.click(p, slot);
        // The title compared includes its colour codes, so menus that differ only in colour are
        // told apart.
        t.server.await(() -> title.equals(title(p)), 10000);
    }

    /** Whether the player may run the command (its executor answers no-perms otherwise). */
    private static boolean may(TestServer t, CraftPlayer p, String command) {
        // Clearing first leaves only this command's reply to inspect.
        p.clearMessages();
        t.cmd(p, command);
        // Any reply lacking the no-permission phrase counts as allowed, including an empty reply.
        return !TestServer.text(p).contains("You do not have permission");
    }

    private static void assertExpires(Date expire, long millis) {
        assertNotNull(expire);
        // Allows 60 seconds of drift. For example, a "1d" grant made at time T must expire between
        // T + 86,340,000 and T + 86,460,000 ms.
        assertTrue(Math.abs(expire.getTime() - System.currentTimeMillis() - millis) < 60_000, expire::toString);
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void setRankSetsRankRecordsGrantAndChangesPermissions(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            ranks(t);
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            UUID a = alex.getUniqueId();
            // Alex joins with the default rank, which lacks hestia.ping.
            assertFalse(may(t, alex, "ping"));

            // With no time or reason, the grant gets reason "None", no executor because the
            // console ran it, and no expiry.
            t.cmd(t.server.getConsole(), "setrank Alex Mod");
            assertEquals("Alex now has rank Mod.", console(t));
            // Profile and history writes land separately, so both are awaited before reading.
            t.server.await(() -> "Mod".equals(t.storedProfile(a).getRankString(false)) && grants(t, a).size() == 1, 10000);
            RankHistory grant = grants(t, a).get(0);
            assertEquals("Mod", grant.getRank());
            assertEquals("None", grant.getReason());
            assertNull(grant.getExecutor());
            assertNull(grant.getExpired());
            // Mod carries hestia.ping but not Admin's hestia.feed.
            assertTrue(may(t, alex, "ping"));
            assertFalse(may(t, alex, "feed"));

            Thread.sleep(1100);
            // "1d" is taken as the duration and the remaining words as the reason.
            t.cmd(t.server.getConsole(), "setrank Alex Admin 1d Good work");
            assertEquals("Alex now has rank Admin.", console(t));
            t.server.await(() -> grants(t, a).size() == 2 && t.storedProfile(a).getRankString(false).equals("Admin"), 10000);
            // The reason keeps a trailing space: each reason word is stored followed by one space.
            assertEquals("Good work ", newest(t, a).getReason());
            assertExpires(newest(t, a).getExpired(), DAY);
            // The profile's expiry is awaited on its own, since the grant being stored does not
            // imply the profile is updated yet.
            t.server.await(() -> t.storedProfile(a).getExpireRank() != null, 10000);
            assertExpires(t.storedProfile(a).getExpireRank(), DAY);
            // Admin grants its own hestia.feed plus Mod's inherited hestia.ping.
            assertTrue(may(t, alex, "feed"));
            assertTrue(may(t, alex, "ping"));

            // a word that is no duration starts the reason
            Thread.sleep(1100);
            // Reading Steve's messages here empties them, so the next assertion sees only the
            // setrank reply.
            TestServer.text(steve);
            // "too" is not a duration, so it becomes the first reason word and the grant has no
            // expiry.
            t.cmd(steve, "setrank Alex Default too soon");
            assertEquals("Alex now has rank Default.", TestServer.text(steve));
            t.server.await(() -> grants(t, a).size() == 3, 10000);
            // When a player runs the command, that player's UUID is recorded as executor.
            assertEquals(steve.getUniqueId(), newest(t, a).getExecutor());
            assertEquals("too soon ", newest(t, a).getReason());
            assertNull(newest(t, a).getExpired());
            assertFalse(may(t, alex, "ping"));
            assertFalse(may(t, alex, "feed"));

            t.cmd(t.server.getConsole(), "setrank Nobody Mod");
            assertEquals("Nobody has never joined.", console(t));
            // "lex" is part of "Alex" but is still reported as never joined, so names must match
            // in full.
            t.cmd(t.server.getConsole(), "setrank lex Mod");
            assertEquals("lex has never joined.", console(t));
            t.cmd(t.server.getConsole(), "setrank Alex Nope");
            assertEquals("Rank Nope does not exist.", console(t));
            t.cmd(t.server.getConsole(), "setrank Alex");
            assertEquals("Usage: /setrank [Player] [Rank] <Time> <Reason>", console(t));
            assertFalse(may(t, alex, "setrank Steve Mod"));
            // None of the rejected commands added a grant.
            assertEquals(3, grants(t, a).size());
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void grantMenusAndChatPromptsGiveTheRank(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            ranks(t);
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            UUID a = alex.getUniqueId();
            // The three grant menus share one title and differ only in colour: green lists ranks,
            // yellow durations, red reasons.
            String green = ChatColor.GREEN + "Grant Alex", yellow = ChatColor.YELLOW + "Grant Alex", red = ChatColor.RED + "Grant Alex";

            t.cmd(steve, "grant Alex");
            assertEquals(green, title(steve));
            // A three-row menu.
            assertEquals(27, steve.getOpenInventory().getTopInventory().getSize());
            // highest priority first, from slot 9
            assertEquals("Admin", name(steve, 9));
            assertEquals("Mod", name(steve, 10));
            assertEquals("Default", name(steve, 11));
            // The three ranks fill slots 9 to 11, and a glass pane fills the next slot.
            assertEquals(Material.STAINED_GLASS_PANE, item(steve, 12).getType());
            // Slot 10 holds Mod; clicking it opens the yellow duration menu.
            click(t, steve, 10, yellow);
            assertEquals("1 Day", name(steve, 10));
            assertEquals("1 Month", name(steve, 12));
            assertEquals("Permanent", name(steve, 14));
            assertEquals("Custom", name(steve, 16));
            // Slot 10 here is "1 Day", so the grant expires in a day.
            click(t, steve, 10, red);
            assertEquals("Promotion", name(steve, 10));
            assertEquals("Demotion", name(steve, 12));
            assertEquals("None", name(steve, 14));
            TestServer.text(steve);
            // Picking a reason completes the grant and opens no further menu, so the test waits on
            // the reply instead of a title.
            t.server.click(steve, 10);
            t.awaitText(steve, "Alex now has rank Mod.");
            t.server.await(() -> grants(t, a).size() == 1 && t.storedProfile(a).getExpireRank() != null
                    && "Mod".equals(t.storedProfile(a).getRankString(false)), 10000);
            RankHistory grant = grants(t, a).get(0);
            assertEquals("Mod", grant.getRank());
            // The Promotion button is stored as reason "Promoted".
            assertEquals("Promoted", grant.getReason());
            assertEquals(steve.getUniqueId(), grant.getExecutor());
            assertExpires(grant.getExpired(), DAY);
            assertEquals("Mod", t.storedProfile(a).getRankString(false));
            assertExpires(t.storedProfile(a).getExpireRank(), DAY);
            assertTrue(may(t, alex, "ping"));

            // custom duration and reason typed in chat; bad time kept, the line never reaches chat
            Thread.sleep(1100);
            t.cmd(steve, "grant Alex");
            // Slot 9 holds Admin, the highest priority rank.
            click(t, steve, 9, yellow);
            TestServer.text(steve);
            // Custom asks for the duration in chat instead of offering a fixed one.
            t.server.click(steve, 16);
            t.awaitText(steve, "Type the duration in chat");
            // An unparseable duration gets an error, and the prompt stays open for another try.
            t.server.chat(steve, "soon");
            assertTrue(TestServer.text(steve).endsWith("Time not found!"));
            // Alex's messages are cleared so the check below shows the typed reason was not
            // broadcast to chat.
            alex.clearMessages();
            // A valid duration moves on to the red reason menu.
            t.server.chat(steve, "2h");
            t.server.await(() -> red.equals(title(steve)), 10000);
            t.server.click(steve, 16);
            t.awaitText(steve, "Type the reason in chat");
            t.server.chat(steve, "Helped a lot");
            t.awaitText(steve, "Alex now has rank Admin.");
            assertEquals("", TestServer.text(alex));
            t.server.await(() -> grants(t, a).size() == 2 && "Admin".equals(t.storedProfile(a).getRankString(false)), 10000);
            assertEquals("Helped a lot", newest(t, a).getReason());
            // 2 × 3,600,000 = 7,200,000 ms, the expected offset for "2h".
            assertExpires(newest(t, a).getExpired(), 2 * 3_600_000L);
            assertTrue(may(t, alex, "feed"));

            // Permanent and Demotion
            Thread.sleep(1100);
            t.cmd(steve, "grant Alex");
            // Slot 11 is Default, slot 14 Permanent and slot 12 Demotion, stored as "Demoted" with
            // no expiry.
            click(t, steve, 11, yellow);
            click(t, steve, 14, red);
            t.server.click(steve, 12);
            t.awaitText(steve, "Alex now has rank Default.");
            t.server.await(() -> grants(t, a).size() == 3, 10000);
            assertEquals("Demoted", newest(t, a).getReason());
            assertNull(newest(t, a).getExpired());
            // Moving back to Default drops hestia.feed.
            assertFalse(may(t, alex, "feed"));

            // cancel at either prompt; the next line is plain chat again
            t.cmd(steve, "grant Alex");
            click(t, steve, 10, yellow);
            t.server.click(steve, 16);
            t.awaitText(steve, "Type the duration in chat");
            TestServer.text(steve);
            // Typing "cancel" at the duration prompt ends the flow.
            t.server.chat(steve, "cancel");
            assertEquals("Cancelled.", TestServer.text(steve));
            t.cmd(steve, "grant Alex");
            click(t, steve, 10, yellow);
            click(t, steve, 10, red);
            t.server.click(steve, 16);
            t.awaitText(steve, "Type the reason in chat");
            TestServer.text(steve);
            // Typing "cancel" at the reason prompt ends the flow the same way.
            t.server.chat(steve, "cancel");
            assertEquals("Cancelled.", TestServer.text(steve));
            // After a cancel, chat lines are no longer captured and reach other players normally.
            t.server.chat(steve, "hello");
            assertTrue(TestServer.text(alex).contains("Steve: hello"));
            TestServer.text(steve);
            // Neither cancelled flow added a grant.
            assertEquals(3, grants(t, a).size());

            t.cmd(steve, "grant");
            assertEquals("Usage: /grant [Player]", TestServer.text(steve));
            t.cmd(steve, "grant Nobody");
            assertEquals("Nobody has never joined.", TestServer.text(steve));
            // The console cannot open menus, so /grant is refused there.
            t.cmd(t.server.getConsole(), "grant Alex");
            assertEquals("Only players can do this.", console(t));
            assertFalse(may(t, alex, "grant Steve"));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void grantsMenuPagesAndRemovesAGrantWithAChatReason(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            ranks(t);
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            UUID a = alex.getUniqueId();
            // 27 older grants, an hour apart: the newest of them Admin, then one the newest through /setrank
            for (int i = 0; i < 27; i++) {
                // Grant i is added (i + 1) hours ago: i = 0 is Admin, one hour old, and i = 1 to
                // 26 are Default, 2 to 27 hours old. Reasons run "Old 0" to "Old 26".
                RankHistory old = new RankHistory(i == 0 ? "Admin" : "Default", new Date(System.currentTimeMillis() - (i + 1) * 3_600_000L), null, "Old " + i, a, null);
                // Written straight to the store, bypassing the commands, so these grants change no
                // live rank.
                if (t.mysql()) t.hestia.getRankHistoryMySQL().createHistory(old); else t.hestia.getRankHistoryMongoDB().createHistory(old);
            }
            // The 28th grant, Mod for a day, is the newest and sets the current rank.
            t.cmd(steve, "setrank Alex Mod 1d");
            t.server.await(() -> grants(t, a).size() == 28 && "Mod".equals(t.storedProfile(a).getRankString(false)), 10000);
            // Mod is current, so the older Admin grant does not give hestia.feed.
            assertFalse(may(t, alex, "feed"));
            // Page 1 holds 27 grants in slots 9 to 35, so 28 grants need two pages. The title
            // shows page and total.
            String page1 = ChatColor.GREEN + "Grants Alex" + ChatColor.GRAY + " [1/2]", page2 = ChatColor.GREEN + "Grants Alex" + ChatColor.GRAY + " [2/2]";

            t.cmd(steve, "grants Alex");
            assertEquals(page1, title(steve));
            // Slot 0 holds a torch and slot 8 pages forward (clicked below); slot 40 holds the
            // redstone block that closes the menu.
            assertEquals(Material.TORCH, item(steve, 0).getType());
            assertEquals("Alex", name(steve, 4));
            assertEquals(Material.REDSTONE_BLOCK, item(steve, 40).getType());
            String mod = name(steve, 9);
            assertTrue(mod.startsWith("Mod (#"), mod);
            // Durability 13 marks an active grant; after removal the same slot shows 14.
            assertEquals(13, item(steve, 9).getDurability());
            assertTrue(lore(steve, 9).contains("Added By: Steve") && lore(steve, 9).contains("Click to remove this grant."), lore(steve, 9));
            assertTrue(name(steve, 10).startsWith("Admin (#"));
            // Grants are listed newest first: slot 9 is Mod, slot 10 "Old 0", and slot 9 + k the
            // k-th newest, so slot 35 is "Old 25".
            assertTrue(lore(steve, 35).contains("Reason: Old 25"), lore(steve, 35));
            assertEquals(Material.STAINED_GLASS_PANE, item(steve, 36).getType());

            // Slot 8 moves to page 2.
            click(t, steve, 8, page2);
            // The items are awaited as well as the title, since the title can change before the
            // wool is drawn.
            t.server.await(() -> item(steve, 9) != null && item(steve, 9).getType() == Material.WOOL, 10000);
            assertTrue(lore(steve, 9).contains("Reason: Old 26"), lore(steve, 9));
            // Page 2 holds only the 28th grant, "Old 26".
            assertNull(item(steve, 10));
            click(t, steve, 0, page1);
            t.server.await(() -> item(steve, 35) != null && item(steve, 35).getType() == Material.WOOL, 10000);

            // click the active Mod grant, then type the reason: removed, rank back to Admin, list reopened
            TestServer.text(steve);
            t.server.click(steve, 9);
            t.awaitText(steve, "Type the reason for removing this grant in chat.");
            // The menu closes while the removal reason is awaited in chat.
            t.server.await(() -> !page1.equals(title(steve)), 10000);
            t.server.chat(steve, "Mistake");
            t.awaitText(steve, "Removed the grant of Mod from Alex.");
            // The list reopens on page 1, and the removed grant's slot now has durability 14.
            t.server.await(() -> page1.equals(title(steve)) && item(steve, 9) != null && item(steve, 9).getDurability() == 14, 10000);
            assertTrue(lore(steve, 9).contains("Removed By: Steve") && lore(steve, 9).contains("Removed Reason: Mistake"), lore(steve, 9));
            // Removal keeps the grant's added date, so it is still the newest entry.
            RankHistory removed = newest(t, a);
            assertEquals(steve.getUniqueId(), removed.getRemover());
            assertEquals("Mistake", removed.getRemovedReason());
            assertNotNull(removed.getRemoved());
            // The rank falls back to Admin, the next newest grant, and the profile no longer has
            // an expiry.
            t.server.await(() -> "Admin".equals(t.storedProfile(a).getRankString(false)) && t.storedProfile(a).getExpireRank() == null, 10000);
            assertTrue(may(t, alex, "feed"));

            // a removed grant is not clickable; the redstone block closes
            TestServer.text(steve);
            // A removed grant ignores clicks: after flushing, page 1 is still open and no prompt
            // appears.
            t.server.click(steve, 9);
            t.server.flush();
            assertEquals(page1, title(steve));
            t.server.click(steve, 40);
            t.server.await(() -> !page1.equals(title(steve)), 10000);
            // Closing through the redstone block sends no message.
            assertEquals("", TestServer.text(steve));

            t.cmd(steve, "grants");
            assertEquals("Usage: /grants [Player]", TestServer.text(steve));
            t.cmd(steve, "grants Nobody");
            // /grants reports an unknown player with different wording from /grant's "has never
            // joined".
            assertEquals("Player Nobody not found.", TestServer.text(steve));
            t.cmd(t.server.getConsole(), "grants Alex");
            assertEquals("Only players can do this.", console(t));
            assertFalse(may(t, alex, "grants Steve"));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void timedRankEndingWhileOnlineHandsBackThePermissionsOfTheRankBelow(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            ranks(t);
            CraftPlayer eve = t.join("Eve");
            UUID e = eve.getUniqueId();
            // Mod is permanent, so it remains active after the timed grant ends.
            t.cmd(t.server.getConsole(), "setrank Eve Mod");
            t.server.await(() -> grants(t, e).size() == 1, 10000);
            Thread.sleep(1100);
            // Admin is granted for three seconds.
            t.cmd(t.server.getConsole(), "setrank Eve Admin 3s");
            t.server.await(() -> grants(t, e).size() == 2, 10000);
            assertTrue(may(t, eve, "feed"));

            // the next rank read after the end rebuilds it from history
            Thread.sleep(3000);
            // Reading the rank after the expiry rebuilds it from history: the Admin grant has
            // ended, so the newest active one, Mod, is used.
            assertEquals("Mod", Profile.getProfile(e, t.hestia).getRank(false).getName());
            // The online player's permissions follow the rebuilt rank: feed is gone and the
            // still-granted ping remains.
            assertFalse(may(t, eve, "feed"));
            assertTrue(may(t, eve, "ping"));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void playerPermissionsAreStoredAndApplied(String storage) throws Exception {
        // No ranks are made here, so hestia.feed can only come from the personal permission.
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            UUID a = alex.getUniqueId();
            assertFalse(may(t, alex, "feed"));
            TestServer.text(steve);

            t.cmd(steve, "player addperm Alex hestia.feed");
            assertEquals("Added hestia.feed to Alex.", TestServer.text(steve));
            t.server.await(() -> t.storedProfile(a).getPermissions().contains("hestia.feed"), 10000);
            assertTrue(may(t, alex, "feed"));
            // Adding a permission the player already has is refused.
            t.cmd(steve, "player addperm Alex hestia.feed");
            assertEquals("Alex already has hestia.feed.", TestServer.text(steve));

            // applied again at join
            t.server.quit(alex);
            alex = t.join("Alex");
            assertTrue(may(t, alex, "feed"));

            // /confirm delpermp asks, its click runs /player delperm
            t.cmd(steve, "confirm delpermp Alex hestia.feed");
            // Clicks the chat message containing "Are you sure"; the flush lets the delete it
            // triggers run before the messages are read.
            assertTrue(steve.clickChat("Are you sure"));
            t.server.flush();
            // Both the question and the removal reply reach Steve.
            assertEquals("Are you sure you want to delete this permission?\nRemoved hestia.feed from Alex.", TestServer.text(steve));
            t.server.await(() -> !t.storedProfile(a).getPermissions().contains("hestia.feed"), 10000);
            assertFalse(may(t, alex, "feed"));

            // Deleting again finds nothing to remove.
            t.cmd(steve, "player delperm Alex hestia.feed");
            assertEquals("Alex does not have hestia.feed.", TestServer.text(steve));
            t.cmd(steve, "player addperm Nobody x");
            assertEquals("Player Nobody not found.", TestServer.text(steve));
            t.cmd(steve, "player addperm Alex");
            assertEquals("Usage: /player addperm [Player] [Permission]", TestServer.text(steve));
            t.cmd(steve, "player delperm Alex");
            assertEquals("Usage: /player delperm [Player] [Permission]", TestServer.text(steve));
            t.cmd(steve, "player");
            String help = TestServer.text(steve);
            assertTrue(help.contains("/player addperm <player> <permission>"), help);
            // An unknown subcommand shows the same help text as no subcommand.
            t.cmd(steve, "player foo");
            assertEquals(help, TestServer.text(steve));
            assertFalse(may(t, alex, "player addperm Alex hestia.feed"));
            // A non-op gets no reply at all from /confirm delpermp.
            t.cmd(alex, "confirm delpermp Steve x");
            assertEquals("", TestServer.text(alex));
            // No hestia permission is left on the stored profile.
            assertTrue(t.storedProfile(a).getPermissions().stream().noneMatch(s -> s.contains("hestia")));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void joinAppliesRankInheritedAndPersonalPermissionsAndExpiry(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            ranks(t);
            CraftPlayer bob = t.join("Bob");
            CraftPlayer carl = t.join("Carl");
            UUID b = bob.getUniqueId(), c = carl.getUniqueId();
            // Both players quit, so the grants below are made while they are offline.
            t.server.quit(bob);
            t.server.quit(carl);
            // Bob is given Admin permanently, and Carl Mod for two seconds.
            t.cmd(t.server.getConsole(), "setrank Bob Admin");
            t.cmd(t.server.getConsole(), "setrank Carl Mod 2s");
            t.server.await(() -> grants(t, b).size() == 1 && grants(t, c).size() == 1, 10000);
            Thread.sleep(1100);
            // Bob's newer two-second Mod grant overrides his Admin grant while it lasts.
            t.cmd(t.server.getConsole(), "setrank Bob Mod 2s");
            t.server.await(() -> grants(t, b).size() == 2, 10000);

            // rank and inherited permissions at join
            bob = t.join("Bob");
            assertTrue(may(t, bob, "ping"));
            assertFalse(may(t, bob, "feed"));
            t.server.quit(bob);

            // expired: the newest active grant, else the default rank
            Thread.sleep(2500);
            // Bob's Mod grant has ended, so his permanent Admin grant is the newest active one; he
            // gets feed and inherited ping.
            bob = t.join("Bob");
            assertTrue(may(t, bob, "ping"));
            assertTrue(may(t, bob, "feed"));
            assertEquals("Admin", Profile.getProfile(b, t.hestia).getRank(false).getName());
            // Carl has no active grant left, so he falls back to the default rank.
            carl = t.join("Carl");
            assertFalse(may(t, carl, "ping"));
            assertEquals("Default", Profile.getProfile(c, t.hestia).getRank(false).getName());
            // The stored profiles are also updated to the fallback ranks, with their expiry
            // cleared.
            t.server.await(() -> "Default".equals(t.storedProfile(c).getRankString(false)) && t.storedProfile(c).getExpireRank() == null
                    && "Admin".equals(t.storedProfile(b).getRankString(false)) && t.storedProfile(b).getExpireRank() == null, 10000);
            t.noErrors();
        }
    }
}
