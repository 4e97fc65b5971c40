/*
 * Exercises the punishment browsing menus against a test server for MySQL and mongodb storage:
 * /punishments with its aliases c and check, /staffhistory and /staffrollback. Punishments are
 * made either through commands (punish, which waits for the store) or written straight to the
 * store (issue). Tests then open menus, click slots through the server, and read titles and items
 * from the player's open inventory. The per-player filter lives in the static maps of
 * PunishmentsCMD and StaffHistoryCMD, whose entries tests remove when done. Menus swap
 * asynchronously, so reads go through shown or an await.
 */
package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.commands.punishments.PunishmentsCMD;
import me.quartz.hestia.commands.punishments.StaffHistoryCMD;
import me.quartz.hestia.data.system.punishment.Punishment;
import me.quartz.hestia.data.system.punishment.Type;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_8_R3.command.CraftConsoleSender;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** /punishments (c, check), /staffhistory, /staffrollback and their menus and chat prompts. */
class PunishmentMenuTest {

    /**
     * Full history of a player, read from whichever store the server was started with.
     */
    private static List<Punishment> history(TestServer t, UUID uuid) {
        return t.mysql() ? t.hestia.getPunishmentMySQL().getPunishmentHistory(uuid) : t.hestia.getPunishmentMongoDB().getPunishmentHistory(uuid);
    }

    /**
     * First entry of that type in history order, or null when the player has none.
     */
    private static Punishment byType(TestServer t, UUID uuid, Type type) {
        return history(t, uuid).stream().filter(p -> p.getType() == type).findFirst().orElse(null);
    }

    /** Runs a punishment command, waits until the target holds `count` punishments, then lets the second pass (the menus key entries by added date). */
    private static void punish(TestServer t, CommandSender staff, String line, UUID target, int count) throws InterruptedException {
        t.cmd(staff, line);
        // The count in the store, not a chat line, marks the command as done, so the next
        // punishment starts only after this one is stored.
        t.server.await(() -> history(t, target).size() == count, 10000);
        // Sleeps until just past the next whole second. At x ms into a second it sleeps 1010 - x,
        // landing 10 ms into the next second. For example, at 12.345 s it sleeps 665 ms to 13.010
        // s, so no two punishments share an added second.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
    }

    /** Stores punishments of these types issued by staff to target, oldest first, a second apart, with reasons r1, r2, ... */
    private static void issue(TestServer t, UUID staff, UUID target, Type... types) {
        for (int i = 0; i < types.length; i++) {
            // Entry i of n is dated (n - i) seconds ago; for three types that is 3 s, 2 s and 1 s
            // back, so the first type is the oldest.
            Punishment p = new Punishment(types[i], new Date(System.currentTimeMillis() - (types.length - i) * 1000L), null, "r" + (i + 1), target, staff);
            // Goes straight to the store and bypasses the commands.
            if (t.mysql()) t.hestia.getPunishmentMySQL().createHistory(p); else t.hestia.getPunishmentMongoDB().createHistory(p);
        }
    }

    private static String title(CraftPlayer p) {
        return p.getOpenInventory().getTopInventory().getTitle();
    }

    private static ItemStack item(CraftPlayer p, int slot) {
        return p.getOpenInventory().getItem(slot);
    }

    /** The item in a slot of the menu with this title if that menu is open (the view is read once: the plugin swaps menus meanwhile). */
    private static ItemStack shown(CraftPlayer p, String title, int slot) {
        // A view that becomes stale after the title check could give an item from a different
        // menu, hence the single read.
        InventoryView view = p.getOpenInventory();
        return title.equals(view.getTopInventory().getTitle()) ? view.getItem(slot) : null;
    }

