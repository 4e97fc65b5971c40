/*
 * Runs the punishment commands against a test server, most tests once per storage backend. Each
 * command is checked from three sides: what the target sees (kick screens, mute replies), what
 * other players and staff are told, and what the store holds afterwards. Histories are looked up
 * by the offline UUID derived from the name, so they can be read while the player is away. Bans,
 * blacklists and kicks end with the player offline, which offline waits for, and later joins check
 * refusal at login. Further tests flip config keys on the running plugin and cover Redis sync, a
 * MongoDB bulk delete and refusals.
 */
package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;
import me.quartz.libs.jedis.jedis.Jedis;

import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Punishments: issuing, lifting and enforcing them. */
class PunishmentTest {

    /** The stored punishments of a player, as the store reads them (expiry applied). */
    private static List<Punishment> history(TestServer t, String name) {
        // Name-derived offline UUID, so a history lookup needs only the name, even after the
        // player was kicked.
        UUID uuid = CraftServer.offlineUuid(name);
        return t.mysql() ? t.hestia.getPunishmentMySQL().getPunishmentHistory(uuid) : t.hestia.getPunishmentMongoDB().getPunishmentHistory(uuid);
    }

    /**
     * First stored entry of that type, or null if the player has none.
     */
    private static Punishment only(TestServer t, String name, Type type) {
        return history(t, name).stream().filter(p -> p.getType() == type).findFirst().orElse(null);
    }

