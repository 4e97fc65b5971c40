/*
 * Starts a TestServer for each scenario with a storage backend and optional config pairs or extra
 * plugins, drives it with player and console commands, then checks chat output, stored profiles
 * and the API's answers. Writes that do not show up right away are polled with await until storage
 * shows them. Each scenario calls noErrors as its last step inside the try block, before the
 * server is closed.
 */
package me.quartz.hestia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.discord.Sync;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Discord sync, the PlaceholderAPI expansion and the public API. */
class ApiTest {

    /** The smallest Hestia-Discord addon: only its name matters to HestiaCore. */
    public static class DiscordAddon extends JavaPlugin {
    }

    /** The profile as the store holds it, the cache dropped first. */
    private static Profile stored(TestServer t, UUID uuid) {
        // Emptying the profile map forces getProfile to build the profile afresh, so the result
        // reflects storage rather than a cached copy; every other cached profile is dropped with
        // it.
        t.hestia.getProfiles().clear();
        return Profile.getProfile(uuid, t.hestia);
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void discordIdIsSyncedAndDesynced(String storage) throws Exception {
        // The extra pair registers DiscordAddon under the name Hestia-Discord; sync and desync
        // depend on that plugin being enabled, as the last block shows.
        try (TestServer t = new TestServer(storage, "plugin:Hestia-Discord", DiscordAddon.class.getName())) {
            CraftPlayer steve = t.op("Steve");
            // The join stores the server on a thread of its own; on MongoDB a write racing it can be lost.
            t.server.await(() -> "Hub".equals(t.storedProfile(steve.getUniqueId()).getServer()), 10000);
            // The link is made through Sync directly, and the API is asked only after storage
            // shows 4242.
            new Sync(t.hestia).syncDiscordId(steve.getUniqueId(), "4242");
            t.server.await(() -> "4242".equals(stored(t, steve.getUniqueId()).getDiscordid()), 10000);
            assertEquals("4242", HestiaAPI.instance.getDiscordUserID(steve.getUniqueId()));
            TestServer.text(steve);

            t.cmd(steve, "sync");
            assertEquals("", TestServer.text(steve));
            t.cmd(steve, "desync");
            assertEquals("Your Discord account has been unlinked.", TestServer.text(steve));
            // Unlinking stores null, not an empty string, so a second desync reports that no
            // account is linked.
            t.server.await(() -> stored(t, steve.getUniqueId()).getDiscordid() == null, 10000);
            t.cmd(steve, "desync");
            assertEquals("Your account is not linked to Discord.", TestServer.text(steve));

            CraftPlayer alex = t.join("Alex");
            TestServer.text(alex);
            t.cmd(alex, "sync");
            assertEquals("You do not have permission to do this.", TestServer.text(alex));
            t.cmd(t.server.getConsole(), "desync");
            assertTrue(t.server.getConsole().getMessages().stream().anyMatch(m -> m.contains("Only players can do this.")));

            Plugin addon = t.server.getPluginManager().getPlugin("Hestia-Discord");
            // server.sync takes a task that yields a value, hence the return null.
            t.server.sync(() -> {
                t.server.getPluginManager().disablePlugin(addon);
                return null;
            });
            t.cmd(steve, "sync");
            t.cmd(steve, "desync");
            // After the addon is disabled, each command answers with the same not-imported line.
            assertEquals("The discord addon of 'Hestia' is not imported!\nThe discord addon of 'Hestia' is not imported!", TestServer.text(steve));
            t.noErrors();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MySQL", "mongodb"})
    void placeholdersAnswerForAPlayer(String storage) throws Exception {
        try (TestServer t = new TestServer(storage, "plugin:PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin")) {
            CraftPlayer steve = t.op("Steve");
            t.cmd(steve, "tag create Star");
            t.server.await(() -> (t.mysql() ? t.hestia.getTagMySQL().getTag("Star") : t.hestia.getTagMongoDB().getTag("Star")) != null, 10000);
            t.cmd(steve, "settag Steve Star");
            t.cmd(steve, "vanish");
            String text = PlaceholderAPI.setPlaceholders(steve,
                    "%hestia_rank%|%hestia_rankcolor%|%hestia_rankprefix%|%hestia_tag%|%hestia_vanished%|%hestia_frozen%|%hestia_alerts%|%hestia_nothing%");
            // Traced: the rank is Default, the rank colour is the GRAY code followed by the name,
            // the prefix stays untranslated as &7, the tag is Star, vanished is true after
            // /vanish, and frozen false, alerts true. The unknown hestia_nothing key comes back
            // unchanged.
            assertEquals("Default|" + ChatColor.GRAY + "Default|&7|Star|true|false|true|%hestia_nothing%", text);
            t.noErrors();
        }
    }

    @Test
    void publicApiReadsProfilesAndState() throws Exception {
        // This config pair is what makes isJailServer answer true below.
        try (TestServer t = new TestServer("MySQL", "punishment.jail", true)) {
            CraftPlayer steve = t.op("Steve");
            CraftPlayer alex = t.join("Alex");
            t.cmd(steve, "staffchat");
            t.cmd(steve, "freeze Alex");
            UUID id = steve.getUniqueId();
            HestiaAPI api = HestiaAPI.instance;
            assertEquals("Default", api.getRank(id));
            assertEquals(ChatColor.GRAY, api.getRankColor(id));
            assertEquals("&7", api.getRankPrefix(id));
            assertEquals("&7", api.getRankSuffix(id));
            assertTrue(api.isStaffChat(id));
            assertFalse(api.isAdminChat(id));
            assertTrue(api.isAlerts(id));
            assertFalse(api.isVanished(id));
            assertTrue(api.isFrozen(alex.getUniqueId()));
            assertTrue(AdvancedHestiaAPI.instance.isJailServer());
            assertEquals(api.getRank(id), AdvancedHestiaAPI.instance.getRank(id));
            // Steve has no tag.
            assertEquals("", api.getTagPrefix(id));
            assertEquals("", AdvancedHestiaAPI.instance.getTagPrefix(id));

            // A UUID that never joined gets fallback answers: None, WHITE, None, 0 and not frozen.
            // An online player without a tag gets an empty prefix instead.
            UUID stranger = UUID.randomUUID();
            assertEquals("None", api.getRank(stranger));
            assertEquals(ChatColor.WHITE, api.getRankColor(stranger));
            assertEquals("None", api.getTag(stranger));
            assertEquals("0", api.getDiscordUserID(stranger));
            assertFalse(api.isFrozen(stranger));
            t.noErrors();
        }
    }
}
