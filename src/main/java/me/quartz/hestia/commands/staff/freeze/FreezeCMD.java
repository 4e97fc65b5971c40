/*
 * Handles /freeze as a toggle on one static list of frozen players, shared by every instance and
 * exposed through getFrozen. Each toggle changes the list first, then fires PlayerFreezeEvent with
 * the target, the executing player or null, the new state and the sender's name. Freezing also
 * sends the target the staff "frozen" lines, and both directions notify every online holder of
 * hestia.notify, with each name styled from its rank.
 */
package me.quartz.hestia.commands.staff.freeze;

import com.allatori.annotations.DoNotRename;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.events.PlayerFreezeEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FreezeCMD implements CommandExecutor {

    @DoNotRename
    private Hestia hestia;
    @DoNotRename
    private static List<Player> frozen = new ArrayList<>();

    @DoNotRename
    public static List<Player> getFrozen() {
        return frozen;
    }

    public FreezeCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("freeze")) {
            if(sender.hasPermission("hestia.freeze")) {
                if(args.length > 0) {
                    // Looks the name up among online players; an offline or unknown name gives
                    // null and the not-found reply with the name as typed.
                    Player target = Bukkit.getPlayer(args[0]);

                    if(target != null) {
                        // Stays null when the console, or a player with no stored profile, runs
                        // the command; the executor name is then sent with no rank styling.
                        Rank rank = null;
                        if(sender instanceof Player) {
                            Profile profile = Profile.getProfile(((Player) sender).getUniqueId(),hestia);
                            if(profile != null) rank = profile.getRank(false);
                        }
                        // Null too for a target with no stored profile; its name then goes unstyled.
                        Profile targetProfile = Profile.getProfile(target.getUniqueId(),hestia);
                        Rank targetRank = targetProfile != null ? targetProfile.getRank(false) : null;
                        // Membership decides the direction, so running the command again on a
                        // frozen player unfreezes them.
                        if(!frozen.contains(target)) {
                            frozen.add(target);
                            // The list is changed before the event fires, so listeners already see
                            // the new state; a console sender passes null as the player but still
                            // supplies its name, and true marks a freeze.
                            Bukkit.getPluginManager().callEvent(new PlayerFreezeEvent(target, sender instanceof Player ? (Player) sender : null, true, sender.getName()));
                            // Only the freeze path messages the target, one chat line per entry of
                            // the configured list, each with '&' colour codes translated.
                            for(String s : hestia.getMessageUtil().fileMList("staff",
                                    "frozen")) {
                                target.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                        s.replace("\u00e2\u2013\u02c6","\u2588")));
                            }
                            for(Player players : Bukkit.getOnlinePlayers()){
                                if(players.hasPermission("hestia.notify")){
                                    // Each name is prefixed with its rank colour, then bold and
                                    // italic codes when the rank sets them. Example: a rank marked
                                    // bold but not italic gives colour, bold, then the name; no
                                    // rank gives the bare name.
                                    players.sendMessage(hestia.getMessageUtil().fileM("staff",
                                            "freeze-notify")
                                            .replace("{action}","frozen")
                                            .replace("{player}",(targetRank != null ? targetRank.getColor() + (targetRank.isBold() ? ChatColor.BOLD+"" : "") + (targetRank.isItalic() ? ChatColor.ITALIC+"" : "") : "")+target.getName())
                                            .replace("{executor}",(rank != null ? rank.getColor() + (rank.isBold() ? ChatColor.BOLD+"" : "") + (rank.isItalic() ? ChatColor.ITALIC+"" : "") : "")+sender.getName()));
                                }
                            }
                        }else{
                            // Unfreezing sends nothing to the target; only the event and the staff
                            // notice report it.
                            frozen.remove(target);
                            Bukkit.getPluginManager().callEvent(new PlayerFreezeEvent(target, sender instanceof Player ? (Player) sender : null, false, sender.getName()));
                            for(Player players : Bukkit.getOnlinePlayers()){
                                if(players.hasPermission("hestia.notify")){
                                    players.sendMessage(hestia.getMessageUtil().fileM("staff",
                                            "freeze-notify")
                                            .replace("{action}","unfrozen")
                                            .replace("{player}",(targetRank != null ? targetRank.getColor() + (targetRank.isBold() ? ChatColor.BOLD+"" : "") + (targetRank.isItalic() ? ChatColor.ITALIC+"" : "") : "")+target.getName())
                                            .replace("{executor}",(rank != null ? rank.getColor() + (rank.isBold() ? ChatColor.BOLD+"" : "") + (rank.isItalic() ? ChatColor.ITALIC+"" : "") : "")+sender.getName()));
                                }
                            }
                        }
                    }else{
                        sender.sendMessage(hestia.getMessageUtil().fileM("general",
                                "player-not-found")
                                .replace("{player}",args[0]));
                    }
                }else{
                    // {usage} gets the plain form and {usage-c} a form with the argument in white.
                    sender.sendMessage(hestia.getMessageUtil().fileM("general",
                            "usage")
                            .replace("{usage}","/freeze [Player]")
                            .replace("{usage-c}","/freeze "+ ChatColor.WHITE+"[Player]"));
                }
            }else{
                sender.sendMessage(hestia.getMessageUtil().fileM("general",
                        "no-perms"));
            }
        }
        // Always true, so Bukkit never prints the command's own usage text; every error reply is
        // sent above.
        return true;
    }
}
