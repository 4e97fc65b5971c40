/*
 * Reverses HideStaffCMD for the sender by removing them from the hide-staff list and showing every
 * currently vanished player to them again.
 */
package me.quartz.hestia.commands.staff.vanish;

import me.quartz.hestia.Hestia;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShowStaffCMD implements CommandExecutor {

    private Hestia hestia;
    public ShowStaffCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("showstaff")) {
            if(sender.hasPermission("hestia.showstaff")) {
                if(sender instanceof Player){
                    Player player = (Player) sender;
                    // Removing a player who is not listed changes nothing, and the show loop below
                    // still runs.
                    HideStaffCMD.getHidestaff().remove(player);
                    // Leaving the list matters too: while listed, later vanishes keep hiding from
                    // this player through VanishCMD's check.
                    for(Player players : VanishCMD.getVanished()){
                        player.showPlayer(players);
                    }
                    sender.sendMessage(hestia.getMessageUtil().fileM("staff","show-staff"));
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
