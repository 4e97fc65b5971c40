/*
 * When a player without hestia.vanish joins, every online player currently in the shared VanishCMD
 * vanished collection is hidden from them; holders of the permission see everyone. Only the join
 * is handled here.
 */
package me.quartz.hestia.listeners;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.staff.vanish.VanishCMD;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class VanishListener implements Listener {

    private Hestia hestia;

    public VanishListener(Hestia hestia) {
        this.hestia = hestia;
    }

    @EventHandler
    public void playerJoinEvent(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if(!player.hasPermission("hestia.vanish")) {
            for(Player players : Bukkit.getOnlinePlayers()) {
                if(VanishCMD.getVanished().contains(players)) {
                    player.hidePlayer(players);
                }
            }
        }
    }
}
