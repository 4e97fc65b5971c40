/*
 * Toggles the sender's vanish state in a static list that HideStaffCMD and ShowStaffCMD also read.
 * Vanishing hides the sender from each online player without hestia.vanish, and from those with it
 * only if they are in the hide-staff list; unvanishing shows the sender to every online player.
 * Both directions then announce the change, with the sender's rank-styled name, to every online
 * holder of hestia.notify. Only players online during the toggle are touched by these hide and
 * show calls.
 */
package me.quartz.hestia.commands.staff.vanish;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VanishCMD implements CommandExecutor {

    private Hestia hestia;
    private static List<Player> vanished = new ArrayList<>();

    public static List<Player> getVanished() {
        return vanished;
    }

    public VanishCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("vanish")) {
            if(sender.hasPermission("hestia.vanish")) {
                // Only players can vanish; the console gets the only-players reply.
                if(sender instanceof Player) {
                    Player player = (Player) sender;

                    Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
                    // Read before the toggle and used in both notify branches to style the
                    // sender's name; without a stored profile the name goes unstyled.
                    Rank rank = profile != null ? profile.getRank(false) : null;

                    // Membership decides the direction, so a second /vanish reverses the first.
                    if(!vanished.contains(player)){
                        vanished.add(player);
                        // Example: a player without hestia.vanish is hidden by the first check; a
                        // staff member with it keeps seeing the sender unless they used
                        // /hidestaff.
                        for(Player players : Bukkit.getOnlinePlayers()) {
                            //Hide from players
                            if(!(players.hasPermission("hestia.vanish"))) {
                                players.hidePlayer(player);
                                continue;
                            }

                            //Hide from staff with preference
                            if(HideStaffCMD.getHidestaff().contains(players)) {
                                players.hidePlayer(player);
                                continue;
                            }
                        }
                        //Notify
                        for(Player players : Bukkit.getOnlinePlayers()){
                            if(players.hasPermission("hestia.notify")){
                                // The sender's name gets the rank colour plus bold or italic codes
                                // as the rank sets them, and the action word fills {action}.
                                players.sendMessage(hestia.getMessageUtil().fileM("staff",
                                        "vanish-notify")
                                        .replace("{action}","vanished")
                                        .replace("{player}", (rank != null ? rank.getColor() + (rank.isBold() ? ChatColor.BOLD+"" : "") + (rank.isItalic() ? ChatColor.ITALIC+"" : "") : "") + sender.getName()));
                            }
                        }
                    }else{
                        // Unvanishing ignores the hide-staff preference, so players in that list
                        // see the sender again too.
                        vanished.remove(player);
                        //Show to all
                        for(Player players : Bukkit.getOnlinePlayers())
                            players.showPlayer(player);
                        //Notify
                        for(Player players : Bukkit.getOnlinePlayers()){
                            if(players.hasPermission("hestia.notify")){
                                players.sendMessage(hestia.getMessageUtil().fileM("staff",
                                        "vanish-notify")
                                        .replace("{action}","unvanished")
                                        .replace("{player}", (rank != null ? rank.getColor() + (rank.isBold() ? ChatColor.BOLD+"" : "") + (rank.isItalic() ? ChatColor.ITALIC+"" : "") : "") + sender.getName()));
                            }
                        }
                    }
                }else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("general",
                            "only-players"));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general",
                        "no-perms"));
            }
        }
        // Always true, so Bukkit shows no usage text of its own.
        return true;
    }
}
