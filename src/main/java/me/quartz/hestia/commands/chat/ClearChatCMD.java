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
public class ClearChatCMD implements CommandExecutor {

    @DoNotRename
    private Hestia hestia;

    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public ClearChatCMD(Hestia hestia) {
        this.hestia = hestia;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The name check keeps other commands from triggering a clear if this executor is bound to
        // them.
        if(command.getName().equalsIgnoreCase("clearchat")) {
            if(sender.hasPermission("hestia.clearchat")) {
                // The loop runs from 0 to 100 inclusive, sending 101 blank lines to each player.
                // Holders of the bypass permission keep their chat.
                for(Player player : Bukkit.getOnlinePlayers())
                    if(!player.hasPermission("hestia.clearchat.bypass"))
                        for(int i = 0; i <= 100; i++)
                            player.sendMessage(" ");
                // Non-player senders such as the console leave profile null, so the broadcast
                // names the configured server.console text instead.
                Profile profile = null;
                if(sender instanceof Player) {
                    profile = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                }
                Bukkit.broadcastMessage(hestia.getMessageUtil().fileM("chat", "clearchat")
                    .replace("{player}", profile != null ? profile.getRank(true).getColor() + profile.getName()
                        : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))));
            } else sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        // Always true, so Bukkit never prints the command's usage text.
        return true;
    }

}
