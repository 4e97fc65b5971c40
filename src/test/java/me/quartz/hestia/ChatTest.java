/*
 * Covers public chat formatting, filtering, frozen players, chat mute, slowdown and clearing,
 * staff and admin chat over Redis, and private messages with their ignore, toggle and sound
 * settings. Each test starts a TestServer with a storage backend and config overrides, joins
 * operator and plain players, and issues commands and chat lines. It then compares the text each
 * player received. Results that show up late, such as stored profiles, Redis traffic or sounds,
 * are polled with await or awaitText. Checks that nothing arrived use a short sleep first. Every
 * test ends with noErrors.
 */
package me.quartz.hestia;

import static me.quartz.hestia.TestServer.text;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.libs.jedis.jedis.Jedis;
import me.quartz.libs.jedis.jedis.JedisPubSub;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Chat pipeline and controls, private messages and personal toggles. */
class ChatTest {

    static final String NO_PERMS = "You do not have permission to do this.";
    static final String ONLY_PLAYERS = "Only players can do this.";

    /**
     * Each permission gets its own attachment owned by the Hestia plugin, set to true.
     */
    static void grant(CraftPlayer player, TestServer t, String... permissions) {
        for (String permission : permissions) player.addAttachment(t.hestia).setPermission(permission, true);
    }

