package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Tags: /tag create|prefix|delete, /settag, the Tags menu, the tag in chat, a deleted tag lost. */
class TagTest {

    private static Tag storedTag(TestServer t, String name) {
        return t.mysql() ? t.hestia.getTagMySQL().getTag(name) : t.hestia.getTagMongoDB().getTag(name);
    }

    private static String storedTagOf(TestServer t, CraftPlayer p) {
        return t.storedProfile(p.getUniqueId()).getTagString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void createPrefixDelete(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            TestServer.text(steve);

            t.cmd(steve, "tag create vip");
            assertEquals("Tag vip has been created.", TestServer.text(steve));
            t.server.await(() -> storedTag(t, "vip") != null, 5000);
            assertEquals("&7", storedTag(t, "vip").getPrefix());
            t.cmd(steve, "tag create vip");
            assertEquals("Tag vip already exists.", TestServer.text(steve));

            t.cmd(steve, "tag prefix vip &a[VIP] Star");
            assertEquals("Prefix of tag vip set to [VIP] Star.", TestServer.text(steve));
            t.server.await(() -> "§a[VIP] Star".equals(storedTag(t, "vip").getPrefix()), 5000);

            t.cmd(steve, "tag delete ip");
            assertEquals("Tag ip does not exist.", TestServer.text(steve));
            t.cmd(steve, "tag delete vip");
            assertEquals("Tag vip has been deleted.", TestServer.text(steve));
            t.server.await(() -> storedTag(t, "vip") == null, 5000);

            // error paths: unknown tag, usage of the dispatcher and of each subcommand, no permission
            t.cmd(steve, "tag delete vip");
            t.cmd(steve, "tag prefix nope &c[X]");
            assertEquals("Tag vip does not exist.\nTag nope does not exist.", TestServer.text(steve));
            t.cmd(steve, "tag");
            t.cmd(steve, "tag rename vip");
            t.cmd(steve, "tag create");
            t.cmd(steve, "tag delete");
            t.cmd(steve, "tag prefix vip");
            assertEquals("Usage: /tag [create|delete|prefix]\nUsage: /tag [create|delete|prefix]\nUsage: /tag create [Tag]\n"
                    + "Usage: /tag delete [Tag]\nUsage: /tag prefix [Tag] [Prefix]", TestServer.text(steve));
            TestServer.text(alex);
            t.cmd(alex, "tag create x");
            t.cmd(alex, "tag delete x");
            t.cmd(alex, "tag prefix x y");
            assertEquals("You do not have permission to do this.\n".repeat(3).trim(), TestServer.text(alex));
            assertNull(storedTag(t, "x"));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void setTagAndDeletedTagIsLost(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            t.cmd(steve, "tag create vip");
            t.server.await(() -> storedTag(t, "vip") != null, 5000);
            TestServer.text(steve);

            t.cmd(steve, "settag Alex vip");
            assertEquals("Set the tag of Alex to vip.", TestServer.text(steve));
            t.server.await(() -> "vip".equals(storedTagOf(t, alex)), 5000);

            t.cmd(steve, "settag Alex none");
            assertEquals("Set the tag of Alex to none.", TestServer.text(steve));
            t.server.await(() -> storedTagOf(t, alex) == null, 5000);

            // error paths: unknown tag, never joined, usage, no permission
            t.cmd(steve, "settag Alex nope");
            t.cmd(steve, "settag Nobody vip");
            t.cmd(steve, "settag Alex");
            assertEquals("Tag nope does not exist.\nNobody has never joined.\nUsage: /settag [Player] [Tag]", TestServer.text(steve));
            TestServer.text(alex);
            t.cmd(alex, "settag Alex vip");
            assertEquals("You do not have permission to do this.", TestServer.text(alex));

            // a profile whose tag was deleted loses it the next time the tag is read (here: chat)
            t.cmd(steve, "settag Alex vip");
            t.server.await(() -> "vip".equals(storedTagOf(t, alex)), 5000);
            t.cmd(steve, "tag delete vip");
            t.server.await(() -> storedTag(t, "vip") == null, 5000);
            TestServer.text(steve);
            t.server.chat(alex, "again");
            assertTrue(TestServer.text(steve).contains("Alex: again"));
            assertNull(t.hestia.getProfiles().stream().filter(p -> p != null && p.getName().equals("Alex")).findFirst().get().getTagString());
            t.server.await(() -> storedTagOf(t, alex) == null, 5000);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void tagsMenu(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer alex = t.join("Alex");
            t.cmd(t.server.getConsole(), "tag create vip");
            t.server.await(() -> storedTag(t, "vip") != null, 5000);
            t.cmd(t.server.getConsole(), "tag create zeta");
            t.cmd(t.server.getConsole(), "tag prefix vip &a[VIP]");
            t.server.await(() -> storedTag(t, "zeta") != null && "§a[VIP]".equals(storedTag(t, "vip").getPrefix()), 5000);

            // without hestia.tags: no menu
            t.cmd(alex, "tags");
            assertEquals("You do not have permission to do this.", TestServer.text(alex));
            assertNotEquals("§aTags", alex.getOpenInventory().getTopInventory().getTitle());

            alex.addAttachment(t.hestia).setPermission("hestia.tags", true);
            alex.addAttachment(t.hestia).setPermission("hestia.tags.vip", true);
            t.cmd(alex, "tags");
            Inventory menu = alex.getOpenInventory().getTopInventory();
            assertEquals("§aTags", menu.getTitle());
            assertEquals(36, menu.getSize());
            assertEquals(Material.SKULL_ITEM, menu.getItem(13).getType());
            assertEquals("§avip", menu.getItem(19).getItemMeta().getDisplayName());
            assertEquals(13, menu.getItem(19).getDurability());
            assertEquals("§czeta", menu.getItem(20).getItemMeta().getDisplayName());
            assertEquals(14, menu.getItem(20).getDurability());

            // a tag without its hestia.tags.<tag> permission and a filler pane do nothing
            t.server.click(alex, 20);
            t.server.click(alex, 0);
            Thread.sleep(300);
            assertEquals("", TestServer.text(alex));

            t.server.click(alex, 19);
            t.awaitText(alex, "Tag of Alex changed to vip.");
            t.server.flush();
            assertNotEquals("§aTags", alex.getOpenInventory().getTopInventory().getTitle());
            t.server.await(() -> "vip".equals(storedTagOf(t, alex)), 5000);
            TestServer.text(alex);
            t.server.chat(alex, "hi");
            assertTrue(TestServer.text(alex).contains("Alex[VIP]: hi"));

            t.cmd(alex, "tags");
            t.server.click(alex, 13);
            t.awaitText(alex, "Tag of Alex changed to None.");
            t.server.await(() -> storedTagOf(t, alex) == null, 5000);

            // 22 tags take a fifth tag row: the menu stays a 54-slot chest, the largest there is
            for (int i = 0; i < 20; i++) t.cmd(t.server.getConsole(), "tag create t" + i);
            t.server.await(() -> (t.mysql() ? t.hestia.getTagMySQL().getTags() : t.hestia.getTagMongoDB().getTags()).size() == 22, 5000);
            t.cmd(alex, "tags");
            menu = alex.getOpenInventory().getTopInventory();
            assertEquals(54, menu.getSize());
            assertEquals(Material.WOOL, menu.getItem(46).getType());

            // the console cannot open the menu
            assertEquals("Only players can do this.", t.console("tags"));
            t.noErrors();
        }
    }
}
