package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import me.quartz.hestia.commands.server.SystemCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.libs.jedis.jedis.Jedis;
import me.quartz.libs.jedis.jedis.JedisPubSub;
import me.quartz.libs.mongodb.BasicDBObject;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Cross-server sync with sync-storage Redis: the test plays the other server on the local Redis. */
class RedisTest {

    /**
     * Subscriber playing the other server; set by otherServer and unsubscribed after each test so
     * no listener thread outlives its test.
     */
    private JedisPubSub other;

    /** Subscribes "the other server" to the channels; each message goes to the handler (channel, message). */
    private void otherServer(BiConsumer<String, String> handler, String... channels) throws Exception {
        // Each message is passed straight to the handler, which may publish a reply on the same
        // Redis.
        other = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                handler.accept(channel, message);
            }
        };
        // subscribe blocks until unsubscribe, so it runs on its own thread; the connection closes
        // when it returns.
        new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.subscribe(other, channels);
            }
        }).start();
        // Redis pub/sub drops messages that have no subscriber yet, so this polls every 10 ms for
        // up to 5 seconds before the test starts publishing.
        long deadline = System.currentTimeMillis() + 5000;
        while (!other.isSubscribed() && System.currentTimeMillis() < deadline) Thread.sleep(10);
    }

    /**
     * Opens a fresh connection for each message, so it can be called from the subscriber's handler
     * while that connection is busy subscribing.
     */
    private static void publish(String channel, String message) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.publish(channel, message);
        }
    }

    @AfterEach
    void stopOther() {
        if (other != null && other.isSubscribed()) other.unsubscribe();
        // Static in the plugin: "confirm shutdown" leaves the sender's answer there for the next server.
        SystemCMD.getCommandSenders().clear();
    }

    /**
     * Builds a server that syncs over Redis under the name RedisHub and waits up to 10 seconds
     * until every plugin listener is subscribed, so early publishes are not lost.
     */
    private static TestServer redisServer(String storage) throws Exception {
        TestServer t = new TestServer(storage, "sync-storage", "Redis", "server.server-name", "RedisHub");
        // Wait until this server's subscriptions are up.
        t.server.await(() -> t.hestia.getRedisManager().getRedisListenerList().values().stream()
                .allMatch(s -> s.getListener().isSubscribed()), 10000);
        return t;
    }

    @Test
    void messagesFromOtherServersReachPlayers() throws Exception {
        try (TestServer t = redisServer("MySQL")) {
            CraftPlayer staff = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            TestServer.text(staff);
            TestServer.text(alex);

            // An alert reaches every player; the staff channels below reach only the op.
            publish("alert", "Network alert");
            t.awaitText(alex, "Network alert");
            for (String channel : new String[]{"staffchat", "adminchat", "report", "helpop", "connect"}) {
                publish(channel, "&7" + channel + " from Lobby");
                t.awaitText(staff, channel + " from Lobby");
            }
            // Alex saw only the alert line, which shows the five staff-channel messages skipped
            // the non-staff player.
            assertEquals("Network alert", TestServer.text(alex));

            // Kick format is "player/-/reason"; the player is kicked here although the ban came
            // from elsewhere.
            publish("kick", "Alex/-/&cBanned elsewhere");
            t.server.await(() -> !alex.isOnline(), 10000);
            assertTrue(alex.getKickMessage().contains("Banned elsewhere"));
            t.noErrors();
        }
    }

    @Test
    void systemListInfoAndRunCommand() throws Exception {
        try (TestServer t = redisServer("MySQL")) {
            BlockingQueue<String> seen = new LinkedBlockingQueue<>();
            otherServer((channel, message) -> {
                seen.add(channel + " " + message);
                // Answers every server-list request as a server Lobby with fields 1.8.8, 3, 50 and
                // "Foo, ", which the test expects to be shown as "Players: 3/50" and "Plugins:
                // Foo".
                if (channel.equals("servers")) publish("server", message + "/-/Lobby/_/1.8.8/_/3/_/50/_/Foo, ");
                // Requests look like "origin/-/sender/-/target/-/command"; only those aimed at
                // Lobby get a runnedcmd reply of origin and sender, so Nowhere stays unanswered.
                if (channel.equals("runcmd") && message.contains("/-/Lobby/-/")) publish("runnedcmd", message.split("/-/")[0] + "/-/" + message.split("/-/")[1]);
            }, "servers", "server", "runcmd", "runnedcmd");
            CraftPlayer steve = t.op("Steve");
            TestServer.text(steve);

            t.cmd(steve, "system");
            assertTrue(TestServer.text(steve).contains("/system runcmd <server> <command>"));
            t.cmd(steve, "system list");
            t.awaitText(steve, "Lobby (Information)");
            // The list also names this server itself next to the remote Lobby.
            assertTrue(TestServer.text(steve).contains("RedisHub (Information)"));
            t.cmd(steve, "system info Lobby");
            t.awaitText(steve, "Plugins: Foo");
            assertTrue(TestServer.text(steve).contains("Players: 3/50"));
            t.cmd(steve, "system info Nowhere");
            t.awaitText(steve, "Server not found.");

            t.cmd(steve, "system runcmd Lobby say hi");
            t.awaitText(steve, "Ran say hi on Lobby.");
            t.cmd(steve, "system runcmd Nowhere say hi");
            t.awaitText(steve, "The server did not answer.");

            // Another server asks this one to run a command: it runs it and answers.
            seen.clear();
            // Here Lobby asks RedisHub, as player Alex, to run a broadcast; RedisHub must run it
            // locally and then publish runnedcmd.
            publish("runcmd", "Lobby/-/Alex/-/RedisHub/-/broadcast from Lobby");
            t.awaitText(steve, "from Lobby");
            String answer;
            // Skips messages from other channels until a runnedcmd arrives; a 5-second timeout
            // yields null and fails the assert.
            do answer = seen.poll(5, TimeUnit.SECONDS); while (answer != null && !answer.startsWith("runnedcmd"));
            assertEquals("runnedcmd Lobby/-/Alex", answer);

            TestServer.text(steve);
            // The shutdown needs a confirming chat click; the click publishes a runcmd of stop
            // aimed at Lobby, sent as Steve from RedisHub.
            t.cmd(steve, "confirm shutdown Lobby");
            assertTrue(steve.clickChat("shutdown this"));
            String ran;
            do ran = seen.poll(5, TimeUnit.SECONDS); while (ran != null && !ran.startsWith("runcmd"));
            assertEquals("runcmd RedisHub/-/Steve/-/Lobby/-/stop", ran);

            CraftPlayer alex = t.join("Alex");
            t.cmd(alex, "system list");
            assertEquals("You do not have permission to do this.", TestServer.text(alex).trim());
            t.noErrors();
        }
    }

    @Test
    void systemRunCommandOnThisServerWithBungeeCord() throws Exception {
        // No Redis here: the target hub is run on this server, and the exact text shows the
        // broadcast, the waiting line and the confirmation in that order.
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve");
            TestServer.text(steve);
            t.cmd(steve, "system runcmd hub broadcast hi");
            t.awaitText(steve, "Ran broadcast hi on hub.");
            assertEquals("[Broadcast] hi \nWaiting for the server to answer...\nRan broadcast hi on hub.", TestServer.text(steve));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void profileAndRankChangesFromOtherServersAreReadAgain(String storage) throws Exception {
        try (TestServer t = redisServer(storage)) {
            CraftPlayer steve = t.join("Steve");
            // Keeps the cached object so the end can check it was replaced, not changed in place.
            Profile before = Profile.getProfile(steve.getUniqueId(), t.hestia);
            t.server.await(() -> t.hestia.getProfiles().contains(before), 5000);
            // The other server writes to the shared storage, then tells the servers.
            if (t.mysql()) {
                // Writes go straight to the database, bypassing the plugin's cache, so only the
                // update messages can make the server see them.
                try (java.sql.Connection con = t.hestia.getMySQL().getDataSource().getConnection()) {
                    con.createStatement().executeUpdate("UPDATE profiles SET staff_chat=1 WHERE name='Steve'");
                    con.createStatement().executeUpdate("UPDATE ranks SET prefix='&c[D]' WHERE name='Default'");
                }
            } else {
                t.hestia.getMongoDB().hestiaDB.getCollection("profiles").update(new BasicDBObject("name", "Steve"),
                        new BasicDBObject("$set", new BasicDBObject("staffchat", true)));
                t.hestia.getMongoDB().hestiaDB.getCollection("ranks").update(new BasicDBObject("name", "Default"),
                        new BasicDBObject("$set", new BasicDBObject("prefix", "&c[D]")));
            }
            // updateplayer carries the player's UUID and updaterank the rank name; both make the
            // server reload from storage.
            publish("updateplayer", steve.getUniqueId().toString());
            publish("updaterank", "Default");
            t.server.await(() -> Profile.getProfile(steve.getUniqueId(), t.hestia).isStaffChat(), 10000);
            t.server.await(() -> "&c[D]".equals(Rank.getRank("Default", t.hestia).getPrefix()), 10000);
            // A different instance proves the profile was read again rather than patched.
            assertNotSame(before, Profile.getProfile(steve.getUniqueId(), t.hestia));
            t.noErrors();
        }
    }
}
