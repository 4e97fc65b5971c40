/*
 * Tests the essentials commands, which run here on MySQL only. Before each test a fresh TestServer
 * is started with op Steve and plain Alex, whose earlier text is read away; after it, noErrors is
 * checked and the server closed. Each test issues commands as Steve, as Alex and from the console,
 * and checks the change to the players and the text they got. grant gives Alex single nodes
 * through attachments, and console gathers the console's replies to one command. alertOverRedis
 * replaces the server with one that syncs over Redis and listens on its alert channel.
 */
package me.quartz.hestia;

import static me.quartz.hestia.TestServer.text;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.quartz.libs.jedis.jedis.Jedis;
import me.quartz.libs.jedis.jedis.JedisPubSub;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Essentials. They store nothing, so they run on MySQL only. */
class EssentialsTest {

    static final String NO_PERMS = "You do not have permission to do this.";
    static final String ONLY_PLAYERS = "Only players can do this.";
    static final String NOT_FOUND = "Player Nobody not found.";
    static final String NO_NUMBER = "That is not a valid number.";

    /**
     * Replaced per test; alertOverRedis swaps in a Redis-synced server, which stop then closes.
     */
    TestServer t;
    CraftPlayer steve, alex;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer("MySQL");
        steve = t.op("Steve");
        alex = t.join("Alex");
        text(steve);
        text(alex);
    }

    @AfterEach
    void stop() {
        // noErrors is checked before close, while the server is still up.
        t.noErrors();
        t.close();
    }

    /**
     * Each node gets its own attachment on the plugin.
     */
    void grant(CraftPlayer player, String... perms) {
        for (String perm : perms) player.addAttachment(t.hestia).setPermission(perm, true);
    }

    /**
     * Clearing first leaves only this command's output; each message is colour-stripped and ends
     * in a newline, so callers use contains.
     */
    String console(String line) {
        t.server.getConsole().clearMessages();
        t.cmd(t.server.getConsole(), line);
        return t.server.getConsole().getMessages().stream().map(org.bukkit.ChatColor::stripColor).reduce("", (a, b) -> a + b + "\n");
    }

    @Test
    void gamemode() {
        // 'c' is taken for creative and '2' for adventure; a second argument applies the mode to
        // that player.
        t.cmd(steve, "gamemode c");
        assertEquals(GameMode.CREATIVE, steve.getGameMode());
        assertEquals("Your game mode is now CREATIVE.", text(steve));
        t.cmd(steve, "gamemode 2 Alex");
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertEquals("Your game mode is now ADVENTURE.", text(alex));
        assertEquals("Set the game mode of Alex to ADVENTURE.", text(steve));

        t.cmd(steve, "gamemode");
        assertEquals("Usage: /gamemode [GameMode] <Player>", text(steve));
        t.cmd(steve, "gamemode c Nobody");
        assertEquals(NOT_FOUND, text(steve));
        // Without a target the console is refused, since it has no game mode of its own.
        assertTrue(console("gamemode c").contains(ONLY_PLAYERS));
        t.cmd(alex, "gamemode c");
        assertEquals(NO_PERMS, text(alex));
        // a per-mode node: that mode for oneself only
        grant(alex, "hestia.gamemode.creative");
        // With only the creative node, survival and creative for Steve are both refused.
        t.cmd(alex, "gamemode s");
        t.cmd(alex, "gamemode c Steve");
        assertEquals(NO_PERMS + "\n" + NO_PERMS, text(alex));
        t.cmd(alex, "gamemode creative");
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
    }

    @Test
    void gamemodeShortcuts() {
        t.cmd(steve, "gms Alex");
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals("Set the game mode of Alex to SURVIVAL.", text(steve));
        text(alex);
        t.cmd(steve, "gma");
        assertEquals(GameMode.ADVENTURE, steve.getGameMode());
        t.cmd(steve, "gmsp");
        assertEquals(GameMode.SPECTATOR, steve.getGameMode());
        assertTrue(console("gmc Alex").contains("Set the game mode of Alex to CREATIVE."));
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertEquals("Your game mode is now CREATIVE.", text(alex));

        text(steve);
        // An unknown target with a shortcut gets no reply at all, unlike /gamemode.
        t.cmd(steve, "gmc Nobody");
        assertEquals("", text(steve));
        assertTrue(console("gmc").contains(ONLY_PLAYERS));
        t.cmd(alex, "gms");
        assertEquals(NO_PERMS, text(alex));
    }

    @Test
    void flyFeedHeal() {
        t.cmd(steve, "fly");
        assertTrue(steve.getAllowFlight());
        assertEquals("Flight enabled.", text(steve));
        t.cmd(steve, "fly Alex");
        assertTrue(alex.getAllowFlight());
        assertEquals("Flight enabled.", text(alex));
        assertEquals("Flight enabled for Alex.", text(steve));

        alex.setFoodLevel(3);
        alex.setHealth(5);
        alex.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 200, 1));
        // Feed only fills food to 20; heal below also restores health to 20.0 and removes potion
        // effects.
        t.cmd(steve, "feed Alex");
        assertEquals(20, alex.getFoodLevel());
        assertEquals("You have been fed.", text(alex));
        assertEquals("You fed Alex.", text(steve));
        alex.setFoodLevel(3);
        t.cmd(steve, "heal Alex");
        assertEquals(20.0, alex.getHealth());
        assertEquals(20, alex.getFoodLevel());
        assertTrue(alex.getActivePotionEffects().isEmpty());
        assertEquals("You have been healed.", text(alex));
        steve.setHealth(1);
        t.cmd(steve, "heal");
        assertEquals(20.0, steve.getHealth());
        assertEquals("You have been healed.", text(steve));

        // For each command: an unknown target, the console without a target, Alex without the
        // node, then Alex with it aiming at Steve; the two refusals show the node covers oneself
        // only.
        for (String cmd : new String[]{"fly", "feed", "heal"}) {
            t.cmd(steve, cmd + " Nobody");
            assertEquals(NOT_FOUND, text(steve), cmd);
            assertTrue(console(cmd).contains(ONLY_PLAYERS), cmd);
            t.cmd(alex, cmd);
            grant(alex, "hestia." + cmd);
            t.cmd(alex, cmd + " Steve");
            assertEquals(NO_PERMS + "\n" + NO_PERMS, text(alex), cmd);
        }
    }

    @Test
    void speed() {
        // Speed is given as 0 to 10 and stored as a tenth: 5 sets walk speed 0.5, and while flying
        // 3 sets fly speed 0.3.
        t.cmd(steve, "speed 5");
        assertEquals(0.5f, steve.getWalkSpeed());
        assertEquals("Walk speed set to 5.0.", text(steve));
        steve.setAllowFlight(true);
        steve.setFlying(true);
        t.cmd(steve, "speed 3");
        assertEquals(0.3f, steve.getFlySpeed());
        assertEquals("Fly speed set to 3.0.", text(steve));

        // Out of range, not a number and no argument give three different replies.
        t.cmd(steve, "speed 11");
        t.cmd(steve, "speed x");
        t.cmd(steve, "speed");
        assertEquals("The speed must be between 0 and 10.\n" + NO_NUMBER + "\nUsage: /speed [Speed]", text(steve));
        assertTrue(console("speed 3").contains(ONLY_PLAYERS));
        t.cmd(alex, "speed 3");
        assertEquals(NO_PERMS, text(alex));
    }

    @Test
    void giveAndItem() {
        t.cmd(steve, "give Alex diamond 5");
        assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getInventory().getItem(0));
        assertEquals("Gave 5 DIAMOND to Alex.", text(steve));
        t.cmd(steve, "item diamond_sword");
        assertEquals(new ItemStack(Material.DIAMOND_SWORD, 1), steve.getInventory().getItem(0));
        assertEquals("You received 1 DIAMOND_SWORD.", text(steve));

        // dirtt is no material, an unknown player is named, and a missing material gets the usage
        // line.
        t.cmd(steve, "give Alex dirtt");
        t.cmd(steve, "give Nobody stone");
        t.cmd(steve, "give Alex");
        t.cmd(steve, "item dirtt");
        t.cmd(steve, "item");
        assertEquals("Material dirtt not found.\n" + NOT_FOUND + "\nUsage: /give [Player] [Material] <Amount>\n"
                + "Material dirtt not found.\nUsage: /item [Material] <Amount>", text(steve));
        assertTrue(console("item stone").contains(ONLY_PLAYERS));
        t.cmd(alex, "give Alex stone");
        t.cmd(alex, "item stone");
        assertEquals(NO_PERMS + "\n" + NO_PERMS, text(alex));
    }

    @Test
    void loreAndRename() {
        // Both commands need an item in hand.
        t.cmd(steve, "lore add Hi");
        t.cmd(steve, "rename Sword");
        assertEquals("You are not holding an item.\nYou are not holding an item.", text(steve));
        steve.getInventory().setItemInHand(new ItemStack(Material.DIAMOND_SWORD));
        t.cmd(steve, "lore add &aHello world");
        t.cmd(steve, "lore add Second");
        assertEquals("Added lore line 1.\nAdded lore line 2.", text(steve));
        t.cmd(steve, "lore delete 1");
        assertEquals("Deleted lore line 1.", text(steve));
        t.cmd(steve, "rename &bBig Sword");
        assertEquals("Item renamed.", text(steve));
        assertEquals(List.of("Second "), steve.getInventory().getItemInHand().getItemMeta().getLore());
        assertEquals("§bBig Sword ", steve.getInventory().getItemInHand().getItemMeta().getDisplayName());

        t.cmd(steve, "lore delete 9");
        t.cmd(steve, "lore delete x");
        t.cmd(steve, "lore");
        t.cmd(steve, "rename");
        assertEquals("That lore line does not exist.\n" + NO_NUMBER + "\nUsage: /lore add/delete\nUsage: /rename [Name]", text(steve));
        assertTrue(console("lore add Hi").contains(ONLY_PLAYERS));
        assertTrue(console("rename Hi").contains(ONLY_PLAYERS));
        t.cmd(alex, "lore add Hi");
        t.cmd(alex, "rename Hi");
        assertEquals(NO_PERMS + "\n" + NO_PERMS, text(alex));
    }

    @Test
    void sudo() {
        // A line starting with / is run as a command by Alex, who lacks permission for /gmc; other
        // text is sent as Alex's chat.
        t.cmd(steve, "sudo Alex /gmc");
        assertEquals(NO_PERMS, text(alex));
        assertEquals("Made Alex run /gmc.", text(steve));
        t.cmd(steve, "sudo Alex hello there");
        t.awaitText(steve, "Made Alex run hello there.");
        assertTrue(text(alex).contains("Alex: hello there"));
        text(steve);

        t.cmd(steve, "sudo Nobody hi");
        t.cmd(steve, "sudo Alex");
        assertEquals(NOT_FOUND + "\nUsage: /sudo [Player] [Execute]", text(steve));
        t.cmd(alex, "sudo Steve hi");
        assertEquals(NO_PERMS, text(alex));
    }

    @Test
    void teleportFamily() {
        // The coordinates are cut toward zero and 0.5 moved away from zero on x and z, while y is
        // kept: 10 gives 10.5, -10 gives -10.5, 10.7 gives 10.5 and -3.25 gives -3.5.
        t.cmd(steve, "teleportpos 10 64 -10");
        assertEquals(new Location(steve.getWorld(), 10.5, 64, -10.5), steve.getLocation());
        assertEquals("Teleported to 10, 64, -10.", text(steve));
        t.cmd(steve, "teleportpos 10.7 64.5 -3.25");
        assertEquals(new Location(steve.getWorld(), 10.5, 64.5, -3.5), steve.getLocation());
        assertEquals("Teleported to 10.7, 64.5, -3.25.", text(steve));
        t.cmd(steve, "teleporthere Alex");
        assertEquals(steve.getLocation(), alex.getLocation());
        assertEquals("Teleported to Steve.", text(alex));
        assertEquals("Teleported Alex to you.", text(steve));
        t.cmd(steve, "teleportpos -3 70 0");
        t.cmd(steve, "teleport Alex");
        assertEquals(alex.getLocation(), steve.getLocation());
        // The reply to the teleportpos before it comes first, so the second line is checked.
        assertEquals("Teleported to Alex.", text(steve).split("\n")[1]);
        t.cmd(steve, "teleportpos 1 2 3");
        t.cmd(steve, "teleport Alex Steve");
        assertEquals(steve.getLocation(), alex.getLocation());
        assertTrue(text(steve).contains("Teleported Alex to Steve."));

        t.cmd(steve, "teleport Nobody");
        t.cmd(steve, "teleport Alex Nobody");
        t.cmd(steve, "teleport");
        t.cmd(steve, "teleporthere Nobody");
        t.cmd(steve, "teleporthere");
        t.cmd(steve, "teleportpos a b c");
        t.cmd(steve, "teleportpos 1");
        assertEquals(NOT_FOUND + "\n" + NOT_FOUND + "\nUsage: /teleport [Player] <Player>\n" + NOT_FOUND
                + "\nUsage: /teleporthere [Player]\n" + NO_NUMBER + "\nUsage: /teleportpos [x] [y] [z]", text(steve));
        assertTrue(console("teleport Alex").contains(ONLY_PLAYERS));
        assertTrue(console("teleporthere Alex").contains(ONLY_PLAYERS));
        assertTrue(console("teleportpos 1 2 3").contains(ONLY_PLAYERS));
        // The console may move one player to another.
        assertTrue(console("teleport Alex Steve").contains("Teleported Alex to Steve."));
        text(alex);
        // hestia.teleport alone allows none of the three forms Alex tries.
        grant(alex, "hestia.teleport");
        t.cmd(alex, "teleport Steve Alex");
        t.cmd(alex, "teleporthere Steve");
        t.cmd(alex, "teleportpos 1 2 3");
        assertEquals(NO_PERMS + "\n" + NO_PERMS + "\n" + NO_PERMS, text(alex));
    }

    @Test
    void invseeSecondView() {
        t.join("Bob");
        t.cmd(steve, "invsee Alex");
        t.cmd(steve, "invsee Bob");
        // the view of Alex is gone, so Alex leaving leaves the view of Bob open
        t.server.quit(alex);
        t.server.flush();
        assertEquals(ChatColor.GRAY + "Inventory of Bob", steve.getOpenInventory().getTopInventory().getTitle());
    }

    @Test
    void ping() {
        // The ping is set straight on the server handle so the replies have fixed values.
        steve.getHandle().ping = 42;
        alex.getHandle().ping = 7;
        t.cmd(steve, "ping");
        t.cmd(steve, "ping Alex");
        t.cmd(steve, "ping Nobody");
        assertEquals("Your ping is 42ms.\nThe ping of Alex is 7ms.\n" + NOT_FOUND, text(steve));
        assertTrue(console("ping").contains(ONLY_PLAYERS));
        assertTrue(console("ping Alex").contains("The ping of Alex is 7ms."));
        t.cmd(alex, "ping");
        grant(alex, "hestia.ping");
        t.cmd(alex, "ping");
        t.cmd(alex, "ping Steve");
        assertEquals(NO_PERMS + "\nYour ping is 7ms.\n" + NO_PERMS, text(alex));
    }

    @Test
    void broadcastAlertList() {
        t.cmd(steve, "broadcast &cHi all");
        // Ampersand codes are translated, then stripped for comparison; the message gains a
        // trailing space.
        assertEquals("[Broadcast] Hi all ", text(alex));
        // sync-storage BungeeCord (the default): the alert is broadcast here only
        t.cmd(steve, "alert Local news");
        assertEquals("[Alert] Local news ", text(alex));
        t.cmd(steve, "broadcast");
        t.cmd(steve, "alert");
        assertTrue(text(steve).endsWith("Usage: /broadcast [Message]\nUsage: /alert [Message]"));
        t.cmd(alex, "broadcast hi");
        t.cmd(alex, "alert hi");
        t.cmd(alex, "list");
        assertEquals(NO_PERMS + "\n" + NO_PERMS + "\n" + NO_PERMS, text(alex));

        // /list: ranks by priority, a vanished player shown as [S] to staff only
        console("rank create Admin");
        console("rank priority Admin 100");
        console("setrank Steve Admin");
        t.cmd(steve, "vanish");
        text(steve);
        text(alex);
        t.cmd(steve, "list");
        // Vanished Steve is left out of the online count, 1/20, but shown to staff as [S].
        assertEquals("Online: 1/20\nRanks: Admin, Default\nPlayers: [S] Steve, Alex", text(steve));
        grant(alex, "hestia.list");
        t.cmd(alex, "list");
        // With the node, Alex sees the list without vanished Steve.
        assertEquals("Online: 1/20\nRanks: Admin, Default\nPlayers: Alex", text(alex));
    }

    @Test
    void alertOverRedis() throws Exception {
        // The default server from start is closed before the Redis-synced one replaces it.
        t.close();
        t = new TestServer("MySQL", "sync-storage", "Redis");
        steve = t.op("Steve");
        List<String> published = new CopyOnWriteArrayList<>();
        JedisPubSub sub = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                published.add(message);
            }
        };
        // subscribe blocks, so the listener runs on its own thread until unsubscribe.
        Thread thread = new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.subscribe(sub, "alert");
            }
        });
        thread.start();
        // Both this subscriber and the server's own alert listener must be subscribed, or the
        // publish could be missed.
        t.server.await(() -> sub.isSubscribed()
                && t.hestia.getRedisManager().getRedisListenerList().get("alert").getListener().isSubscribed(), 10000);
        text(steve);
        t.cmd(steve, "alert network news");
        // The published text keeps colour codes, §4 for the prefix and §f for the message, with
        // the trailing space.
        t.server.await(() -> published.contains("§4[Alert] §fnetwork news "), 10000);
        // Unsubscribing ends the blocking subscribe, and join waits up to 5 seconds for the
        // thread.
        sub.unsubscribe();
        thread.join(5000);
        // this server hears its own publish and broadcasts it
        t.awaitText(steve, "[Alert] network news");
    }
}
