/*
 * Handles a player leaving by suppressing the vanilla quit message and evicting the player's
 * entries from the shared profile cache. For holders of hestia.connect this work runs one second
 * later and only when a profile is found: if that profile still names this server, its server is
 * cleared and the departure is announced over Redis or to local notify holders, depending on
 * sync-storage.
 */
package me.quartz.hestia.listeners;

import java.util.Objects;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class DisconnectListener implements Listener {

    private Hestia hestia;

    public DisconnectListener(Hestia hestia) {
        this.hestia = hestia;
    }

    @EventHandler
    public void playerQuitEvent(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        event.setQuitMessage(null);

        if(player.hasPermission("hestia.connect")) {
            // 20 ticks is one second at the normal tick rate; the task runs on the main thread.
            Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> {
                Profile profile = Profile.getProfile(player.getUniqueId(), hestia);

                if (profile != null) {
                    // A profile that names a different server is neither cleared nor announced,
                    // but is still evicted below.
                    if (profile.getServer().equalsIgnoreCase(hestia.getConfig().getString("server.server-name"))) {
                        profile.setServer("");
                        Rank rank = profile.getRank(true);
                        // Example: a rank whose color is red, bold and not italic turns {player}
                        // into the red code, then the bold code, then the profile name.
                        String message = hestia.getMessageUtil().fileM("essentials", "left").replace("{server}", hestia.getConfig().getString("server.server-name")).replace("{player}", rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + profile.getName());

                        // sync-storage is matched ignoring case; a value other than Redis or
                        // BungeeCord sends no announcement.
                        if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
                            hestia.getRedisManager().getRedisPublish().pub("connect", message);
                        } else if (hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                            if (hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {}

                            for(Player online : Bukkit.getOnlinePlayers()) {
                                if(online.hasPermission("hestia.notify")) {
                                    online.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                                }
                            }
                        }
                    }

                    // Three passes: drop null entries, then any entry with this player's UUID,
                    // then any entry whose name matches ignoring case, so a cached copy with a
                    // different UUID but the same name also goes.
                    hestia.getProfiles().removeIf(Objects::isNull);
                    hestia.getProfiles().removeIf(cached -> cached != null && cached.getUuid() != null && cached.getUuid().equals(event.getPlayer().getUniqueId()));
                    hestia.getProfiles().removeIf(cached -> cached != null && cached.getName() != null && cached.getName().equalsIgnoreCase(event.getPlayer().getName()));
                }
            }, 20L);
        } else {
            hestia.getProfiles().removeIf(Objects::isNull);
            hestia.getProfiles().removeIf(profile -> profile != null && profile.getUuid() != null && profile.getUuid().equals(event.getPlayer().getUniqueId()));
            hestia.getProfiles().removeIf(profile -> profile != null && profile.getName() != null && profile.getName().equalsIgnoreCase(event.getPlayer().getName()));
        }
    }
}
