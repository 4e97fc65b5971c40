package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import me.quartz.hestia.data.storage.MongoDB;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StartTest {

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void startsJoinsAndAnswers(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            assertTrue(t.hestia.isEnabled());
            t.noErrors();
            if (t.mysql()) {
                for (String table : new String[]{"profiles", "punishments", "ranks", "grants", "tags"}) {
                    assertTrue(t.hestia.getMySQLUtil().doTableExist(table), table);
                }
            } else {
                assertTrue(t.hestia.getMongoDB().hestiaDB.getCollectionNames().contains("ranks"));
                // a username and password holding @ : / reach the client as they are written
                MongoDB mongo = new MongoDB(t.hestia, "127.0.0.1", t.hestia.getConfig().getInt("database.port"), "hestia", "us:er", "p@ss/word");
                assertEquals("us:er", mongo.hestiaDB.getMongoClient().getCredential().getUserName());
                assertEquals("p@ss/word", new String(mongo.hestiaDB.getMongoClient().getCredential().getPassword()));
                mongo.hestiaDB.getMongoClient().close();
            }

            CraftPlayer steve = t.op("Steve");
            t.server.await(() -> t.hestia.getProfiles().stream().anyMatch(p -> p.getName().equals("Steve")), 10000);
            Profile profile = Profile.getProfile(steve.getUniqueId(), t.hestia);
            assertEquals("Default", profile.getRank(false).getName());
            TestServer.text(steve);

            t.cmd(steve, "hestiacore");
            assertTrue(TestServer.text(steve).contains("HestiaCore Core"));
            t.cmd(steve, "rank list");
            t.awaitText(steve, "Default");
            TestServer.text(steve);
            t.cmd(steve, "tags");
            assertTrue(steve.getOpenInventory().getTopInventory().getTitle().contains("Tags"));
            t.noErrors();
        }
    }
}
