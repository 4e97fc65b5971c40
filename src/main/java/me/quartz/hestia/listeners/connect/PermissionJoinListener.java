/*
 * Reapplies a player's rank through the shared permission utility each time they join, using their
 * stored profile.
 */
package me.quartz.hestia.listeners.connect;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PermissionJoinListener implements Listener {

    private Hestia hestia;
    public PermissionJoinListener(Hestia hestia) {
        this.hestia = hestia;
    }

    @EventHandler
    public void addPermsEvent(PlayerJoinEvent event) {
        Profile profile = Profile.getProfile(event.getPlayer().getUniqueId(), hestia);
        // The profile goes in as the second argument and the first is null; whatever changeRank
        // applies comes from the plugin's permission utility.
        hestia.getPermissionUtil().changeRank(null, profile);
    }

}