    private static String lore(CraftPlayer p, int slot) {
        // Lore lines joined by newlines with colour codes stripped, so substring checks ignore
        // formatting. Throws if the slot is empty.
        return ChatColor.stripColor(String.join("\n", item(p, slot).getItemMeta().getLore()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void checkMenuFiltersClosesAndRemovesByChatReason(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            UUID a = alex.getUniqueId();
            // Each call waits for the running count: one after the warn, two after the mute.
            punish(t, steve, "warn Alex 1d rude", a, 1);
            // the mute comes from the console, stored with no executor
            punish(t, t.server.getConsole(), "mute Alex 1h spam", a, 2);
            // Green name and grey page marker; both entries fit on one page, hence [1/1].
            String check = ChatColor.GREEN + "Check Alex" + ChatColor.GRAY + " [1/1]";

            // All three labels must open the identical menu.
            for (String label : new String[]{"punishments", "c", "check"}) {
                t.cmd(steve, label + " Alex");
                assertEquals(check, title(steve), label);
            }
            // Slot 0 and slot 8 are the previous and next page buttons, 4 the filter head and 40
            // the close button; panes fill the border row.
            assertEquals(Material.TORCH, item(steve, 0).getType());
            assertEquals(Material.SKULL_ITEM, item(steve, 4).getType());
            assertEquals(Material.TORCH, item(steve, 8).getType());
            assertEquals(Material.REDSTONE_BLOCK, item(steve, 40).getType());
            assertEquals(Material.STAINED_GLASS_PANE, item(steve, 36).getType());
            // newest first: the mute, then the warn; both active
            assertTrue(ChatColor.stripColor(item(steve, 9).getItemMeta().getDisplayName()).startsWith("MUTE (#"));
            assertTrue(ChatColor.stripColor(item(steve, 10).getItemMeta().getDisplayName()).startsWith("WARN (#"));
            // Durability 13 marks an active entry; the same slot reads 14 after the removal
            // further down.
            assertEquals(13, item(steve, 9).getDurability());
            assertTrue(lore(steve, 10).contains("Added By: Steve") && lore(steve, 10).contains("Reason: rude")
                    && lore(steve, 10).contains("Click to remove this grant."), lore(steve, 10));
            // Nothing past the two entries.
            assertNull(item(steve, 11));

            // next page on the only page: stays
            t.server.click(steve, 8);
            // Sleep and flush give a page change time to happen before the title is checked.
            Thread.sleep(300);
            t.server.flush();
            assertEquals(check, title(steve));

            // the head steps the filter All -> Blacklist and reopens the menu through /c
            t.server.click(steve, 4);
            // The map holds Steve's chosen filter. Waiting on it and then on the reopened head
            // keeps the test from reading the old menu.
            t.server.await(() -> PunishmentsCMD.getPlayersType().get(steve) == Type.BLACKLIST, 10000);
            t.server.await(() -> { ItemStack head = shown(steve, check, 4); return head != null && head.getItemMeta().getLore().contains(ChatColor.GREEN + "» Blacklist"); }, 10000);
            // Alex has no blacklist, so the first entry slot is empty.
            assertNull(item(steve, 9));
            // Two more clicks step Blacklist to Ban to Mute; with Mute chosen only the mute is
            // listed, not the warn.
            for (Type next : new Type[]{Type.BAN, Type.MUTE}) {
                t.server.click(steve, 4);
                t.server.await(() -> PunishmentsCMD.getPlayersType().get(steve) == next, 10000);
            }
            t.server.await(() -> shown(steve, check, 9) != null, 10000);
            assertTrue(item(steve, 9).getItemMeta().getDisplayName().contains("MUTE"));
            assertNull(item(steve, 10));
            // Cleared by hand so the filter does not carry into later opens or tests.
            PunishmentsCMD.getPlayersType().remove(steve);

            // close button
            t.server.click(steve, 40);
            // Any title other than a Check menu means the close worked.
            t.server.await(() -> !title(steve).startsWith(ChatColor.GREEN + "Check "), 10000);

            // an active entry asks for a reason; the next chat line lifts it and reopens the menu
            t.cmd(steve, "check Alex");
            // Drains earlier output so awaitText only matches the prompt this click causes.
            TestServer.text(steve);
            // Slot 9 is the newest entry, the still-active mute.
            t.server.click(steve, 9);
            t.awaitText(steve, "Type the reason for removing this punishment in chat.");
            // The menu closes while the chat reason is awaited.
            t.server.await(() -> !title(steve).startsWith(ChatColor.GREEN + "Check "), 10000);
            // The chat line is consumed as the reason and, as checked below, never reaches Alex.
            t.server.chat(steve, "appeal accepted");
            t.awaitText(steve, "Removed the punishment of Alex.");
            t.server.await(() -> check.equals(title(steve)), 10000);
            // Removal date, reason and remover are awaited together since any of them may land
            // last.
            t.server.await(() -> byType(t, a, Type.MUTE).getUnbanned() != null
                    && "appeal accepted".equals(byType(t, a, Type.MUTE).getUnbanned_reason())
                    && steve.getUniqueId().equals(byType(t, a, Type.MUTE).getUnbanner()), 10000);
            // Only the clicked entry is lifted; the warn stays active.
            assertNull(byType(t, a, Type.WARN).getUnbanned());
            assertFalse(alex.getMessages().stream().anyMatch(m -> m.contains("appeal accepted")));
            // The removal is stored by three writes on threads of their own; the menu the chat line reopened may predate them.
            t.cmd(steve, "check Alex");
            // Durability 14 is the removed look that the freshly opened menu must show.
            t.server.await(() -> { ItemStack entry = shown(steve, check, 9); return entry != null && entry.getDurability() == 14; }, 10000);
            assertTrue(lore(steve, 9).contains("Removed By: Steve") && lore(steve, 9).contains("Removed Reason: appeal accepted"), lore(steve, 9));
            t.noErrors();
        }
    }

    @Test
    void checkMenuPages() throws Exception {
        // MySQL only, since paging does not depend on the store.
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve");
            UUID a = t.join("Alex").getUniqueId();
            // 28 mutes, each in its own second. A page lists 27 (slots 9 to 35), so the newest,
            // m28, sits at 9, m2 at 35, and m1 goes to page 2.
            for (int i = 1; i <= 28; i++) punish(t, steve, "mute Alex 1h m" + i, a, i);
            String page1 = ChatColor.GREEN + "Check Alex" + ChatColor.GRAY + " [1/2]", page2 = ChatColor.GREEN + "Check Alex" + ChatColor.GRAY + " [2/2]";
            t.cmd(steve, "c Alex");
            assertEquals(page1, title(steve));
            // The word boundary keeps "m2" from matching m20 to m28, and "m1" later from matching
            // m10 onwards.
            assertTrue(lore(steve, 9).matches("(?s).*Reason: m28\\b.*") && lore(steve, 35).matches("(?s).*Reason: m2\\b.*"), lore(steve, 35));
            // The next button on page 1 of 2 does move on, unlike on a single page.
            t.server.click(steve, 8);
            t.server.await(() -> shown(steve, page2, 9) != null, 10000);
            assertTrue(lore(steve, 9).matches("(?s).*Reason: m1\\b.*"), lore(steve, 9));
            assertNull(item(steve, 10));
            // The previous button at slot 0 returns to page 1 with the newest entry first again.
            t.server.click(steve, 0);
            t.server.await(() -> shown(steve, page1, 35) != null, 10000);
            assertTrue(lore(steve, 9).matches("(?s).*Reason: m28\\b.*"));
            t.noErrors();
        }
    }

    @Test
    void staffHistoryPages() throws Exception {
        try (TestServer t = new TestServer("MySQL", "punishment.warn-punish", 0)) {
            CraftPlayer steve = t.op("Steve");
            UUID a = t.join("Alex").getUniqueId();
            // 28 warns straight into MySQL; w1 is dated 27 s back and w28 now, so w28 opens page 1
            // and w1 alone fills page 2.
            for (int i = 1; i <= 28; i++) t.hestia.getPunishmentMySQL().createHistory(new Punishment(Type.WARN, new Date(System.currentTimeMillis() - (28 - i) * 1000L), null, "w" + i, a, steve.getUniqueId()));
            String page1 = ChatColor.GREEN + "History Steve" + ChatColor.GRAY + " [1/2]", page2 = ChatColor.GREEN + "History Steve" + ChatColor.GRAY + " [2/2]";
            t.cmd(steve, "staffhistory Steve");
            assertEquals(page1, title(steve));
            // Same paging as the check menu, here over entries the staff member issued.
            t.server.click(steve, 8);
            t.server.await(() -> shown(steve, page2, 9) != null, 10000);
            assertTrue(lore(steve, 9).matches("(?s).*Reason: w1\\b.*"), lore(steve, 9));
            t.server.click(steve, 0);
            t.server.await(() -> shown(steve, page1, 35) != null, 10000);
            assertTrue(lore(steve, 9).matches("(?s).*Reason: w28\\b.*") && lore(steve, 35).matches("(?s).*Reason: w2\\b.*"), lore(steve, 35));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void staffHistoryHeadStepsTheTypeFilter(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            // A ban then a mute, the mute newest, both issued by Steve to Alex.
            issue(t, steve.getUniqueId(), t.join("Alex").getUniqueId(), Type.BAN, Type.MUTE);
            String history = ChatColor.GREEN + "History Steve" + ChatColor.GRAY + " [1/1]";
            t.cmd(steve, "staffhistory Steve");
            // All -> Blacklist: the menu reopens through /staffhistory with nothing listed
            t.server.click(steve, 4);
            t.server.await(() -> { ItemStack head = shown(steve, history, 4); return head != null && head.getItemMeta().getLore().contains(ChatColor.GREEN + "» Blacklist"); }, 10000);
            assertNull(item(steve, 9));
            for (Type next : new Type[]{Type.BAN, Type.MUTE}) {
                t.server.click(steve, 4);
                t.server.await(() -> StaffHistoryCMD.getPlayersType().get(steve) == next, 10000);
            }
            // After Ban and then Mute, only the mute remains, alone at slot 9.
            t.server.await(() -> { ItemStack entry = shown(steve, history, 9); return entry != null && entry.getItemMeta().getDisplayName().contains("MUTE"); }, 10000);
            assertNull(item(steve, 10));
            StaffHistoryCMD.getPlayersType().remove(steve);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void staffHistoryLaterPagesKeepTheFilterAndControls(String storage) throws Exception {
        try (TestServer t = new TestServer(storage, "punishment.warn-punish", 0)) {
            CraftPlayer steve = t.op("Steve");
            // 27 kicks, the oldest, then 28 warns with reasons r28 to r55. With the filter on Warn
            // the kicks must not count, leaving 28 entries: 27 on page 1 and r28 on page 2.
            Type[] types = new Type[55];
            Arrays.fill(types, 0, 27, Type.KICK);
            Arrays.fill(types, 27, 55, Type.WARN);
            issue(t, steve.getUniqueId(), t.join("Alex").getUniqueId(), types);
            // Set before opening so that the very first render is already filtered.
            StaffHistoryCMD.getPlayersType().put(steve, Type.WARN);
            t.cmd(steve, "staffhistory Steve");
            assertEquals(ChatColor.GREEN + "History Steve" + ChatColor.GRAY + " [1/2]", title(steve));
            // 28 warns: page 2 of 2 holds only the oldest warn and its punished player, under the same head and close button
            t.server.click(steve, 8);
            t.server.await(() -> shown(steve, ChatColor.GREEN + "History Steve" + ChatColor.GRAY + " [2/2]", 9) != null, 10000);
            assertTrue(lore(steve, 9).contains("Reason: r28") && lore(steve, 9).contains("Banned Player: Alex"), lore(steve, 9));
            // Slot 10 holds a pane, so later pages keep the filler around a lone entry.
            assertEquals(Material.STAINED_GLASS_PANE, item(steve, 10).getType());
            assertTrue(item(steve, 4).getItemMeta().getLore().contains(ChatColor.GREEN + "» Warn"));
            t.server.click(steve, 40);
            t.server.await(() -> !title(steve).startsWith(ChatColor.GREEN + "History "), 10000);
            StaffHistoryCMD.getPlayersType().remove(steve);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void staffHistoryListsIssuedAndRemovesByChatReason(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer carl = t.op("Carl");
            UUID a = t.join("Alex").getUniqueId();
            // Steve issues the warn and Carl the mute, so Steve's history should list only the
            // warn.
            punish(t, steve, "warn Alex 1d rude", a, 1);
            punish(t, carl, "mute Alex 1h spam", a, 2);

            t.cmd(steve, "staffhistory Steve");
            assertEquals(ChatColor.GREEN + "History Steve" + ChatColor.GRAY + " [1/1]", title(steve));
            assertTrue(ChatColor.stripColor(item(steve, 9).getItemMeta().getDisplayName()).startsWith("WARN (#"));
            assertTrue(lore(steve, 9).contains("Added To: Alex") && lore(steve, 9).contains("Reason: rude"), lore(steve, 9));
            assertNull(item(steve, 10));

            TestServer.text(steve);
            // An active entry here prompts for a reason the same way as the check menu.
            t.server.click(steve, 9);
            t.awaitText(steve, "Type the reason for removing this punishment in chat.");
            t.server.chat(steve, "wrong player");
            t.awaitText(steve, "Removed the punishment of Alex.");
            t.server.await(() -> "wrong player".equals(byType(t, a, Type.WARN).getUnbanned_reason())
                    && steve.getUniqueId().equals(byType(t, a, Type.WARN).getUnbanner()), 10000);
            assertNull(byType(t, a, Type.MUTE).getUnbanned());
            // After the removal it is Alex's Check menu that reopens, not Steve's history.
            t.server.await(() -> (ChatColor.GREEN + "Check Alex" + ChatColor.GRAY + " [1/1]").equals(title(steve)), 10000);
            // the removed warn stays listed
            t.cmd(steve, "staffhistory Steve");
            // The removed warn stays listed with the removed durability 14.
            assertEquals(14, item(steve, 9).getDurability());
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void staffRollbackDeletesWhatTheStaffMemberIssued(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer carl = t.op("Carl");
            UUID a = t.join("Alex").getUniqueId();
            UUID b = t.join("Bob").getUniqueId();
            // Steve punishes two different players and Carl punishes one; a rollback of Steve must
            // touch only Steve's two.
            punish(t, steve, "warn Alex 1d rude", a, 1);
            punish(t, steve, "mute Bob 1h spam", b, 1);
            punish(t, carl, "mute Alex 1h spam", a, 2);
            TestServer.text(steve);

            // A time that cannot be read gives no output at all.
            t.cmd(steve, "staffrollback Steve nonsense");
            assertEquals("", TestServer.text(steve));

            t.cmd(steve, "staffrollback Steve 1h");
            t.awaitText(steve, "Rolled back");
            String text = TestServer.text(steve);
            // Both of Steve's punishments fall within the last hour, so the count is 2.
            assertTrue(text.startsWith("Rolling back punishments...\nRolled back 2 punishments by Steve since "), text);
            // The entries are deleted, not marked removed: Alex keeps only Carl's mute and Bob has
            // nothing left.
            t.server.await(() -> history(t, a).size() == 1 && history(t, b).isEmpty(), 10000);
            assertEquals(carl.getUniqueId(), history(t, a).get(0).getExecutor());
            t.noErrors();
        }
    }

    @Test
    void errorPaths() throws Exception {
        try (TestServer t = new TestServer("MySQL")) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer bob = t.join("Bob");
            CraftConsoleSender console = t.server.getConsole();
            // Each row pairs the command line that should print usage with the usage text
            // expected.
            String[][] cases = {
                    {"punishments", "/punishments [Player]"},
                    {"staffhistory", "/staffhistory [Player]"},
                    {"staffrollback Steve", "/staffrollback [Player] [Time]"}};
            for (String[] c : cases) {
                // The first word is the bare command label used for the other cases.
                String cmd = c[0].split(" ")[0];
                t.cmd(bob, cmd + " Steve 1h");
                assertEquals("You do not have permission to do this.", TestServer.text(bob), cmd);
                // Console output is read straight from its message list rather than drained, so it
                // is cleared by hand first.
                console.clearMessages();
                t.cmd(console, cmd + " Steve 1h");
                assertEquals("Only players can do this.", ChatColor.stripColor(String.join("\n", console.getMessages())), cmd);
                t.cmd(steve, c[0]);
                assertEquals("Usage: " + c[1], TestServer.text(steve), cmd);
                t.cmd(steve, cmd + " Nobody 1h");
                assertEquals("Player Nobody not found.", TestServer.text(steve), cmd);
                // Menu titles start with green, so a different title shows that no menu opened for
                // the unknown name.
                assertFalse(title(steve).startsWith(ChatColor.GREEN.toString()), cmd);
            }
            t.noErrors();
        }
    }
}