    @Test
    void publicChatFilterAndFrozenChat() throws Exception {
        // Config arguments come in key and value pairs, here turning the word filter on with a
        // single word, badword.
        try (TestServer t = new TestServer("MySQL", "filter.enabled", true, "filter.words", Arrays.asList("badword"))) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex"), bob = t.join("Bob");
            t.console("rank color Default RED");
            t.console("tag create Star");
            t.server.await(() -> t.hestia.getTagMySQL().getTag("Star") != null, 10000);
            t.console("tag prefix Star &6*");
            // The prefix is given as &6* and checked in storage as §6*, so the command translates
            // & codes before storing.
            t.server.await(() -> "§6*".equals(t.hestia.getTagMySQL().getTag("Star").getPrefix()), 10000);
            t.console("settag Alex Star");
            text(steve);
            text(alex);
            text(bob);

            // prefix, rank-coloured name, suffix, tag, message (config chat.chat-format)
            t.server.chat(alex, "hello all");
            for (CraftPlayer p : new CraftPlayer[]{steve, alex, bob}) {
                // Worked through: §7 is Default's prefix, §cAlex is the name in the RED rank
                // colour, and §7 is the suffix. §6* is the tag and §7: §f introduces the message.
                // All three players get exactly this one line.
                assertEquals(Arrays.asList("§7§cAlex§7§6*§7: §fhello all"), p.getMessages());
                p.clearMessages();
            }

            // a filtered word: the sender sees the line, hestia.notify staff the filter line with the punish click
            t.server.chat(alex, "a BadWord here");
            // The filter matches regardless of case, since BadWord is caught by the entry badword.
            assertEquals("Alex*: a BadWord here", text(alex));
            assertEquals("", text(bob));
            List<BaseComponent> components = steve.getComponents();
            assertEquals("[Filtered] Alex: a BadWord here", text(steve));
            ClickEvent click = components.get(components.size() - 1).getClickEvent();
            // The last component carries the click, and its command mutes the sender for one hour
            // with the reason Filter.
            assertEquals("/mute Alex 1h Filter", click.getValue());

            // a frozen player's line: to the player and hestia.notify staff only
            t.cmd(steve, "freeze Alex");
            text(steve);
            text(alex);
            t.server.chat(alex, "let me go");
            assertEquals("Alex*: let me go", text(alex));
            assertEquals("[Frozen] Alex: let me go", text(steve));
            assertEquals("", text(bob));
            // The second freeze toggles it off again before the next block.
            t.cmd(steve, "freeze Alex");
            text(steve);

            // chat.chat off: nothing is broadcast
            t.hestia.getConfig().set("chat.chat", false);
            t.server.chat(alex, "silent");
            assertEquals("", text(alex) + text(steve) + text(bob));
            t.noErrors();
        }
    }

    @Test
    void muteSlowAndClearChat() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            text(alex);
            // Alex lacks the permission for all three chat controls, and each one refuses him with
            // the same line.
            for (String cmd : new String[]{"mutechat", "slowchat 3", "clearchat"}) {
                t.cmd(alex, cmd);
                assertEquals(NO_PERMS, text(alex));
            }

            t.cmd(steve, "mutechat");
            assertEquals("Chat has been muted by Steve.", text(alex));
            text(steve);
            t.server.chat(alex, "can I talk");
            assertEquals("Chat is muted.", text(alex));
            assertEquals("", text(steve));
            // Steve, an operator, bypasses the mute and his line reaches Alex; the console then
            // unmutes, and its name in the announcement is Console.
            t.server.chat(steve, "bypass");
            assertEquals("Steve: bypass", text(alex));
            assertEquals("Chat has been unmuted by Console.", t.console("mutechat"));
            text(alex);
            text(steve);

            // The argument must be a duration: it cannot be missing, plain text is rejected, and
            // 2.5 is rejected too, while 30s is accepted.
            t.cmd(steve, "slowchat");
            assertEquals("Usage: /slowchat [Time]", text(steve));
            t.cmd(steve, "slowchat abc");
            assertEquals("That is not a valid number.", text(steve));
            t.cmd(steve, "slowchat 2.5");
            assertEquals("That is not a valid number.", text(steve));
            t.cmd(steve, "slowchat 30s");
            assertEquals("Chat has been slowed by Steve.", text(alex));
            text(steve);
            t.server.chat(alex, "one");
            t.server.chat(alex, "two");
            String slowed = text(alex);
            // Only the first line passes; the second gets the wait notice, and the prefix check
            // leaves its wording open beyond a remaining time that begins with 3 under a 30-second
            // delay.
            assertTrue(slowed.startsWith("Alex: one\nYou can chat again in 3"), slowed);
            t.server.chat(steve, "a");
            t.server.chat(steve, "b");
            // Steve bypasses the slowdown, so both his lines pass; his screen shows Alex's single
            // accepted line before them.
            assertEquals("Alex: one\nSteve: a\nSteve: b", text(steve));
            // A delay of 0 is issued before clearchat so that the next block runs without the
            // slowdown.
            t.cmd(steve, "slowchat 0");
            text(steve);
            text(alex);

            t.cmd(steve, "clearchat");
            List<String> lines = alex.getMessages();
            // Alex receives 101 single-space lines plus the announcement, 102 in all; trim strips
            // the blank lines from the joined text.
            assertEquals(102, lines.size());
            assertEquals(101, lines.stream().filter(" "::equals).count());
            assertEquals("Chat has been cleared by Steve.", text(alex).trim());
            // The exact match shows Steve gets only the announcement, without the blank lines.
            assertEquals("Chat has been cleared by Steve.", text(steve));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void staffAndAdminChatOverRedis(String storage) throws Exception {
        // The random suffix sets this run apart from others on the same Redis; the reader keeps
        // only messages containing it.
        String server = "Test-" + storage + "-" + UUID.randomUUID().toString().substring(0, 6);
        try (TestServer t = new TestServer(storage, "sync-storage", "Redis", "server.server-name", server);
             Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex");
            text(steve);
            text(alex);
            // the other server: reads both channels
            List<String> published = new CopyOnWriteArrayList<>();
            // The count of 2 is one per channel, and publishing waits for both, because Redis
            // pub/sub does not deliver to subscribers that join later.
            CountDownLatch subscribed = new CountDownLatch(2);
            JedisPubSub other = new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    if (message.contains(server)) published.add(channel + " " + message);
                }

                @Override
                public void onSubscribe(String channel, int count) {
                    subscribed.countDown();
                }
            };
            // subscribe blocks until other.unsubscribe is called, so the reader runs on its own
            // thread and is joined at the end.
            Thread reader = new Thread(() -> {
                try (Jedis sub = new Jedis("127.0.0.1", 6379)) {
                    sub.subscribe(other, "staffchat", "adminchat");
                }
            });
            reader.start();
            assertTrue(subscribed.await(10, TimeUnit.SECONDS));

            t.cmd(alex, "staffchat");
            t.cmd(alex, "adminchat");
            assertEquals(NO_PERMS + "\n" + NO_PERMS, text(alex));
            assertEquals(ONLY_PLAYERS, t.console("staffchat"));
            assertEquals(ONLY_PLAYERS, t.console("adminchat"));

            // (other runs on this Redis may show their lines here too, so the player checks use contains)
            // the ! and # prefixes: published on "staffchat", shown here by this server's own subscription
            t.server.chat(steve, "!#hello staff");
            t.awaitText(steve, "[Staff] [" + server + "] Steve: hello staff");
            t.server.chat(steve, "@hello admins");
            t.awaitText(steve, "[Admin] [" + server + "] Steve: hello admins");
            // Exactly two published lines must carry this server's name: one on staffchat, one on
            // adminchat.
            t.server.await(() -> published.size() == 2, 5000);
            // The published text keeps its & codes untranslated, while the name already carries
            // §7. For !#hello staff, both marker characters are dropped, leaving hello staff.
            assertEquals("staffchat &b[Staff] &7[" + server + "] §7Steve&7: &fhello staff", published.get(0));
            assertEquals("adminchat &c[Admin] &7[" + server + "] §7Steve&7: &fhello admins", published.get(1));
            t.server.chat(alex, "!not staff");
            // Alex lacks staff permission, so the ! stays in his line, which goes out as public
            // chat.
            assertTrue(text(alex).contains("Alex: !not staff"));

            // the toggles (turning one on turns the other off), stored
            UUID uuid = steve.getUniqueId();
            t.cmd(steve, "adminchat");
            assertTrue(text(steve).contains("Admin chat enabled for Steve."));
            t.server.await(() -> t.storedProfile(uuid).isAdminChat(), 5000);
            t.cmd(steve, "staffchat");
            assertTrue(text(steve).contains("Staff chat enabled for Steve."));
            // The in-memory profile shows admin chat switched off by enabling staff chat; the next
            // await checks that storage agrees.
            Profile profile = Profile.getProfile(uuid, t.hestia);
            assertTrue(profile.isStaffChat());
            assertFalse(profile.isAdminChat());
            t.server.await(() -> t.storedProfile(uuid).isStaffChat() && !t.storedProfile(uuid).isAdminChat(), 5000);
            t.server.chat(steve, "toggled line");
            t.awaitText(steve, "[Staff] [" + server + "] Steve: toggled line");
            text(steve);
            t.cmd(steve, "staffchat");
            assertTrue(text(steve).contains("Staff chat disabled for Steve."));
            t.server.await(() -> !t.storedProfile(uuid).isStaffChat(), 5000);

            // a line from the other server reaches hestia.staffchat holders with alerts on
            jedis.publish("staffchat", "&b[Staff] &7[Other] Bob&7: &ffrom " + server);
            t.awaitText(steve, "[Staff] [Other] Bob: from " + server);
            text(steve);
            // staffalerts toggles Steve's alerts off for this block and back on at its end.
            t.cmd(steve, "staffalerts");
            jedis.publish("adminchat", "&c[Admin] &7[Other] Bob&7: &fnot shown " + server);
            jedis.publish("staffchat", "&b[Staff] &7[Other] Bob&7: &fend " + server);
            // The reader receiving the end marker shows both lines were published. The sleep then
            // gives this server's subscriber time to have shown them, so the absence check means
            // something.
            t.server.await(() -> published.stream().anyMatch(m -> m.contains("end " + server)), 5000);
            Thread.sleep(300);
            assertFalse(text(steve).contains(server));
            assertFalse(text(alex).contains(server));
            t.cmd(steve, "staffalerts");

            // BungeeCord: only local holders with alerts on, nothing published
            t.hestia.getConfig().set("sync-storage", "BungeeCord");
            t.server.chat(steve, "#local line");
            assertTrue(text(steve).contains("[Staff] [" + server + "] Steve: local line"));
            assertFalse(text(alex).contains("local line"));
            Thread.sleep(300);
            // The sleep gives a publish time to reach the reader before the test asserts none
            // came.
            assertFalse(published.stream().anyMatch(m -> m.contains("local line")));
            // Ending the subscription lets the reader's subscribe call return; the join waits at
            // most 5 seconds.
            other.unsubscribe();
            reader.join(5000);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void privateMessagesIgnoresAndToggles(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve"), alex = t.join("Alex"), bob = t.join("Bob");
            // Alex and Bob get the six personal permissions; Carl joins afterwards without them,
            // and Steve relies on operator status.
            for (CraftPlayer p : new CraftPlayer[]{alex, bob}) {
                grant(p, t, "hestia.message", "hestia.reply", "hestia.ignore", "hestia.togglepm", "hestia.sounds", "hestia.toggleglobalchat");
            }
            CraftPlayer carl = t.join("Carl");
            text(steve);
            text(alex);
            text(bob);
            for (String cmd : new String[]{"message", "reply", "ignore", "togglepm", "sounds", "toggleglobalchat"}) {
                // The console is turned away as a non-player before any argument is read.
                assertEquals(ONLY_PLAYERS, t.console(cmd + " Alex hi"));
            }
            for (String cmd : new String[]{"message Alex hi", "reply hi", "ignore Alex", "togglepm", "sounds", "toggleglobalchat"}) {
                t.cmd(carl, cmd);
                assertEquals(NO_PERMS, text(carl));
            }
            t.cmd(alex, "message Bob");
            assertEquals("Usage: /message [Player] [Message]", text(alex));
            t.cmd(alex, "message Nobody hi");
            assertEquals("Player Nobody not found.", text(alex));
            t.cmd(alex, "reply");
            assertEquals("Usage: /reply [Message]", text(alex));
            t.cmd(alex, "reply hi");
            assertEquals("You have nobody to reply to.", text(alex));

            // message and reply, with the sound
            t.cmd(alex, "message Bob hello bob");
            t.awaitText(bob, "hello bob");
            t.awaitText(alex, "hello bob");
            // The expected lines end with a space after the last word.
            assertEquals("(From Alex) hello bob ", text(bob));
            assertEquals("(To Bob) hello bob ", text(alex));
            // The sound arrives late, so it is polled rather than asserted.
            t.server.await(() -> bob.getSounds().contains("SUCCESSFUL_HIT"), 5000);
            t.cmd(bob, "reply hi alex");
            t.awaitText(alex, "hi alex");
            t.awaitText(bob, "hi alex");
            assertEquals("(From Bob) hi alex ", text(alex));
            assertEquals("(To Alex) hi alex ", text(bob));
            t.server.await(() -> alex.getSounds().contains("SUCCESSFUL_HIT"), 5000);

            // ignore: both directions, the list with its remove click, stored
            t.cmd(bob, "ignore Nobody");
            assertEquals("Player Nobody not found.", text(bob));
            t.cmd(bob, "ignore");
            assertEquals("Usage: /ignore [Player]", text(bob));
            t.cmd(bob, "ignore Alex");
            assertEquals("You are now ignoring Alex.", text(bob));
            t.server.await(() -> t.storedProfile(bob.getUniqueId()).getIgnoreList().contains("Alex"), 5000);
            t.cmd(alex, "message Bob hi");
            t.cmd(alex, "reply hi");
            // Ignoring blocks both message and reply from Alex; Bob's own attempt to message Alex
            // is refused too.
            assertEquals("That player is ignoring you.\nThat player is ignoring you.", text(alex));
            t.cmd(bob, "message Alex hi");
            assertEquals("You are ignoring that player.", text(bob));
            t.cmd(bob, "ignore list");
            // Clicking the ✘ marker removes the entry, and the removal is then checked in storage.
            assertTrue(bob.clickChat("✘"));
            assertEquals("You are ignoring 1 players:\n(✘) Alex\nYou are no longer ignoring Alex.", text(bob));
            t.server.await(() -> t.storedProfile(bob.getUniqueId()).getIgnoreList().isEmpty(), 5000);
            // an offline player's remove marker
            t.cmd(bob, "ignore Carl");
            t.server.quit(carl);
            text(bob);
            t.cmd(bob, "ignore list");
            assertTrue(bob.clickChat("✘"));
            assertEquals("You are ignoring 1 players:\n(✘) Carl\nYou are no longer ignoring Carl.", text(bob));
            t.server.await(() -> t.storedProfile(bob.getUniqueId()).getIgnoreList().isEmpty(), 5000);

            // togglepm, stored
            t.cmd(bob, "togglepm");
            assertEquals("Private messages disabled for Bob.", text(bob));
            t.server.await(() -> !t.storedProfile(bob.getUniqueId()).isPm(), 5000);
            t.cmd(alex, "message Bob hi");
            assertEquals("That player has private messages turned off.", text(alex));
            t.cmd(bob, "message Alex hi");
            // With private messages off, Bob can neither receive them nor send any.
            assertEquals("You have private messages turned off.", text(bob));
            t.cmd(bob, "togglepm");
            assertEquals("Private messages enabled for Bob.", text(bob));
            t.server.await(() -> t.storedProfile(bob.getUniqueId()).isPm(), 5000);

            // sounds off: the message arrives without the sound
            t.cmd(bob, "sounds");
            assertEquals("Message sounds disabled for Bob.", text(bob));
            t.server.await(() -> !t.storedProfile(bob.getUniqueId()).isSounds(), 5000);
            // The sound count is taken before the message, and the sleep lets any late sound land
            // before the counts are compared.
            int sounds = bob.getSounds().size();
            t.cmd(alex, "message Bob quiet");
            t.awaitText(bob, "quiet");
            Thread.sleep(200);
            assertEquals(sounds, bob.getSounds().size());
            text(alex);
            text(bob);

            // vanish: a vanished player is not found and cannot be replied to, unless the sender has hestia.vanish
            t.cmd(steve, "message Alex from staff");
            t.awaitText(alex, "from staff");
            t.cmd(steve, "vanish");
            text(alex);
            t.cmd(alex, "message Steve hi");
            assertEquals("Player Steve not found.", text(alex));
            t.cmd(alex, "reply hi");
            assertEquals("You have nobody to reply to.", text(alex));
            t.cmd(steve, "vanish");

            // global chat off: the sender cannot talk, stored
            t.cmd(bob, "toggleglobalchat");
            assertEquals("Global chat disabled for Bob.", text(bob));
            t.server.await(() -> !t.storedProfile(bob.getUniqueId()).isGlobalchat(), 5000);
            text(alex);
            t.server.chat(bob, "anyone?");
            // With global chat off, Bob's line is refused with a notice, and Alex receives
            // nothing.
            assertEquals("You have global chat turned off. Use /toggleglobalchat to turn it on.", text(bob));
            assertEquals("", text(alex));
            t.cmd(bob, "toggleglobalchat");
            assertEquals("Global chat enabled for Bob.", text(bob));
            t.noErrors();
        }
    }
}
