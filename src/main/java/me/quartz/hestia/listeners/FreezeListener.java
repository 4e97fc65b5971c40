/*
 * Enforces the freeze held in the shared FreezeCMD frozen collection: frozen players are pulled
 * back when they change block column, cannot take or deal entity damage, and may only run commands
 * listed under freeze.commands. Notify holders are told when a frozen player logs out. The command
 * handler also hides the commands in settings disabled-commands from players without the bypass
 * permission, frozen or not.
 */
package me.quartz.hestia.listeners;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.staff.freeze.FreezeCMD;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class FreezeListener implements Listener {

    private Hestia hestia;

    public FreezeListener(Hestia hestia) {
        this.hestia = hestia;
    }

    @EventHandler
    public void playerMoveEvent(PlayerMoveEvent event) {
        if(FreezeCMD.getFrozen().contains(event.getPlayer())) {
            // Only block X and Z are compared, so turning, moving within a block or changing
            // height is allowed; going from x 10.2 to 10.9 passes, while 10.9 to 11.1 is undone.
            if((event.getTo().getBlockX() - event.getFrom().getBlockX()) != 0 || (event.getTo().getBlockZ() - event.getFrom().getBlockZ()) != 0) {
                // Each blocked step teleports the player back to the starting point and resends
                // every line of the frozen message.
                event.getPlayer().teleport(event.getFrom());
                for(String s : hestia.getMessageUtil().fileMList("staff", "frozen")) {
                    event.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', s.replace("\u00e2\u2013\u02c6", "\u2588")));
                }
            }
        }
    }

    @EventHandler
    public void entityDamageEvent(EntityDamageEvent event) {
        if(event.getEntity() instanceof Player) {
            if(FreezeCMD.getFrozen().contains(event.getEntity())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void entityDamageByEntityEvent(EntityDamageByEntityEvent event) {
        // A frozen attacker's hits are cancelled as well as hits on a frozen target.
        if(event.getDamager() instanceof Player) {
            if(FreezeCMD.getFrozen().contains(event.getDamager())) {
                event.setCancelled(true);
            }
        }

        if(event.getEntity() instanceof Player) {
            if(FreezeCMD.getFrozen().contains(event.getEntity())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void playerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {
        // The on/off switch and the list both come from settings.yml, not the main config.
        if(hestia.getSettingsFile().getSettingsConfig().getBoolean("disabled-command") && !event.getPlayer().hasPermission("hestia.blocker.bypass")) {
            for(String s : hestia.getSettingsFile().getSettingsConfig().getStringList("disabled-commands")) {
                // Matches the whole command or the command followed by a space: with pl listed,
                // /pl and /pl x are blocked but /plugins is not.
                if (event.getMessage().equalsIgnoreCase("/" + s) || event.getMessage().startsWith("/" + s + " ")) {
                    event.getPlayer().sendMessage("Unknown command. Type \"/help\" for help.");
                    event.setCancelled(true);
                }
            }
        }

        if(FreezeCMD.getFrozen().contains(event.getPlayer())) {
            boolean enabled = false;
            for(String s : hestia.getConfig().getStringList("freeze.commands")) {
                // Prefix match with no space needed: with msg listed, /msg and /msgall both pass.
                // An empty freeze.commands list blocks every command.
                if(event.getMessage().startsWith("/" + s)) {
                    enabled = true;
                }
            }

            if(!enabled) {
                event.getPlayer().sendMessage(hestia.getMessageUtil().fileM("staff", "cannot-execute"));
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void playerQuitEvent(PlayerQuitEvent event) {
        if(FreezeCMD.getFrozen().contains(event.getPlayer())) {
            String text = hestia.getMessageUtil().fileM("staff", "logged-out").replace("{player}", event.getPlayer().getName());
            // {ban} is always removed from the text; the clickable button, when enabled, is
            // appended after the whole message rather than at that spot. Example: 'X logged out
            // {ban}' becomes 'X logged out ' followed by [Click to Ban].
            TextComponent textComponent = new TextComponent(text.replace("{ban}", ""));

            if (text.contains("{ban}") && hestia.getConfig().getBoolean("server.clickable-messages")) {
                TextComponent ban = new TextComponent(ChatColor.DARK_GRAY + "[" + ChatColor.DARK_RED + "Click to Ban" + ChatColor.DARK_GRAY + "]");
                // Clicking makes the viewer run freeze.punish-cmd with {player} replaced by the
                // quitting player's name.
                ban.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, hestia.getConfig().getString("freeze.punish-cmd").replace("{player}", event.getPlayer().getName())));
                ban.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.RED + "Ban '" + event.getPlayer().getName() + "'")));
                textComponent.addExtra(ban);
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("hestia.notify")) {

                    player.spigot().sendMessage(textComponent);
                }
            }
        }
    }
}
