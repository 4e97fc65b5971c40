/*
 * Runs the /rank command family end to end on a TestServer, once for each storage backend (MySQL
 * and mongodb) in every parameterized test. Each test opens its own server in try-with-resources
 * and sends commands as players or the console. It then checks two things: chat or console text,
 * compared right after the command, and rank or profile state in storage, which is written later
 * and so is polled with server.await under a timeout. Helpers pull click commands out of chat
 * components, drain console output, walk the /confirm prompts from /rank info, and create a rank
 * and wait until it is stored. Every test ends with noErrors.
 */
package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.rank.RankHistory;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Ranks: /rank and its subcommands, live permissions of online holders, the /confirm rank prompts, holders of renamed or deleted ranks, updaterank over Redis after a rename or delete. */
class RankTest {

    /**
     * Exact refusal line for a sender lacking the needed node; tests join several with \n and
     * compare the whole text, so each refused command adds one line.
     */
    private static final String NO_PERMS = "You do not have permission to do this.";

    /** Every click command in the chat components the player received. */
    private static List<String> clicks(CraftPlayer p) {
        List<String> out = new ArrayList<>();
        // Walks every received component depth first, so a button nested in the extra list of a
        // line is still found, in the order the components arrived.
        for (BaseComponent c : p.getComponents()) collect(c, out);
        return out;
    }

    private static void collect(BaseComponent c, List<String> out) {
        // The component's own click value is added before its children are visited, so a parent's
        // command comes before those of its extra components; components without a click event add
        // nothing.
        if (c.getClickEvent() != null) out.add(c.getClickEvent().getValue());
        if (c.getExtra() != null) for (BaseComponent e : c.getExtra()) collect(e, out);
    }

    private static String console(TestServer t) {
        // Colors are stripped so assertions compare plain text, and lines are joined with \n;
        // clearing afterwards makes each call return only what was logged since the previous call,
        // which is how an empty result proves the console printed nothing.
        String text = t.server.getConsole().getMessages().stream().map(ChatColor::stripColor).collect(Collectors.joining("\n"));
        t.server.getConsole().clearMessages();
        return text;
    }

    /** /rank info Admin, a click on the button, then on the /confirm question: that question and what followed. */
    private static String confirm(TestServer t, CraftPlayer p, String button) {
        t.cmd(p, "rank info Admin");
        assertTrue(p.clickChat(button));
        assertTrue(p.clickChat("Are you sure"));
        String text = TestServer.text(p);
        // Keeps only what follows the info output's button line: the marker "[Delete] [Clear]\n"
        // is 8 + 1 + 7 + 1 = 17 characters, so index + 17 leaves just the confirm question and the
        // result of the confirmed command.
        return text.substring(text.indexOf("[Delete] [Clear]\n") + 17);
    }

