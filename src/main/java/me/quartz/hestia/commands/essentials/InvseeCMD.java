/*
 * Lets a player with hestia.invsee watch another online player's inventory. The command opens an
 * empty 54-slot view for the viewer and starts a task that, every tick, copies the target's
 * inventory contents and four armour pieces into that view. The task stops itself when the
 * viewer's top inventory is no longer this view. When the target goes offline, it closes the
 * viewer's inventory and stops.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

public class InvseeCMD implements CommandExecutor {

    private Hestia hestia;

    public InvseeCMD (Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("invsee")) {
            if (sender.hasPermission("hestia.invsee")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (args.length > 0) {
                        // getPlayer can match a name prefix, unlike the exact lookup that /ignore
                        // uses.
                        Player target = Bukkit.getPlayer(args[0]);
                        if (target != null) {
                            // The refresh task runs while the viewer has this very inventory open.
                            // 54 slots leave the last four free for armour.
                            Inventory inventory = Bukkit.createInventory(null, 54, ChatColor.GRAY + "Inventory of " + target.getName());
                            // The view has to be open before the task first runs, or the equality
                            // check below would cancel the task at once.
                            player.openInventory(inventory);
                            new BukkitRunnable() {
                                @Override
                                public void run () {
                                    if (target.isOnline()) {
                                        // Stops once the viewer's top inventory is no longer this
                                        // view, e.g. after closing it or opening another view.
                                        if (player.getOpenInventory() != null && inventory.equals(player.getOpenInventory().getTopInventory())) {
                                            // Each run rewrites the view from the target's current
                                            // inventory, so the view follows changes the target
                                            // makes.
                                            player.getOpenInventory().getTopInventory().setContents(target.getInventory().getContents());
                                            // Armour fills the last four slots counting down from
                                            // the end: helmet 53, chestplate 52, leggings 51,
                                            // boots 50.
                                            player.getOpenInventory().getTopInventory().setItem(53, target.getInventory().getHelmet());
                                            player.getOpenInventory().getTopInventory().setItem(52, target.getInventory().getChestplate());
                                            player.getOpenInventory().getTopInventory().setItem(51, target.getInventory().getLeggings());
                                            player.getOpenInventory().getTopInventory().setItem(50, target.getInventory().getBoots());
                                        } else {
                                            cancel();
                                        }
                                    } else {
                                        player.closeInventory();
                                        cancel();
                                    }
                                }
                            }.runTaskTimer(hestia, 0, 1);
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "player-not-found").replace("{player}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/invsee [Player]").replace("{usage-c}", "/invsee" + ChatColor.WHITE + " [Player]"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
