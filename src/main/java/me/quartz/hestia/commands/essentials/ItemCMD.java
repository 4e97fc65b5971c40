/*
 * Gives the sending player a stack of the material named in the first argument and reports the
 * material and amount back. The optional second argument sets the amount, which defaults to 1.
 */
package me.quartz.hestia.commands.essentials;

import me.quartz.hestia.Hestia;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ItemCMD implements CommandExecutor {

    private Hestia hestia;

    public ItemCMD (Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /item [Item] <Amount>
        if (command.getName().equalsIgnoreCase("item")) {
            if (sender.hasPermission("hestia.item")) {
                // Unlike the other essentials commands here, the argument count is checked before
                // the sender type, so a console with no arguments gets the usage line.
                if (args.length > 0) {
                    if (sender instanceof Player) {
                        Player player = (Player) sender;
                        // The name is upper-cased before lookup, so /item stone finds STONE. An
                        // unknown name gets material-not-found rather than reaching valueOf, which
                        // would throw.
                        if (Material.getMaterial(args[0].toUpperCase()) != null) {
                            Material material = Material.valueOf(args[0].toUpperCase());
                            int amount = 1;
                            // A second argument that isNumber accepts but that is not a whole int,
                            // such as 2.5, falls back to 1 through toInt's default. A non-numeric
                            // second argument is ignored and 1 is used.
                            if (args.length > 1 && NumberUtils.isNumber(args[1])) {
                                amount = NumberUtils.toInt(args[1], 1);
                            }

                            player.getInventory().addItem(new ItemStack(material, amount));
                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "item").replace("{material}", material.name()).replace("{amount}", amount+""));
                        } else {
                            sender.sendMessage(hestia.getMessageUtil().fileM("essentials", "material-not-found").replace("{material}", args[0]));
                        }
                    } else {
                        sender.sendMessage(hestia.getMessageUtil().fileM("general", "only-players"));
                    }
                } else {
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage").replace("{usage}", "/item [Material] <Amount>").replace("{usage-c}", "/item" + ChatColor.WHITE + " [Material] <Amount>"));
                }
            } else {
                sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
            }
        }
        return true;
    }
}
