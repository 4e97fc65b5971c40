/*
 * Handles "/rank list". It loads every rank from the storage backend chosen in the config, then
 * walks the configured rank list template line by line. A line containing {ranks} is replaced by
 * one entry per rank, ordered through the utility's sorted method using each rank's priority.
 * Every other line is sent with {amount} set to the rank count and & colour codes translated.
 * Players get clickable entries when clickable messages are enabled; other senders get plain text.
 */
package me.quartz.hestia.commands.ranks.subcommands;

import java.util.HashMap;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.ranks.IRankCMD;
import me.quartz.hestia.data.system.rank.Rank;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ListCMD implements IRankCMD {

    private Hestia hestia;

    public ListCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if(sender.hasPermission("hestia.rank.list")) {
            if(args.length >= 1) {

                List<Rank> ranks;

                // Only a value equal to MySQL, ignoring case, selects the MySQL store; any other
                // value falls back to MongoDB.
                if(hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
                    ranks = hestia.getRankMySQL().getRanks();
                }else{
                    ranks = hestia.getRankMongoDB().getRanks();
                }

                for(String string : hestia.getMessageUtil().fileMList("rank", "list")) {
                    // The {ranks} line itself is never sent; the rank entries take its place.
                    if(string.contains("{ranks}")) {
                        // The map is rebuilt for each {ranks} line, keyed by rank with its
                        // priority as the value, and the sorted call orders ranks by that value.
                        HashMap<Rank, Integer> ranksHashmap = new HashMap<>();
                        for(Rank rank : ranks) {
                            ranksHashmap.put(rank, rank.getPriority());
                        }

                        for(Rank rank : hestia.getUtil().sorted(ranksHashmap).keySet()) {
                            if(sender instanceof Player && hestia.getConfig().getBoolean("server.clickable-messages")) {
                                // Each entry is the rank colour, optional bold and italic codes,
                                // the name and a grey priority, such as "Admin (100)". Clicking it
                                // runs /rank info with that name, and hovering shows a green hint.
                                TextComponent message = new TextComponent(rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + rank.getName() + ChatColor.GRAY + " (" + rank.getPriority() + ")");
                                message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank info " + rank.getName()));
                                message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.GREEN + "Check rank " + rank.getName()).create()));
                                ((Player) sender).spigot().sendMessage(message);
                            }else{
                                // Senders that are not players, or any sender when clickable
                                // messages are off, get the same text without click or hover
                                // actions.
                                sender.sendMessage(rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + rank.getName() + ChatColor.GRAY + " (" + rank.getPriority() + ")");
                            }
                        }
                    }else{
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', string.replace("{amount}", ranks.size() + "")));
                    }
                }
            }
        }else{
            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }

        return true;
    }
}
