/*
 * Exercises the disguise feature end to end: the rank, name and skin menus opened by /disguise,
 * the chat prompts for custom names and skins, and the commands that undo or inspect a disguise.
 * Menu steps are driven by clicking slots and waiting for the next title, chat steps by sending
 * lines as the player, and results are read from the player's name, list name, profile ranks and
 * received text. The command keeps its lists and prompts in static collections, so an AfterEach
 * clears them between servers. The menu test runs on MySQL and mongodb, the others on MySQL.
 */
package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import me.quartz.hestia.commands.core.disguise.Disguise;
import me.quartz.hestia.commands.core.disguise.DisguiseCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.listeners.InventoryClickListener;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** /disguise with its menus and chat prompts, /undisguise, /checkdisguise. */
class DisguiseTest {

    private static final String NO_PERMS = "You do not have permission to do this.";

    /**
     * Menu titles carry colour codes; stripping them lets the tests compare plain text.
     */
    private static String title(CraftPlayer p) {
        return ChatColor.stripColor(p.getOpenInventory().getTitle());
    }

    /**
     * Returns the stripped display name of the item in a slot of the open view, or null for an
     * empty slot.
     */
    private static String name(CraftPlayer p, int slot) {
        ItemStack item = p.getOpenInventory().getItem(slot);
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    /** Clicks a slot and waits until the open menu has the title and the tasks due have run. */
    private static void click(TestServer t, CraftPlayer p, int slot, String title) {
        t.server.click(p, slot);
        t.server.await(() -> title.equals(title(p)), 10000);
        // Flushing afterwards lets the tasks the click scheduled run before the caller's next
        // step.
        t.server.flush();
    }

    /**
     * Waits for the skin menu a typed name opens. openSkin runs on a thread of its own: it opens the menu there, again through
     * runTask, then starts the head timer. The head's first turn (random-skins Steve, Alex: Alex, then Steve) shows that the
     * reopen has run, so it can no longer cover the menu of a later click.
     */
    private static void skinMenuByChat(TestServer t, CraftPlayer p) {
        // The title alone would also match the menu opened before the reopen; the head in slot 11
        // showing Steve rules that out.
        t.server.await(() -> "Choose a Skin".equals(title(p)) && "Steve".equals(name(p, 11)), 10000);
    }

    /** /disguise, then the first rank, then the head of the name menu (random-names) and of the skin menu (random-skins). */
    private static void disguise(TestServer t, CraftPlayer p) {
        // Slot 9 is the first rank and slot 11 the random head in both later menus; the last click
        // opens no menu, so the helper waits for the confirmation text instead.
        t.cmd(p, "disguise");
        click(t, p, 9, "Choose a Name");
        click(t, p, 11, "Choose a Skin");
        t.server.click(p, 11);
        t.awaitText(p, "You are now disguised");
    }

    /** The disguise lists and prompts are static: the next server (same class loader) starts without them. */
    @AfterEach
    void forget() {
        // Cleared after every test, passed or failed, so no disguise or prompt carries over.
        DisguiseCMD.getDisguises().clear();
        DisguiseCMD.getDisguiseRank().clear();
        DisguiseCMD.getDisguiseName().clear();
        DisguiseCMD.getDisguiseSkin().clear();
        InventoryClickListener.getNameList().clear();
        InventoryClickListener.getSkinList().clear();
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void disguiseThroughTheMenus(String storage) throws Exception {
        // Each random list repeats one value, so the random pick is fixed: Notch as name, Jeb as
        // skin.
        try (TestServer t = new TestServer(storage, "disguise.random-names", List.of("Notch", "Notch"),
                "disguise.random-skins", List.of("Jeb", "Jeb"))) {
            // Ranks are created from the console and waited for in storage before their priority,
            // prefix and colour are set.
            for (String line : new String[]{"rank create Mod", "rank create Admin"}) t.cmd(t.server.getConsole(), line);
            t.server.await(() -> t.storedRank("Mod") != null && t.storedRank("Admin") != null, 10000);
            for (String line : new String[]{"rank priority Mod 10", "rank prefix Mod &9[Mod]", "rank color Mod blue", "rank priority Admin 20"}) {
                t.cmd(t.server.getConsole(), line);
            }
            // The stored prefix comes back with the ampersand code turned into the section sign.
            t.server.await(() -> t.storedRank("Admin").getPriority() == 20 && t.storedRank("Mod").getPrefix().equals("§9[Mod]"), 10000);
            CraftPlayer bob = t.op("Bob"), steve = t.join("Steve");
            t.cmd(t.server.getConsole(), "setrank Steve Admin");
            t.server.await(() -> Profile.getProfile(steve.getUniqueId(), t.hestia).getRankString(false).equals("Admin"), 10000);
            // Steve is Admin but not op; the attachment gives him only the disguise node.
            steve.addAttachment(t.hestia).setPermission("hestia.disguise", true);

            // An op sees every rank, highest first; others only the ranks below their own.
            t.cmd(bob, "disguise");
            assertEquals("Choose a Rank", title(bob));
            // Ranks are listed by priority: Admin 20, Mod 10, then Default.
            assertEquals(List.of("Admin", "Mod", "Default"), List.of(name(bob, 9), name(bob, 10), name(bob, 11)));
            t.cmd(steve, "disguise");
            // Steve, ranked Admin, gets a 27-slot menu with only Mod and Default, so slot 11 is
            // empty.
            assertEquals(27, steve.getOpenInventory().getTopInventory().getSize());
            assertEquals("Mod", name(steve, 9));
            assertEquals("Default", name(steve, 10));
            assertNull(name(steve, 11));

            // A random name of an online player is refused and the name menu stays open.
            t.hestia.getConfig().set("disguise.random-names", List.of("Bob", "Bob"));
            click(t, steve, 9, "Choose a Name");
            assertEquals("Bob", name(steve, 11));
            assertEquals("Customize", name(steve, 15));
            TestServer.text(steve);
            t.server.click(steve, 11);
            assertEquals("This player is online!", TestServer.text(steve));
            assertEquals("Choose a Name", title(steve));

            // Mojang's profile service can't be reached here: the skin stays, the rest of the disguise is applied.
            List<String> warnings = new java.util.concurrent.CopyOnWriteArrayList<>();
            Handler handler = new Handler() {
                public void publish(LogRecord record) { warnings.add(record.getMessage()); }
                public void flush() { }
                public void close() { }
            };
            t.server.getLogger().addHandler(handler);
            try {
                t.hestia.getConfig().set("disguise.random-names", List.of("Notch", "Notch"));
                disguise(t, steve);
                assertEquals("You are now disguised as Notch with the skin of Jeb.", TestServer.text(steve));
                // The skin lookup fails on the unknown host, and only a warning is logged.
                t.server.await(() -> warnings.contains("[HestiaCore] Could not load the skin of Jeb: java.net.UnknownHostException: api.mojang.com"), 10000);
            } finally {
                t.server.getLogger().removeHandler(handler);
            }
            // Once disguised, the skin menu is closed, both names read Notch, and Bob can still
            // see him.
            assertNotEquals("Choose a Skin", title(steve));
            assertEquals("Notch", steve.getName());
            assertEquals("Notch", steve.getPlayerListName());
            assertTrue(bob.canSee(steve));
            // getRank(true) gives the disguised rank, Mod, while getRank(false) keeps the real
            // rank, Admin.
            assertEquals("Mod", Profile.getProfile(steve.getUniqueId(), t.hestia).getRank(true).getName());
            assertEquals("Admin", Profile.getProfile(steve.getUniqueId(), t.hestia).getRank(false).getName());

            // Chat and /list show the disguise.
            TestServer.text(bob);
            t.server.chat(steve, "hello");
            // Chat shows the Mod prefix before the fake name, colour stripped.
            assertEquals("[Mod]Notch: hello", TestServer.text(bob));
            t.cmd(bob, "list");
            // The raw /list line keeps colour codes: Notch in blue (§9) from Mod's colour, Bob in
            // grey.
            assertTrue(bob.getMessages().contains("§6Players: §9Notch§f, §7Bob§f"), bob.getMessages().toString());
            t.noErrors();
        }
    }

    @Test
    void customNameAndSkinByChat() throws Exception {
        // Hacker and Ugly are blacklisted and Steve and Alex are the random skins the head in the
        // skin menu turns through.
        try (TestServer t = new TestServer("MySQL", "disguise.blacklisted-names", List.of("Hacker"),
                "disguise.blacklisted-skins", List.of("Ugly"), "disguise.random-skins", List.of("Steve", "Alex"))) {
            CraftPlayer steve = t.op("Steve"), bob = t.join("Bob");
            t.cmd(steve, "disguise");
            click(t, steve, 9, "Choose a Name");
            TestServer.text(steve);
            // Slot 15 is Customize: it closes the name menu and starts a chat prompt.
            t.server.click(steve, 15);
            assertNotEquals("Choose a Name", title(steve));
            assertEquals("Type the name you want in chat.\nType 'cancel' to stop.", TestServer.text(steve));
            t.server.chat(steve, "cancel");
            assertEquals("Disguise cancelled.", TestServer.text(steve));
            // After cancel, chat goes out as normal again.
            t.server.chat(steve, "hi");
            assertEquals("Steve: hi", TestServer.text(steve));

            t.cmd(steve, "disguise");
            click(t, steve, 9, "Choose a Name");
            t.server.click(steve, 15);
            TestServer.text(steve);
            // Blacklist matching ignores case, and an online player's name is refused too; the
            // prompt stays open for another try.
            t.server.chat(steve, "hacker");
            t.server.chat(steve, "Bob");
            assertEquals("You cannot use that name.\nThis player is online.", TestServer.text(steve));
            // A line with spaces is still accepted and moves on to the skin menu.
            t.server.chat(steve, "Herobrine is me");
            skinMenuByChat(t, steve);

            t.server.click(steve, 15);
            assertEquals("Type the name of the skin you want in chat.\nType 'cancel' to stop.", TestServer.text(steve));
            // Ugly is refused in lower case too.
            t.server.chat(steve, "ugly");
            assertEquals("You cannot use that skin.", TestServer.text(steve));
            t.server.chat(steve, "cancel");
            assertEquals("Disguise cancelled.", TestServer.text(steve));
            // Cancelling at the skin prompt leaves the player undisguised.
            assertEquals("Steve", steve.getName());

            t.cmd(steve, "disguise");
            click(t, steve, 9, "Choose a Name");
            t.server.click(steve, 15);
            t.server.chat(steve, "Herobrine");
            skinMenuByChat(t, steve);
            t.server.click(steve, 15);
            TestServer.text(steve);
            // A skin name that is on no list is accepted.
            t.server.chat(steve, "Jeb_");
            t.awaitText(steve, "You are now disguised");
            assertEquals("You are now disguised as Herobrine with the skin of Jeb_.", TestServer.text(steve));
            assertEquals("Herobrine", steve.getName());
            t.noErrors();
        }
    }

    @Test
    void undisguiseAndCheckDisguise() throws Exception {
        try (TestServer t = new TestServer("MySQL", "disguise.random-names", List.of("Notch", "Notch"),
                "disguise.random-skins", List.of("Jeb", "Jeb"))) {
            CraftPlayer steve = t.op("Steve"), bob = t.join("Bob"), alex = t.join("Alex");
            // Bob gets both nodes, each through its own attachment; Alex has neither.
            for (String permission : new String[]{"hestia.undisguise", "hestia.checkdisguise"}) bob.addAttachment(t.hestia).setPermission(permission, true);
            disguise(t, steve);

            // Alex is refused all three commands.
            for (String line : new String[]{"checkdisguise Notch", "undisguise Notch", "undisguise"}) t.cmd(alex, line);
            assertEquals(NO_PERMS + "\n" + NO_PERMS + "\n" + NO_PERMS, TestServer.text(alex));
            for (String line : new String[]{"checkdisguise", "checkdisguise Alex", "undisguise", "undisguise Alex"}) t.cmd(bob, line);
            // A bare checkdisguise gets the usage line; Alex and Bob himself are not disguised.
            assertEquals("Usage: /checkdisguise [Player]\nThat player is not disguised.\nYou are not disguised.\nThat player is not disguised.", TestServer.text(bob));
            // From the console, bare /undisguise looks for a player named CONSOLE and finds none.
            assertEquals("Player CONSOLE not found.", t.console("undisguise"));

            // By the fake or the real name: the identities and two sample chat lines.
            String check = "Real: Steve (rank Default, skin Steve)\nDisguise: Notch (rank Default, skin Jeb)\n"
                    + "Steve: I'm using my own skin.\nNotch: I'm using Jeb's skin.";
            // The check works by the fake name and by the real one, whatever its case.
            t.cmd(bob, "checkdisguise Notch");
            assertEquals(check, TestServer.text(bob));
            t.cmd(bob, "checkdisguise steve");
            assertEquals(check, TestServer.text(bob));

            t.cmd(bob, "undisguise notch");
            assertEquals("Steve is no longer disguised.", TestServer.text(bob));
            assertEquals("Steve", steve.getName());
            assertEquals("Steve", steve.getPlayerListName());
            // getRealName for Steve is null once he is undisguised.
            assertNull(Disguise.getRealName("Steve"));

            disguise(t, steve);
            TestServer.text(steve);
            t.cmd(steve, "undisguise");
            assertEquals("You are no longer disguised.", TestServer.text(steve));
            assertEquals("Steve", steve.getName());
            // A second undisguise finds no disguise left.
            t.cmd(steve, "undisguise");
            assertEquals("You are not disguised.", TestServer.text(steve));
            t.noErrors();
        }
    }
}
