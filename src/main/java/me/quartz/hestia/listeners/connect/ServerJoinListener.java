/*
 * On join, it records this server's name in the player's profile and gives the player each stored
 * permission through an attachment. It also replaces the default join message. For players with
 * hestia.connect, it builds either a fresh-join or a server-switch message from the profile's
 * previous server. That message is published over Redis or sent to local staff, depending on
 * sync-storage.
 */
package me.quartz.hestia.listeners.connect;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.PermissionAttachment;

public class ServerJoinListener implements Listener {

    private Hestia hestia;
    public ServerJoinListener(Hestia hestia) {
        this.hestia = hestia;
    }

    @EventHandler
    public void serverChangeJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
        // With no loaded profile nothing here runs, so the default join message is left in place.
        if(profile != null) {
            String server = hestia.getConfig().getString("server.server-name");
            // The previous server must be read before setServer overwrites it, or a switch could
            // never be detected.
            String fromServer = profile.getServer();
            profile.setServer(server);

            for(String permission : profile.getPermissions()) {
                // A separate attachment is created for each stored permission.
                PermissionAttachment attachment = player.addAttachment(hestia);
                attachment.setPermission(permission, true);
            }

            event.setJoinMessage(null);
            // Players without hestia.connect join silently, since the default message was already
            // cleared.
            if(player.hasPermission("hestia.connect")) {
                Rank rank = profile.getRank(true);

                String message;
                // A null, empty or same-named previous server counts as a fresh join. For example,
                // moving from "hub" to "survival" uses the switched message with both names.
                if(fromServer == null || fromServer.equalsIgnoreCase("") || fromServer.equalsIgnoreCase(server))
                    message = hestia.getMessageUtil().fileM("essentials", "join")
                            .replace("{server}", server)
                            .replace("{player}", rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + profile.getName());
                else
                    message = hestia.getMessageUtil().fileM("essentials", "switched")
                            .replace("{server-to}", server)
                            .replace("{server-from}", fromServer)
                            .replace("{player}", rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + profile.getName());

                // Under Redis the untranslated message is published on the "connect" channel.
                // Under BungeeCord it is colour-translated and sent only to local hestia.connect
                // holders. Any other sync-storage value sends nothing.
                if(hestia.getConfig().getString("sync-storage").equalsIgnoreCase("Redis"))
                    hestia.getRedisManager().getRedisPublish().pub("connect", message);
                else if(hestia.getConfig().getString("sync-storage").equalsIgnoreCase("BungeeCord")) {
                    for(Player online : Bukkit.getOnlinePlayers())
                        if(online.hasPermission("hestia.connect"))
                            online.sendMessage(ChatColor.translateAlternateColorCodes('&', message));

                    if(hestia.getServer().getPluginManager().isPluginEnabled("Hestia-BungeeSync")) {
                    }
                }
            }
        }
    }

}
