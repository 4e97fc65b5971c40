/*
 * Drives a test server through joins, quits and commands for both storage backends, MySQL and
 * mongodb. It checks that profiles, ranks, tags, punishments and rank grants read back from the
 * stores hold what the plugin wrote. Each test opens a TestServer in try-with-resources, so it is
 * closed even when an assertion fails. Writes land asynchronously, so each test waits with
 * server.await before asserting, and ends with noErrors. The cached helper inspects the plugin's
 * in-memory profile list, while storedProfile reads the persisted copy.
 */
package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Supplier;

import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.hestia.data.system.rank.RankHistory;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Profiles: join and quit; the stores read back what the plugin itself wrote. */
class ProfileTest {

    /**
     * Scans the in-memory profile list for the player's UUID, skipping null entries rather than
     * dereferencing them.
     */
    private static boolean cached(TestServer t, CraftPlayer p) {
        return t.hestia.getProfiles().stream().anyMatch(pr -> pr != null && pr.getUuid().equals(p.getUniqueId()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void joinAndQuit(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            // Taken a second early, and the first-join check subtracts another second, so a stored
            // time up to two seconds before this line still passes.
            long before = System.currentTimeMillis() - 1000;
            CraftPlayer steve = t.op("Steve");
            // a first join creates the profile with the defaults and records the server
            t.server.await(() -> t.storedProfile(steve.getUniqueId()) != null
                    && "Hub".equals(t.storedProfile(steve.getUniqueId()).getServer()), 5000);
            // Read from the store rather than the cache, so every assertion below checks what was
            // persisted.
            Profile p = t.storedProfile(steve.getUniqueId());
            assertEquals("Steve", p.getName());
            assertEquals("Default", p.getRankString(false));
            assertEquals("127.0.0.1", p.getIpAddress());
            assertTrue(p.getFirstJoin().getTime() >= before - 1000 && p.getFirstJoin().getTime() <= System.currentTimeMillis());
            assertTrue(p.isPm() && p.isSounds() && p.isGlobalchat() && p.isAlerts());
            assertFalse(p.isStaffChat() || p.isAdminChat() || p.isNamemc());
            assertNull(p.getTagString());
            assertTrue(cached(t, steve));
            // Drains Steve's own join output so that the later empty read only reflects messages
            // sent while Alex came and went.
            TestServer.text(steve);

            // a player without hestia.connect: no notice, dropped from the cache at once on quit
            CraftPlayer alex = t.join("Alex", "10.0.0.7");
            t.server.await(() -> t.storedProfile(alex.getUniqueId()) != null, 5000);
            assertEquals("10.0.0.7", t.storedProfile(alex.getUniqueId()).getIpAddress());
            java.util.Date alexFirstJoin = t.storedProfile(alex.getUniqueId()).getFirstJoin();
            // Alex lacks hestia.connect, so the quit is flushed and the cache is checked at once
            // rather than after a wait.
            t.server.quit(alex);
            t.server.flush();
            assertFalse(cached(t, alex));
            // The pause gives any delayed leave notice time to arrive; the empty read that follows
            // proves none was sent.
            Thread.sleep(1500);
            assertEquals("", TestServer.text(steve));

            // staff: join notice, leave notice after a second (server cleared), switch notice
            CraftPlayer carl = t.join("Carl");
            // Carl is opped only after joining, so his join sends no notice, which the next read
            // confirms.
            t.server.op(carl, true);
            assertEquals("", TestServer.text(steve));
            t.server.quit(carl);
            // The leave notice comes after a delay, and the stored server is then cleared to an
            // empty string, so both are awaited.
            t.awaitText(steve, "Carl left Hub.");
            t.server.await(() -> !cached(t, carl) && "".equals(t.storedProfile(carl.getUniqueId()).getServer()), 5000);
            TestServer.text(steve);
            // Carl, opped earlier, rejoins and quits at once; Steve must get the join and then the
            // leave notice, in that order and nothing else.
            t.server.quit(t.join("Carl"));
            t.awaitText(steve, "Carl left Hub.");
            assertEquals("Carl joined Hub.\nCarl left Hub.", TestServer.text(steve));
            t.server.await(() -> "".equals(t.storedProfile(carl.getUniqueId()).getServer()), 5000);
            Profile stored = t.storedProfile(carl.getUniqueId());
            // Writing another server name into the store makes the next join read as a move from
            // Lobby instead of a fresh join.
            stored.setServer("Lobby");
            t.server.await(() -> "Lobby".equals(t.storedProfile(stored.getUuid()).getServer()), 5000);
            t.join("Carl");
            assertEquals("Carl moved from Lobby to Hub.", TestServer.text(steve));

            // a later join loads the stored profile rather than making a new one
            Thread.sleep(1000);
            // The second of sleep means a freshly made profile would carry a later first-join
            // date. An unchanged date on the rejoin from a new address shows the stored profile
            // was loaded.
            Profile loaded = Profile.getProfile(t.join("Alex", "10.0.0.8").getUniqueId(), t.hestia);
            assertEquals(alexFirstJoin, loaded.getFirstJoin());
            assertEquals(alexFirstJoin, t.storedProfile(alex.getUniqueId()).getFirstJoin());
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void storesReadBackWhatTheJobsWrote(String storage) throws Exception {
        // Steve is the operator issuing every command; Alex is the target of the ban and the rank
        // grant.
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            t.cmd(steve, "rank create Vip");
            t.cmd(steve, "tag create gold");
            t.cmd(steve, "ban Alex cheating");
            t.cmd(steve, "setrank Alex Vip promoted");
            // A supplier, so each call reads the store again; the wait below depends on seeing
            // later writes.
            Supplier<List<Punishment>> bans = () -> t.mysql() ? t.hestia.getPunishmentMySQL().getPunishmentHistory(alex.getUniqueId())
                    : t.hestia.getPunishmentMongoDB().getPunishmentHistory(alex.getUniqueId());
            Supplier<Tag> tag = () -> t.mysql() ? t.hestia.getTagMySQL().getTag("gold") : t.hestia.getTagMongoDB().getTag("gold");
            // Rank, tag, ban and grant are written separately, so the wait covers all four before
            // any field is checked.
            t.server.await(() -> t.storedRank("Vip") != null && tag.get() != null && !bans.get().isEmpty()
                    && "Vip".equals(t.storedProfile(alex.getUniqueId()).getRankString(false)), 5000);

            assertEquals("Vip", t.storedRank("Vip").getName());
            assertEquals("&7", tag.get().getPrefix());
            assertEquals(1, bans.get().size());
            assertEquals(Type.BAN, bans.get().get(0).getType());
            // Reasons are compared trimmed because the stored reason can carry trailing spaces, as
            // the punishment tests show with values like "griefing  ".
            assertEquals("cheating", bans.get().get(0).getReason().trim());
            assertEquals(steve.getUniqueId(), bans.get().get(0).getExecutor());
            // A ban given without a duration has no expiry date.
            assertNull(bans.get().get(0).getExpired());
            List<RankHistory> grants = t.mysql() ? t.hestia.getRankHistoryMySQL().getRankHistory(alex.getUniqueId())
                    : t.hestia.getRankHistoryMongoDB().getRankHistory(alex.getUniqueId());
            assertEquals(1, grants.size());
            assertEquals("Vip", grants.get(0).getRank());
            assertEquals("promoted", grants.get(0).getReason().trim());
            assertEquals(steve.getUniqueId(), grants.get(0).getExecutor());
            assertNull(grants.get(0).getRemoved());

            // each profile field is written to its own column/field (namemc is not the alerts flag)
            Profile p = Profile.getProfile(steve.getUniqueId(), t.hestia);
            // Alerts and namemc are changed one after the other, and alerts is checked again after
            // namemc lands. A namemc write that went into the alerts column would show up there.
            p.toggleAlerts();
            t.server.await(() -> !t.storedProfile(steve.getUniqueId()).isAlerts(), 5000);
            p.setNamemc(true);
            t.server.await(() -> t.storedProfile(steve.getUniqueId()).isNamemc(), 5000);
            assertFalse(t.storedProfile(steve.getUniqueId()).isAlerts());
            // updates made together all land, each on its own thread
            p.togglePm();
            // Three toggles are fired back to back without waiting in between.
            p.toggleSounds();
            p.toggleGlobalchat();
            // All three flags must reach the store within the one wait.
            t.server.await(() -> { Profile s = t.storedProfile(steve.getUniqueId()); return !s.isPm() && !s.isSounds() && !s.isGlobalchat(); }, 5000);
            t.noErrors();
        }
    }
}