    private static void offline(TestServer t, CraftPlayer player) {
        // Kicks happen asynchronously, so this waits for the player to drop before the kick screen
        // is read.
        t.server.await(() -> !player.isOnline(), 10000);
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void banTempbanAndUnban(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann", "10.7.0.3"), bob = t.join("H7Bob", "10.7.0.2");
            TestServer.text(staff);
            // -s makes the ban silent: only staff get the [Silent] line and Ann sees nothing. The
            // stored reason keeps two trailing spaces, as asserted below.
            t.cmd(staff, "ban H7Bob griefing -s");
            offline(t, bob);
            assertEquals("§cYou are banned from this server.\n§7Reason: §fgriefing  \n§7Expires: §fNever\n", bob.getKickMessage());
            t.awaitText(staff, "[Silent] H7Bob was banned by H7Staff. (griefing  )");
            assertFalse(TestServer.text(ann).contains("banned"));
            Punishment ban = only(t, "H7Bob", Type.BAN);
            assertEquals("griefing  ", ban.getReason());
            assertEquals(staff.getUniqueId(), ban.getExecutor());
            assertNull(ban.getExpired());

            // A ban refuses the login itself, and staff are told of the attempt along with the
            // expiry.
            CraftPlayer again = t.join("H7Bob", "10.7.0.2");
            assertFalse(again.isOnline());
            assertTrue(again.getKickMessage().contains("You are banned from this server."));
            assertTrue(TestServer.text(staff).contains("H7Bob tried to join while banned. Expires: Never"));

            // Without -s the unban is broadcast, so Ann sees it; its reason is stored with one
            // trailing space.
            t.cmd(staff, "unban H7Bob appeal");
            t.awaitText(ann, "H7Bob was unbanned by H7Staff. (appeal )");
            t.server.await(() -> {
                Punishment p = only(t, "H7Bob", Type.BAN);
                return p.getUnbanned() != null && "appeal ".equals(p.getUnbanned_reason()) && staff.getUniqueId().equals(p.getUnbanner());
            }, 10000);
            bob = t.join("H7Bob", "10.7.0.2");
            assertTrue(bob.isOnline());

            // A timed ban by the console: refused with the temporary screen until it ends.
            t.cmd(t.server.getConsole(), "ban H7Bob 4s");
            offline(t, bob);
            assertTrue(bob.getKickMessage().startsWith("§cYou are temporarily banned from this server.\n§7Reason: §fNo reason given"));
            t.awaitText(ann, "H7Bob was temporarily banned by Console. (No reason given)");
            assertFalse(t.join("H7Bob", "10.7.0.2").isOnline());
            // The console leaves no executor, and this entry has an expiry while still unlifted.
            assertTrue(history(t, "H7Bob").stream().anyMatch(p -> p.getExpired() != null && p.getUnbanned() == null && p.getExecutor() == null));
            // Sleeps until 100 ms past the stored expiry, or not at all if it already passed; an
            // expiry 3,900 ms ahead gives a 4,000 ms sleep.
            Thread.sleep(Math.max(0, history(t, "H7Bob").stream().filter(p -> p.getExpired() != null).findFirst().get().getExpired().getTime() - System.currentTimeMillis() + 100));
            // Once expired, the timed ban no longer refuses the login.
            assertTrue(t.join("H7Bob", "10.7.0.2").isOnline());
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void muteBlocksChatUntilUnmuted(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann"), bob = t.join("H7Bob");
            // A one-hour console mute, broadcast to Bob as temporary.
            t.cmd(t.server.getConsole(), "mute H7Ann 1h spam");
            t.awaitText(bob, "H7Ann was temporarily muted by Console. (spam )");
            t.server.await(() -> only(t, "H7Ann", Type.MUTE) != null, 10000);
            TestServer.text(ann);
            TestServer.text(staff);
            // A muted line is answered with the mute screen and a staff notice, and never reaches
            // Bob.
            t.server.chat(ann, "hello there");
            String screen = TestServer.text(ann);
            // A fresh one-hour mute already reads 59 minutes, since slightly less than an hour
            // remains.
            assertTrue(screen.startsWith("You are temporarily muted.\nReason: spam \nExpires in: 59 minutes"), screen);
            assertTrue(TestServer.text(staff).contains("H7Ann tried to speak while temporarily muted. Expires in: 59 minutes"));
            assertFalse(TestServer.text(bob).contains("hello there"));

            // A new mute closes the active one as "Overrided".
            t.cmd(staff, "mute H7Ann flood");
            // Waits for both the closed old mute and the new one with no expiry, which land
            // separately.
            t.server.await(() -> history(t, "H7Ann").stream().anyMatch(p -> "Overrided".equals(p.getUnbanned_reason()))
                    && history(t, "H7Ann").stream().anyMatch(p -> p.getUnbanned() == null && p.getExpired() == null), 10000);
            TestServer.text(ann);
            t.server.chat(ann, "hello again");
            // No duration now, so the screen drops "temporarily" and shows Expires: Never.
            assertTrue(TestServer.text(ann).startsWith("You are muted.\nReason: flood \nExpires: Never"));

            // A silent unmute with a reason gets two trailing spaces, as the silent ban did.
            t.cmd(staff, "unmute H7Ann sorry -s");
            t.awaitText(staff, "[Silent] H7Ann was unmuted by H7Staff. (sorry  )");
            // Every mute, the overridden one included, now has a removal date.
            t.server.await(() -> history(t, "H7Ann").stream().allMatch(p -> p.getUnbanned() != null), 10000);
            assertFalse(TestServer.text(bob).contains("unmuted"));
            t.server.chat(ann, "free at last");
            assertTrue(TestServer.text(bob).contains("free at last"));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void warnsReachTheThreshold(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann");
            // Three warns, each awaited in the store before the next, so the count reaches exactly
            // 1, 2, 3; only the second is silent.
            for (int i = 1; i <= 3; i++) {
                // Copied because the lambda needs an effectively final value.
                int n = i;
                t.cmd(staff, "warn H7Ann strike" + i + (i == 2 ? " -s" : ""));
                t.server.await(() -> history(t, "H7Ann").stream().filter(p -> p.getType() == Type.WARN).count() == n, 10000);
            }
            t.awaitText(staff, "[Silent] H7Ann was warned by H7Staff. (strike2  )");
            t.awaitText(ann, "H7Ann was warned by H7Staff. (strike3 )");
            // The silent warn never reached Ann.
            assertFalse(ann.getMessages().stream().anyMatch(m -> m.contains("strike2")));
            // The third active warn runs punishment.warn-punish-cmd: mute {player} 1d Too many warnings
            t.awaitText(ann, "H7Ann was temporarily muted by Console. (Too many warnings )");
            t.server.await(() -> only(t, "H7Ann", Type.MUTE) != null, 10000);
            assertEquals("Too many warnings ", only(t, "H7Ann", Type.MUTE).getReason());
            // A fourth warn is past the threshold: no second mute.
            t.cmd(staff, "warn H7Ann strike4");
            t.server.await(() -> history(t, "H7Ann").stream().filter(p -> p.getType() == Type.WARN).count() == 4, 10000);
            // Extra pause so that a late second mute would have time to be stored before the
            // count.
            Thread.sleep(500);
            assertEquals(1, history(t, "H7Ann").stream().filter(p -> p.getType() == Type.MUTE).count());
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void kickIsSilentWithAutoSilent(String storage) throws Exception {
        // auto-silent is on, so the kick carries no -s yet only staff see it.
        try (TestServer t = new TestServer(storage, "punishment.auto-silent", true)) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann"), bob = t.join("H7Bob");
            t.cmd(staff, "kick H7Ann go away");
            offline(t, ann);
            assertEquals("§cYou have been kicked.\n§7Reason: §fgo away \n", ann.getKickMessage());
            t.awaitText(staff, "[Silent] H7Ann was kicked by H7Staff. (go away )");
            t.server.await(() -> only(t, "H7Ann", Type.KICK) != null, 10000);
            assertEquals(staff.getUniqueId(), only(t, "H7Ann", Type.KICK).getExecutor());
            assertFalse(TestServer.text(bob).contains("kicked"));
            // A kick stores a record but does not bar the player, who can rejoin at once.
            assertTrue(t.join("H7Ann").isOnline());
            t.noErrors();
        }
    }

    /** punishment.auto-silent also covers a bare command with no reason after the name. */
    @Test
    void autoSilentWithoutReason() throws Exception {
        try (TestServer t = new TestServer("MySQL", "punishment.auto-silent", true)) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann"), bob = t.join("H7Bob");
            t.cmd(staff, "mute H7Ann");
            t.awaitText(staff, "[Silent] H7Ann was muted by H7Staff. (No reason given)");
            t.server.await(() -> only(t, "H7Ann", Type.MUTE) != null, 10000);
            t.cmd(staff, "unmute H7Ann");
            t.awaitText(staff, "[Silent] H7Ann was unmuted by H7Staff. (No reason given)");
            t.cmd(staff, "ban H7Bob");
            offline(t, bob);
            t.awaitText(staff, "[Silent] H7Bob was banned by H7Staff. (No reason given)");
            // The pause lets any late broadcast arrive; Ann must then hold no mute, unmute or ban
            // text at all.
            Thread.sleep(300);
            assertFalse(TestServer.text(ann).matches("(?s).*(muted|banned).*"));
            t.noErrors();
        }
    }

    /** MongoDB: the whole collection loads with a console entry in it, and deleting a type removes every entry of it. */
    @Test
    void mongoLoadsAllAndDeletesByType() throws Exception {
        try (TestServer t = new TestServer("mongodb", "punishment.warn-punish", 0)) {
            CraftPlayer staff = t.op("H7Staff");
            t.join("H7Ann");
            // A console mute with no duration, stored with no executor; the bulk load must still
            // read it.
            t.cmd(t.server.getConsole(), "mute H7Ann spam");
            t.cmd(staff, "warn H7Ann rude");
            t.cmd(staff, "warn H7Ann rude again");
            // The commands return before storing, so all three entries are awaited.
            t.server.await(() -> history(t, "H7Ann").size() == 3, 10000);
            List<Punishment> all = t.hestia.getPunishmentMongoDB().getPunishments();
            assertEquals(3, all.size());
            assertNull(all.stream().filter(p -> p.getType() == Type.MUTE).findFirst().get().getExecutor());
            // Removes both warns and leaves the mute as the only entry.
            t.hestia.getPunishmentMongoDB().deletePunishments(Type.WARN);
            assertEquals(List.of(Type.MUTE), history(t, "H7Ann").stream().map(Punishment::getType).toList());
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void blacklistSweepsTheIpAndRefusesAlts(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann", "10.7.0.3"),
                    bob = t.join("H7Bob", "10.7.0.2"), cal = t.join("H7Cal", "10.7.0.2");
            // Blacklisting Bob also removes Cal, who shares his address, with the same screen; Ann
            // stays.
            t.cmd(staff, "blacklist H7Bob cheating");
            offline(t, bob);
            offline(t, cal);
            String screen = "§4You are blacklisted from this server.\n§7Reason: §fcheating \n";
            assertEquals(screen, bob.getKickMessage());
            assertEquals(screen, cal.getKickMessage());
            assertTrue(ann.isOnline());
            t.awaitText(ann, "H7Bob was blacklisted by H7Staff. (cheating )");
            assertNull(only(t, "H7Bob", Type.BLACKLIST).getExpired());
            TestServer.text(staff);

            // punishment.ip-blacklist: a brand-new account from that IP is refused too.
            CraftPlayer dan = t.join("H7Dan", "10.7.0.2");
            // Dan has never joined before, yet the address alone refuses him.
            assertFalse(dan.isOnline());
            assertEquals(screen, dan.getKickMessage());
            assertTrue(TestServer.text(staff).contains("H7Dan tried to join while blacklisted. Expires: Never"));
            assertFalse(t.join("H7Bob", "10.7.0.2").isOnline());

            // Without it the alt gets in and staff see the alt scan.
            t.hestia.getConfig().set("punishment.ip-blacklist", false);
            assertTrue(t.join("H7Cal", "10.7.0.2").isOnline());
            String scan = TestServer.text(staff);
            assertTrue(scan.contains("Alts of H7Cal:") && scan.contains("H7Bob"), scan);
            // Restored so the later checks run with the IP rule on again.
            t.hestia.getConfig().set("punishment.ip-blacklist", true);

            // punishment.jail: no login is refused.
            t.hestia.getConfig().set("punishment.jail", true);
            // With jail on even the blacklisted Bob gets in; the flag is reset right after.
            assertTrue(t.join("H7Bob", "10.7.0.2").isOnline());
            t.hestia.getConfig().set("punishment.jail", false);

            t.cmd(staff, "unblacklist H7Bob second chance");
            t.awaitText(ann, "H7Bob was unblacklisted by H7Staff. (second chance )");
            t.server.await(() -> "second chance ".equals(only(t, "H7Bob", Type.BLACKLIST).getUnbanned_reason()), 10000);
            // With the blacklist lifted, the new account on that address now gets in.
            assertTrue(t.join("H7Dan", "10.7.0.2").isOnline());
            t.noErrors();
        }
    }

    @Test
    void notesNoticeAtLogin() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann");
            t.cmd(staff, "notes add H7Ann watch chat");
            t.server.quit(ann);
            // Waits until the stored profile holds the note, so the login notice has one to count.
            t.server.await(() -> t.hestia.getProfileMySQL().createPlayer("H7Ann").getNotes().size() == 1, 10000);
            TestServer.text(staff);
            t.join("H7Ann");
            t.awaitText(staff, "(H7Ann joined with 1 note)");
            // The notice is clickable, and clicking it lists the note text to staff.
            assertTrue(staff.clickChat("joined with 1 note"));
            assertTrue(TestServer.text(staff).contains("watch chat"));
        }
    }

    /** sync-storage Redis: another server's kick arrives over Redis, and a ban here kicks through Redis too. */
    @Test
    void redisKick() throws Exception {
        // Redis sync with its own server name; a Jedis client on the local default port publishes
        // as another server would.
        try (TestServer t = new TestServer("MySQL", "sync-storage", "Redis", "server.server-name", "H7Redis");
             Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            CraftPlayer far = t.join("H7RedisFar"), near = t.join("H7RedisNear");
            // The subscriptions start on their own threads, so publish until one has arrived.
            t.server.await(() -> {
                // Republished every 100 ms inside the wait until Far is kicked; the text after the
                // last slash becomes the kick screen with & colour codes translated.
                jedis.publish("kick", "H7RedisFar/-/&cBanned on another server");
                try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return !far.isOnline();
            }, 10000);
            assertEquals("§cBanned on another server", far.getKickMessage());

            // A ban issued here still kicks Near locally with the usual ban screen.
            t.cmd(t.server.getConsole(), "ban H7RedisNear hacking");
            offline(t, near);
            assertTrue(near.getKickMessage().startsWith("§cYou are banned from this server.\n§7Reason: §fhacking"));
            t.noErrors();
        }
    }

    @Test
    void errorPaths() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer staff = t.op("H7Staff"), ann = t.join("H7Ann"), bob = t.join("H7Bob");
            TestServer.text(staff);
            // Each command is tried without permission, with no arguments, and with an unknown
            // name; kick looks for an online player, the others for one that ever joined.
            for (String cmd : new String[]{"ban", "mute", "warn", "kick", "blacklist", "unban", "unmute", "unblacklist"}) {
                t.cmd(ann, cmd + " H7Bob");
                assertEquals("You do not have permission to do this.", TestServer.text(ann), cmd);
                t.cmd(staff, cmd);
                assertTrue(TestServer.text(staff).startsWith("Usage: /" + cmd + " [Player]"), cmd);
                t.cmd(staff, cmd + " H7Nobody");
                assertEquals(cmd.equals("kick") ? "Player H7Nobody not found." : "H7Nobody has never joined.", TestServer.text(staff), cmd);
            }
            // Lifting what Bob does not have gives one "not" line for each command, in order.
            t.cmd(staff, "unban H7Bob");
            t.cmd(staff, "unmute H7Bob");
            t.cmd(staff, "unblacklist H7Bob");
            assertEquals("H7Bob is not banned.\nH7Bob is not muted.\nH7Bob is not blacklisted.", TestServer.text(staff));

            // A tempban- or tempmute-only sender may not ban or mute for good; a sender whose rank is not higher may not punish.
            ann.addAttachment(t.hestia).setPermission("hestia.tempban", true);
            ann.addAttachment(t.hestia).setPermission("hestia.kick", true);
            // tempban alone does not allow a ban with no duration.
            t.cmd(ann, "ban H7Bob cheating");
            assertEquals("You do not have permission to do this.", TestServer.text(ann));
            ann.addAttachment(t.hestia).setPermission("hestia.tempmute", true);
            t.cmd(ann, "mute H7Bob spam");
            assertEquals("You do not have permission to do this.", TestServer.text(ann));
            // With a duration the ban passes the tempban permission and is then stopped by the
            // rank check.
            t.cmd(ann, "ban H7Bob 1d cheating");
            t.awaitText(ann, "You cannot punish a player with a higher rank.");
            t.cmd(ann, "kick H7Bob");
            // Waits until Ann holds two messages before confirming that nothing reached Bob.
            t.server.await(() -> ann.getMessages().size() == 2, 10000);
            assertTrue(bob.isOnline());
            // None of the refused attempts stored a punishment for Bob.
            assertTrue(history(t, "H7Bob").isEmpty());
            t.noErrors();
        }
    }
}
