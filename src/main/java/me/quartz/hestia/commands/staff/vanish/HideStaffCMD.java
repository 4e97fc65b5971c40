/*
 * Records that a player wants vanished staff hidden from them, in a static list that VanishCMD and
 * ShowStaffCMD also use, and hides each player vanished at that moment from the sender.
 */
package me.quartz.hestia.commands.staff.vanish;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HideStaffCMD implements CommandExecutor {

    private Hestia hestia;
    private static List<Player> hidestaff = new ArrayList<>();

    public static List<Player> getHidestaff() {
        return hidestaff;
    }

    public HideStaffCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("hidestaff")) {
            if(sender.hasPermission("hestia.hidestaff")) {
                // The console is refused because it has no view of players to hide.
                if(sender instanceof Player){
                    Player player = (Player) sender;
                    // Added once, so a single /showstaff removes the player again.
                    if(!hidestaff.contains(player)) hidestaff.add(player);
                    // Covers only players vanished now; anyone who vanishes later is hidden from
                    // this player by VanishCMD, which checks this list.
                    for(Player players : VanishCMD.getVanished()){
                        player.hidePlayer(players);
                    }
                    sender.sendMessage(hestia.getMessageUtil().fileM("staff","hide-staff"));
                }else{
                    sender.sendMessage(hestia.getMessageUtil().fileM("general","only-players"));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general",
                        "no-perms"));
            }
        }
        return true;
    }
}