    private static void create(TestServer t, CraftPlayer p, String name) {
        t.cmd(p, "rank create " + name);
        // Polls storage for up to 5000 ms, then reads the chat so the creation reply does not leak
        // into the caller's next assertion.
        t.server.await(() -> t.storedRank(name) != null, 5000);
        TestServer.text(p);
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void helpAndTabCompletion(String storage) throws Exception {
        // try-with-resources closes the server even when an assertion fails, so each storage run
        // starts from a fresh server.
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            // Reading both players' text here discards what they got on joining, so later equality
            // checks see only command replies.
            TestServer.text(steve);
            TestServer.text(alex);

            t.cmd(steve, "rank");
            String help = TestServer.text(steve);
            assertTrue(help.startsWith("Rank commands:\n/rank create <rank>\n/rank delete <rank>"), help);
            // 21 lines: the "Rank commands:" header plus 20 usage lines, matching the 20
            // subcommands offered by tab completion below.
            assertEquals(21, help.split("\n").length);
            t.cmd(steve, "rank foo");
            // For a holder of the permission, an unknown subcommand prints the same help as bare
            // /rank.
            assertEquals(help, TestServer.text(steve));
            t.cmd(alex, "rank");
            t.cmd(alex, "rank foo");
            // Without permission, both the bare command and the unknown subcommand get the refusal
            // instead of the help.
            assertEquals(NO_PERMS + "\n" + NO_PERMS, TestServer.text(alex));

            create(t, steve, "Admin");
            assertEquals(20, t.server.tabComplete(steve, "rank ").size());
            assertEquals(List.of("info", "inherit", "italic"), t.server.tabComplete(steve, "rank i"));
            // Once a subcommand is typed, its next argument completes to rank names, here both
            // existing ranks.
            assertEquals(List.of("Admin", "Default"), t.server.tabComplete(steve, "rank info "));
            // The lower-case prefix "a" still matches "Admin", so rank-name completion ignores
            // case.
            assertEquals(List.of("Admin"), t.server.tabComplete(steve, "rank addperm a"));
            // create takes a new name and list takes no argument, so neither completes anything,
            // nor does a third argument to info.
            assertEquals(List.of(), t.server.tabComplete(steve, "rank create "));
            assertEquals(List.of(), t.server.tabComplete(steve, "rank list "));
            assertEquals(List.of(), t.server.tabComplete(steve, "rank info Admin "));
            // no hestia.rank: nothing; otherwise only the subcommands held as hestia.rank.<sub>
            assertEquals(List.of(), t.server.tabComplete(alex, "rank "));
            alex.addAttachment(t.hestia).setPermission("hestia.rank", true);
            alex.addAttachment(t.hestia).setPermission("hestia.rank.info", true);
            alex.addAttachment(t.hestia).setPermission("hestia.rank.italic", true);
            // Alex holds hestia.rank plus two subcommand nodes and is offered exactly those two
            // subcommands.
            assertEquals(List.of("info", "italic"), t.server.tabComplete(alex, "rank "));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void createListDelete(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            TestServer.text(steve);
            TestServer.text(alex);

            t.cmd(steve, "rank create Admin");
            // The reply comes at once while the stored copy is written later, so the store check
            // that follows polls.
            assertEquals("Rank Admin has been created.", TestServer.text(steve));
            t.server.await(() -> t.storedRank("Admin") != null, 5000);
            Rank admin = t.storedRank("Admin");
            // A new rank starts at priority 10, gray, with "&7" as both prefix and suffix, and
            // with no permissions or inheritances.
            assertEquals(10, admin.getPriority());
            assertEquals(ChatColor.GRAY, admin.getColor());
            assertEquals("&7", admin.getPrefix());
            assertEquals("&7", admin.getSuffix());
            assertTrue(admin.getPermissions().isEmpty() && admin.getInheritance().isEmpty());

            t.cmd(steve, "rank list");
            // Clicking an entry runs its info, so the captured text holds the list followed by
            // Admin's info lines.
            assertTrue(steve.clickChat("Admin (10)"));
            String list = TestServer.text(steve);
            assertTrue(list.startsWith("Ranks (2):\nAdmin (10)\nDefault (0)\nRank: Admin\nPrefix: \nSuffix: \nPriority: 10"), list);

            t.cmd(steve, "rank delete Admin");
            assertEquals("Rank Admin has been deleted.", TestServer.text(steve));
            // Deletion also reaches storage later, so the absence is polled before info is asked
            // to report the rank missing.
            t.server.await(() -> t.storedRank("Admin") == null, 5000);
            t.cmd(steve, "rank info Admin");
            assertEquals("Rank Admin does not exist.", TestServer.text(steve));

            // error paths
            t.cmd(steve, "rank create admin2");
            t.server.await(() -> t.storedRank("admin2") != null, 5000);
            // Refused because admin2 exists, so the existence check compares names without case.
            t.cmd(steve, "rank create ADMIN2");
            t.cmd(steve, "rank create");
            t.cmd(steve, "rank delete Default");
            t.cmd(steve, "rank delete Nope");
            t.cmd(steve, "rank delete");
            // Replies arrive in command order, one line each; the Default rank is refused
            // deletion, and the next check confirms it is still stored.
            assertEquals("Rank admin2 has been created.\nRank ADMIN2 already exists.\nUsage: /rank create [Rank]\n"
                    + "Rank Default is the default rank and cannot be deleted.\nRank Nope does not exist.\nUsage: /rank delete [Rank]",
                    TestServer.text(steve));
            assertNotNull(t.storedRank("Default"));
            // Each of the three commands needs its own node, so Alex gets three refusals.
            for (String line : new String[]{"rank create X", "rank delete admin2", "rank list"}) t.cmd(alex, line);
            assertEquals(NO_PERMS + "\n" + NO_PERMS + "\n" + NO_PERMS, TestServer.text(alex));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void infoAndConfirmPrompts(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            create(t, steve, "Admin");
            create(t, steve, "Mod");
            t.cmd(steve, "rank addperm Admin a.one");
            t.cmd(steve, "rank addperm Admin a.two");
            // Arguments are parent then child: "inherit Mod Admin" makes Admin inherit Mod, as the
            // awaited check shows.
            t.cmd(steve, "rank inherit Mod Admin");
            t.server.await(() -> t.storedRank("Admin").getInheritance().contains("Mod"), 5000);
            TestServer.text(steve);
            TestServer.text(alex);

            t.cmd(steve, "rank info Admin");
            // Buttons come in display order: one delperm per permission, one uninherit per
            // inherited rank, then delete and clear.
            assertEquals(List.of("/confirm delperm Admin a.one", "/confirm delperm Admin a.two", "/confirm uninherit Mod Admin",
                    "/confirm deleterank Admin", "/confirm clearrank Admin"), clicks(steve));
            // Each permission and each inheritance carries a (✘) button, and the counts in
            // brackets match the list lengths.
            assertEquals("Rank: Admin\nPrefix: \nSuffix: \nPriority: 10\nColor: Admin\nPermissions (2):\n(✘) a.one, (✘) a.two\n"
                    + "Inheritances (1):\n(✘) Mod\n[Delete] [Clear]", TestServer.text(steve));
            t.cmd(t.server.getConsole(), "rank info Admin");
            // The console receives the same permission and inheritance lines; only a contains
            // check is made on its output.
            assertTrue(console(t).contains("Permissions (2):\n(✘) a.one, (✘) a.two\nInheritances (1):\n(✘) Mod"));

            // each ✘ / button asks through /confirm, whose green line runs the /rank command
            assertEquals("Are you sure you want to uninherit this rank?\nRank Admin no longer inherits Mod.", confirm(t, steve, "✘"));
            t.server.await(() -> t.storedRank("Admin").getInheritance().isEmpty(), 5000);
            assertEquals("Are you sure you want to delete this permission?\nRemoved a.one from rank Admin.", confirm(t, steve, "✘"));
            t.server.await(() -> t.storedRank("Admin").getPermissions().equals(List.of("a.two")), 5000);
            // Checked by prefix only, since the reply to a clear can go on past its first line.
            assertTrue(confirm(t, steve, "[Clear]").startsWith("Are you sure you want to clear this rank?\nCleared the permissions of Admin."));
            t.server.await(() -> t.storedRank("Admin").getPermissions().isEmpty(), 5000);
            // Delete comes last because afterwards Admin no longer exists for info to show.
            assertEquals("Are you sure you want to delete this rank?\nRank Admin has been deleted.", confirm(t, steve, "[Delete]"));
            t.server.await(() -> t.storedRank("Admin") == null, 5000);

            // error paths: unknown rank, usage, no permission; /confirm is silent for the console and without permission
            t.cmd(steve, "rank info Nope");
            t.cmd(steve, "rank info");
            assertEquals("Rank Nope does not exist.\nUsage: /rank info [Rank]", TestServer.text(steve));
            t.cmd(alex, "rank info Mod");
            assertEquals(NO_PERMS, TestServer.text(alex));
            // Every /confirm form is sent both by Alex, who lacks the nodes, and by the console;
            // neither may produce any output.
            for (String line : new String[]{"confirm deleterank Mod", "confirm clearrank Mod", "confirm delperm Mod x", "confirm uninherit Mod Default"}) {
                t.cmd(alex, line);
                t.cmd(t.server.getConsole(), line);
            }
            assertEquals("", TestServer.text(alex));
            assertEquals("", console(t));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void permissionsReachOnlineHolders(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            // Profiles load asynchronously; waiting until Alex's is loaded means the rank changes
            // below have an online holder to update.
            t.server.await(() -> t.hestia.getProfiles().stream().anyMatch(p -> p != null && p.getName().equals("Alex")), 10000);
            create(t, steve, "Helper");
            TestServer.text(alex);

            // holders get the node on the main thread, not from another thread during its tick
            assertFalse(t.server.sync(() -> { t.server.command(steve, "rank addperm Default p.one"); Thread.sleep(300); return alex.hasPermission("p.one"); }));
            assertEquals("Added p.one to rank Default.", TestServer.text(steve));
            t.server.await(() -> alex.hasPermission("p.one"), 5000);
            // The in-memory node and the stored list are checked separately, since each is updated
            // on its own schedule.
            t.server.await(() -> t.storedRank("Default").getPermissions().equals(List.of("p.one")), 5000);

            t.cmd(steve, "rank addperm Helper h.one");
            t.cmd(steve, "rank inherit Helper Default");
            assertEquals("Added h.one to rank Helper.\nRank Default now inherits Helper.", TestServer.text(steve));
            // Alex holds Default, which now inherits Helper, so Helper's h.one reaches him.
            t.server.await(() -> alex.hasPermission("h.one"), 5000);
            t.server.await(() -> t.storedRank("Default").getInheritance().equals(List.of("Helper")), 5000);
            // a node added to an inherited rank reaches the holders of the inheriting rank
            t.cmd(steve, "rank addperm Helper h.two");
            t.server.await(() -> alex.hasPermission("h.two"), 5000);

            t.cmd(steve, "rank uninherit Helper Default");
            assertEquals("Added h.two to rank Helper.\nRank Default no longer inherits Helper.", TestServer.text(steve));
            // Uninheriting removes every node that came only through Helper, both h.one and the
            // later h.two.
            t.server.await(() -> !alex.hasPermission("h.one") && !alex.hasPermission("h.two"), 5000);
            t.server.await(() -> t.storedRank("Default").getInheritance().isEmpty(), 5000);

            t.cmd(steve, "rank delperm Default p.one");
            assertEquals("Removed p.one from rank Default.", TestServer.text(steve));
            t.server.await(() -> !alex.hasPermission("p.one"), 5000);
            t.server.await(() -> t.storedRank("Default").getPermissions().isEmpty(), 5000);

            // error paths
            t.cmd(steve, "rank addperm Helper h.one");
            t.cmd(steve, "rank delperm Default p.one");
            t.cmd(steve, "rank addperm Nope x");
            t.cmd(steve, "rank delperm Nope x");
            t.cmd(steve, "rank addperm Default");
            t.cmd(steve, "rank delperm Default");
            // Duplicate adds, removal of an absent node, unknown ranks and missing arguments each
            // get their own line, in command order.
            assertEquals("Rank Helper already has h.one.\nRank Default does not have p.one.\nRank Nope does not exist.\n"
                    + "Rank Nope does not exist.\nUsage: /rank addperm [Rank] [Permission]\nUsage: /rank delperm [Rank] [Permission]",
                    TestServer.text(steve));
            // Helper was uninherited above, so the first inherit succeeds again and the second is
            // refused as a duplicate.
            t.cmd(steve, "rank inherit Helper Default");
            t.cmd(steve, "rank inherit Helper Default");
            // With the arguments reversed, the check runs the other way: Helper does not inherit
            // Default.
            t.cmd(steve, "rank uninherit Default Helper");
            t.cmd(steve, "rank inherit Nope Default");
            t.cmd(steve, "rank uninherit Helper Nope");
            t.cmd(steve, "rank inherit Helper");
            t.cmd(steve, "rank uninherit Helper");
            assertEquals("Rank Default now inherits Helper.\nRank Default already inherits Helper.\nRank Helper does not inherit Default.\n"
                    + "Rank Nope does not exist.\nRank Nope does not exist.\nUsage: /rank inherit [Rank] [Rank]\n"
                    + "Usage: /rank uninherit [Rank] [Rank]", TestServer.text(steve));
            for (String line : new String[]{"rank addperm Default x", "rank delperm Default x", "rank inherit Helper Default", "rank uninherit Helper Default"}) {
                t.cmd(alex, line);
            }
            assertEquals(String.join("\n", NO_PERMS, NO_PERMS, NO_PERMS, NO_PERMS), TestServer.text(alex));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void bungeePermsCopyAndClear(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            create(t, steve, "Mod");
            TestServer.text(alex);

            t.cmd(steve, "rank addbungeeperm Mod b.one");
            t.server.await(() -> t.storedRank("Mod").getBpermissions().equals(List.of("b.one")), 5000);
            t.cmd(steve, "rank addbungeeperm Mod b.one");
            t.cmd(steve, "rank delbungeeperm Mod b.one");
            t.server.await(() -> t.storedRank("Mod").getBpermissions().isEmpty(), 5000);
            t.cmd(steve, "rank delbungeeperm Mod b.one");
            // Bungee permissions use the same reply wording as normal ones but are kept in a
            // separate list; the next check shows the normal permissions untouched.
            assertEquals("Added b.one to rank Mod.\nRank Mod already has b.one.\nRemoved b.one from rank Mod.\nRank Mod does not have b.one.",
                    TestServer.text(steve));
            assertTrue(t.storedRank("Mod").getPermissions().isEmpty());

            t.cmd(steve, "rank addperm Default m.one");
            t.cmd(steve, "rank addperm Mod m.one");
            t.cmd(steve, "rank addperm Mod m.two");
            // Makes Mod inherit Default.
            t.cmd(steve, "rank inherit Default Mod");
            TestServer.text(steve);
            // Copies from the first rank into the second: Default held m.one, Mod holds m.one and
            // m.two, and Default ends with m.one, m.two, so a node already present is not added
            // twice.
            t.cmd(steve, "rank addpermsfrom Mod Default");
            assertEquals("Copied the permissions of Mod to Default.", TestServer.text(steve));
            t.server.await(() -> t.storedRank("Default").getPermissions().equals(List.of("m.one", "m.two")), 5000);
            t.server.await(() -> alex.hasPermission("m.two"), 5000);

            // a holder of the cleared rank loses its nodes and those of the rank it inherited
            t.cmd(steve, "rank addperm Default d.one");
            t.cmd(steve, "setrank Alex Mod");
            // Alex now holds Mod, getting m.one from Mod and d.one through Mod's inheritance of
            // Default.
            t.server.await(() -> alex.hasPermission("m.one") && alex.hasPermission("d.one"), 5000);
            TestServer.text(steve);
            t.cmd(steve, "rank clear Mod");
            // Alex loses m.one even though Default still has it, because Mod no longer inherits
            // Default and Alex holds only Mod.
            t.server.await(() -> !alex.hasPermission("m.one") && !alex.hasPermission("d.one"), 5000);
            // Clicking [Show] appends the list of removed inheritances to the clear replies.
            assertTrue(steve.clickChat("Show"));
            assertEquals("Cleared the permissions of Mod. [Show]\nCleared the inheritances of Mod. [Show]\nRemoved Inheritances:\n- Default",
                    TestServer.text(steve));
            t.server.await(() -> t.storedRank("Mod").getPermissions().isEmpty() && t.storedRank("Mod").getInheritance().isEmpty(), 5000);
            // showp lists the permissions removed by that clear, m.one and m.two, although Mod is
            // now empty.
            t.cmd(steve, "rank clear Mod showp");
            assertEquals("Removed Permissions:\n- m.one\n- m.two", TestServer.text(steve));

            // error paths
            t.cmd(steve, "rank addbungeeperm Nope x");
            t.cmd(steve, "rank delbungeeperm Mod");
            t.cmd(steve, "rank addpermsfrom Nope Default");
            t.cmd(steve, "rank addpermsfrom Mod Nope");
            t.cmd(steve, "rank addpermsfrom Mod");
            t.cmd(steve, "rank clear Nope");
            t.cmd(steve, "rank clear");
            assertEquals("Rank Nope does not exist.\nUsage: /rank delbungeeperm [Rank] [Permission]\nRank Nope does not exist.\n"
                    + "Rank Nope does not exist.\nUsage: /rank addpermsfrom [Rank] [Rank]\nRank Nope does not exist.\nUsage: /rank clear [Rank]",
                    TestServer.text(steve));
            for (String line : new String[]{"rank addbungeeperm Mod x", "rank delbungeeperm Mod x", "rank addpermsfrom Mod Default", "rank clear Default"}) {
                t.cmd(alex, line);
            }
            assertEquals(String.join("\n", NO_PERMS, NO_PERMS, NO_PERMS, NO_PERMS), TestServer.text(alex));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void styleNameAndDefault(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            create(t, steve, "Admin");
            TestServer.text(alex);

            // writes to one rank in the same tick all land
            t.server.sync(() -> { for (String line : new String[]{"rank bold Admin", "rank italic Admin", "rank color Admin dark_red",
                    "rank prefix Admin &c[Admin] x", "rank suffix Admin &7*", "rank priority Admin 50"}) t.server.command(steve, line); return null; });
            // Replies show the prefix and suffix without color codes, keep a multi-word prefix
            // whole, and show the color by the rank's name.
            assertEquals("Bold for Admin set to true.\nItalic for Admin set to true.\nColor of Admin set to Admin.\n"
                    + "Prefix of Admin set to [Admin] x.\nSuffix of Admin set to *.\nPriority of Admin set to 50.", TestServer.text(steve));
            t.server.await(() -> {
                Rank r = t.storedRank("Admin");
                // Stored prefix and suffix have their & codes turned into § codes.
                return r.isBold() && r.isItalic() && r.getColor() == ChatColor.DARK_RED && r.getPrefix().equals("§c[Admin] x")
                        && r.getSuffix().equals("§7*") && r.getPriority() == 50;
            }, 5000);

            t.cmd(steve, "rank rename Admin Boss");
            assertEquals("Rank Admin has been renamed to Boss.", TestServer.text(steve));
            t.server.await(() -> t.storedRank("Admin") == null && t.storedRank("Boss") != null, 5000);
            // Renaming keeps the rank's other fields, here priority 50.
            assertEquals(50, t.storedRank("Boss").getPriority());

            t.cmd(steve, "rank setdefault Boss");
            assertEquals("Rank Boss is now the default rank.", TestServer.text(steve));
            // setdefault writes the rank name to the default-rank setting.
            assertEquals("Boss", t.hestia.getSettingsFile().getSettingsConfig().getString("default-rank"));
            t.cmd(steve, "rank delete Boss");
            t.cmd(steve, "rank rename Boss Chief");
            // default acts like setdefault and moves the default back to Default.
            t.cmd(steve, "rank default Default");
            // While Boss is the default rank, both delete and rename are refused.
            assertEquals("Rank Boss is the default rank and cannot be deleted.\nRank Boss is the default rank and cannot be renamed.\n"
                    + "Rank Default is now the default rank.", TestServer.text(steve));

            // error paths
            t.cmd(steve, "rank color Boss blurple");
            t.cmd(steve, "rank priority Boss abc");
            t.cmd(steve, "rank bold Nope");
            t.cmd(steve, "rank rename Nope X");
            t.cmd(steve, "rank italic");
            t.cmd(steve, "rank prefix Boss");
            t.cmd(steve, "rank default");
            // An unknown color name and a non-numeric priority are refused with their own
            // messages.
            assertEquals("Color not found for rank Boss.\nThat is not a valid number.\nRank Nope does not exist.\nRank Nope does not exist.\n"
                    + "Usage: /rank italic [Rank]\nUsage: /rank prefix [Rank] [Prefix]\nUsage: /rank default [Rank]", TestServer.text(steve));
            // /rank italic needs hestia.rank.italic, not hestia.rank.bold
            alex.addAttachment(t.hestia).setPermission("hestia.rank.italic", true);
            t.cmd(alex, "rank italic Boss");
            // Boss was set italic above, so this toggle turns it off; hestia.rank.italic alone is
            // enough.
            assertEquals("Italic for Boss set to false.", TestServer.text(alex));
            for (String line : new String[]{"rank bold Boss", "rank color Boss red", "rank prefix Boss x", "rank suffix Boss x",
                    "rank priority Boss 1", "rank rename Boss X", "rank setdefault Boss"}) {
                t.cmd(alex, line);
            }
            // Seven commands and seven refusals, since Alex holds only the italic node.
            assertEquals(String.join("\n", java.util.Collections.nCopies(7, NO_PERMS)), TestServer.text(alex));
            t.noErrors();
        }
    }

    private static List<RankHistory> grants(TestServer t, UUID uuid) {
        // Grants are read from the history store of the backend this server uses.
        return t.mysql() ? t.hestia.getRankHistoryMySQL().getRankHistory(uuid) : t.hestia.getRankHistoryMongoDB().getRankHistory(uuid);
    }

    private static String item(CraftPlayer p, int slot) {
        // Display name of the item in a slot of the open inventory, colors stripped, or null when
        // the slot is empty.
        return p.getOpenInventory().getItem(slot) == null ? null : ChatColor.stripColor(p.getOpenInventory().getItem(slot).getItemMeta().getDisplayName());
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void holdersOfARenamedOrDeletedRank(String storage) throws Exception {
        try (TestServer t = new TestServer(storage)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            CraftPlayer bob = t.join("Bob");
            UUID a = alex.getUniqueId();
            create(t, steve, "Mod");
            create(t, steve, "Helper");
            // Alex: 27 old grants an hour apart (the newest Mod), then Helper; Steve holds Mod, Bob too but offline
            for (int i = 0; i < 27; i++) {
                // i = 0 gives a Mod grant one hour old; i = 1 to 26 give Helper grants 2 to 27
                // hours old.
                RankHistory old = new RankHistory(i == 0 ? "Mod" : "Helper", new Date(System.currentTimeMillis() - (i + 1) * 3_600_000L), null, "Old", a, null);
                if (t.mysql()) t.hestia.getRankHistoryMySQL().createHistory(old); else t.hestia.getRankHistoryMongoDB().createHistory(old);
            }
            // inherit Mod Helper makes Helper inherit Mod; setrank Alex Helper adds the grant that
            // brings Alex to 28.
            for (String line : new String[]{"setrank Alex Helper", "setrank Steve Mod", "setrank Bob Mod", "rank inherit Mod Helper", "rank addperm Helper h.one"}) t.cmd(steve, line);
            // 27 seeded grants plus the one from setrank make 28; the await also needs every
            // profile stored with its new rank.
            t.server.await(() -> grants(t, a).size() == 28 && "Helper".equals(t.storedProfile(a).getRankString(false)) && "Mod".equals(t.storedProfile(bob.getUniqueId()).getRankString(false))
                    && "Mod".equals(t.storedProfile(steve.getUniqueId()).getRankString(false)), 10000);
            t.server.quit(bob);
            // Bob's profile must be unloaded, so the rename has to reach his stored profile rather
            // than a loaded one.
            t.server.await(() -> t.hestia.getProfiles().stream().noneMatch(p -> p != null && p.getName().equals("Bob")), 5000);

            // a rename carries the loaded and stored holders and the grants
            t.cmd(steve, "rank rename Mod Boss");
            // Steve's loaded profile shows Boss right after the command, without any wait.
            assertEquals("Boss", Profile.getProfile(steve.getUniqueId(), t.hestia).getRankString(false));
            // Offline Bob's stored profile, Alex's old Mod grant and Helper's inheritance list
            // must all carry the new name.
            t.server.await(() -> "Boss".equals(t.storedProfile(bob.getUniqueId()).getRankString(false))
                    && grants(t, a).stream().anyMatch(g -> g.getRank().equals("Boss")) && t.storedRank("Helper").getInheritance().equals(List.of("Boss")), 10000);

            // after a delete Alex chats with his newest grant whose rank exists; /grants shows the stored name
            t.cmd(steve, "rank delete Helper");
            t.server.await(() -> t.storedRank("Helper") == null, 5000);
            t.server.await(() -> !alex.hasPermission("h.one"), 5000);
            // Alex's newest grant is the Helper one from setrank, which is gone, so the next
            // newest, the one-hour-old Mod grant now named Boss, is the rank awaited in storage
            // below.
            t.server.chat(alex, "hi");
            t.awaitText(steve, "Alex: hi");
            t.server.await(() -> "Boss".equals(t.storedProfile(a).getRankString(false)), 10000);
            t.cmd(steve, "grants Alex");
            // Slot 9 holds the newest grant under its stored name Helper, and slot 10 the renamed
            // Boss grant.
            assertTrue(item(steve, 9).startsWith("Helper (#") && item(steve, 10).startsWith("Boss (#"), item(steve, 9));
            t.server.click(steve, 8);
            // After clicking slot 8, slot 9 holds a Helper grant and slot 10 is empty.
            t.server.await(() -> item(steve, 9) != null && item(steve, 9).startsWith("Helper (#") && item(steve, 10) == null, 10000);
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void renameOnAnotherServerThroughRedis(String storage) throws Exception {
        // sync-storage set to Redis gives the server the updaterank listener used below.
        try (TestServer t = new TestServer(storage, "sync-storage", "Redis")) {
            // A Redis message published before the listener subscribes is not delivered, so the
            // test waits for the subscription first.
            t.server.await(() -> t.hestia.getRedisManager().getRedisListenerList().get("updaterank").getListener().isSubscribed(), 10000);
            t.cmd(t.server.getConsole(), "rank create Mod");
            t.server.await(() -> t.storedRank("Mod") != null, 5000);
            assertNotNull(Rank.getRank("Mod", t.hestia));
            // the other server renames Mod in the shared store and publishes the old name
            if (t.mysql()) t.hestia.getRankMySQL().updateName(new Rank(t.hestia, "Boss"), "Mod"); else t.hestia.getRankMongoDB().updateName(new Rank(t.hestia, "Boss"), "Mod");
            t.server.await(() -> t.storedRank("Boss") != null, 5000);
            // Publishing the old name on updaterank must make the server drop Mod and load Boss.
            t.hestia.getRedisManager().getRedisPublish().pub("updaterank", "Mod");
            t.server.await(() -> Rank.getRank("Mod", t.hestia) == null && Rank.getRank("Boss", t.hestia) != null, 10000);
            // a delete reaches a server that still holds the rank
            t.cmd(t.server.getConsole(), "rank delete Boss");
            // Boss is put back into the loaded list right after the delete, so the await passes
            // only if the loaded copy is removed again afterwards.
            t.hestia.getRanks().add(new Rank(t.hestia, "Boss"));
            t.server.await(() -> Rank.getRank("Boss", t.hestia) == null, 10000);
            t.noErrors();
        }
    }
}
