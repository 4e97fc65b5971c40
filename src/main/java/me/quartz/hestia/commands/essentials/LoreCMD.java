/*
 * Edits the lore of the item in the player's hand. The add subcommand appends one line made from
 * the remaining arguments, and delete removes a line by its 1-based number. Both read the hand
 * item's meta, change a list of lore lines, set the meta back on the hand item, then report the
 * line number. A missing or unknown subcommand, or a missing second argument, gets the matching
 * usage line, and an empty hand gets no-item.
 */
package me.quartz.hestia.commands.essentials;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class LoreCMD implements CommandExecutor {

    private Hestia hestia;

    public LoreCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @SuppressWarnings("Duplicates") @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /lore add [Message]
        // /lore delete [Number]
        if (command.getName().equalsIgnoreCase("lore")) {
            if (sender.hasPermission("hestia.lore")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (args.length > 0) {
                        // Subcommand names are matched ignoring case.
                        if (args[0].equalsIgnoreCase("add")) {
                            if (args.length > 1) {
                                ItemStack itemStack = player.getInventory().getItemInHand();
                                // Air has no item meta, so it is treated the same as an empty
                                // hand.
                                if (itemStack == null || itemStack.getType() == Material.AIR) {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "no-item"));
                                } else {
                                    StringBuilder line = new StringBuilder();
                                    // Every argument after add is followed by one space, so the
                                    // stored line keeps a trailing space: /lore add &cHello world
                                    // stores "Hello world " in red.
                                    for (int i = 1; i < args.length; i++) {
                                        line.append(args[i]).append(" ");
                                    }
                                    ItemMeta itemMeta = itemStack.getItemMeta();
                                    // The new list copies any existing lore, so an item without
                                    // lore starts from an empty list instead of null.
                                    final List<String> lore = new ArrayList<String>();
                                    if (itemMeta.getLore() != null) lore.addAll(itemMeta.getLore());
                                    lore.add(ChatColor.translateAlternateColorCodes('&', line.toString()));
                                    itemMeta.setLore(lore);
                                    // getItemMeta hands back a copy, so the change reaches the
                                    // item only once the meta is set on it again.
                                    player.getInventory().getItemInHand().setItemMeta(itemMeta);
                                    // {number} is the new line count, which is also the added
                                    // line's number; adding to a two-line lore reports 3.
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "added-lore").replace("{number}", lore.size() + ""));
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/lore add [Text]").replace("{usage-c}", "/lore add" + ChatColor.WHITE + " [Text]"));
                            }
                        } else if (args[0].equalsIgnoreCase("delete")) {
                            if (args.length > 1) {
                                ItemStack itemStack = player.getInventory().getItemInHand();
                                if (itemStack == null || itemStack.getType() == Material.AIR) {
                                    sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "no-item"));
                                } else {
                                    if (NumberUtils.isNumber(args[1])) {
                                        // Turns the 1-based number into a list index: /lore delete
                                        // 2 on a three-line lore gives index 1 and removes the
                                        // middle line.
                                        int i = NumberUtils.toInt(args[1]) - 1;
                                        ItemMeta itemMeta = itemStack.getItemMeta();
                                        // i >= 0 rejects 0, negative input and numbers that are
                                        // not whole ints (toInt gives 0). The size check
                                        // rejects lines past the end, and an item without lore
                                        // also gets no-lore.
                                        if (i >= 0 && itemMeta.getLore() != null && itemMeta.getLore().size() > i) {
                                            List<String> lore = itemMeta.getLore();
                                            lore.remove(i);
                                            itemMeta.setLore(lore);
                                            player.getInventory().getItemInHand().setItemMeta(itemMeta);
                                            // The reply gives the number back in 1-based form, as
                                            // it was typed.
                                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "deleted-lore").replace("{number}", (i + 1) + ""));
                                        } else {
                                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "no-lore"));
                                        }
                                    } else {
                                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-number"));
                                    }
                                }
                            } else {
                                sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/lore delete [Line]").replace("{usage-c}", "/lore delete" + ChatColor.WHITE + " [Line]"));
                            }
                        } else {
                            // An unknown subcommand gets the same usage line as no arguments at
                            // all.
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/lore add/delete").replace("{usage-c}", "/lore add/delete" + ChatColor.WHITE + ""));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/lore add/delete").replace("{usage-c}", "/lore add/delete" + ChatColor.WHITE + ""));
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
