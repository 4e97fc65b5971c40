package me.quartz.hestia.commands.chat;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public class MuteChatCMD implements CommandExecutor {

    private Hestia hestia;
    /**
     * Static, so the state is read through getMuteChat without an instance and is shared
     * server-wide.
     */
    @DoNotRename
    private static boolean mutechat;

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public static boolean getMuteChat() {
        return mutechat;
    }

    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public MuteChatCMD(Hestia hestia) {
        this.hestia = hestia;
        // Building a new executor unmutes chat for everyone, because the flag is static.
        MuteChatCMD.mutechat = false;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("mutechat")) {
            if(sender.hasPermission("hestia.mutechat")) {
                // Each use flips the state; there is no argument to set it directly. Two uses in a
                // row leave chat as it was.
                mutechat = !mutechat;
                Profile profile = null;
                if(sender instanceof Player) {
                    profile = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                }
                // {state} is filled from the value after the toggle.
                Bukkit.broadcastMessage(hestia.getMessageUtil().fileM("chat", "mutechat")
                    .replace("{player}", profile != null ? profile.getRank(true).getColor() + profile.getName()
                        : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console")))
                    .replace("{state}", mutechat ? "muted" : "unmuted"));
            } else sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
