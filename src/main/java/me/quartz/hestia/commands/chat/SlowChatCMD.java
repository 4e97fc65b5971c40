package me.quartz.hestia.commands.chat;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.util.HashMap;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sets the server-wide chat delay given in seconds and announces who changed it.
 */
@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public class SlowChatCMD implements CommandExecutor {

    @DoNotRename
    private Hestia hestia;
    @DoNotRename
    public static int slowchat;

    /**
     * Per-player cooldowns keyed by UUID.
     */
    @DoNotRename
    private static HashMap<UUID, Integer> cooldown;

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public static HashMap<UUID, Integer> getCooldown() {
        return cooldown;
    }

    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public SlowChatCMD(Hestia hestia) {
        this.hestia = hestia;
        // Both statics are reset on construction, so a new executor clears every pending cooldown
        // and the delay.
        cooldown = new HashMap<>();
        slowchat = 0;
    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("slowchat")) {
            if(sender.hasPermission("hestia.slowchat")) {
                if(args.length > 0) {
                    // Every "s" is removed, not just a trailing one, so "5s" becomes "5" and so
                    // does "s5".
                    String secString = args[0].replace("s", "");
                    if(NumberUtils.isNumber(secString)) {
                        // isNumber also accepts decimals and out-of-range values that parseInt rejects
                        try {
                            // A value such as "2.5" passes isNumber but is rejected here and
                            // answered with the same no-number message.
                            slowchat = Integer.parseInt(secString);
                        } catch (NumberFormatException e) {
                            sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-number"));
                            return true;
                        }
                        Profile profile = null;
                        if(sender instanceof Player) {
                            profile = Profile.getProfile(((Player) sender).getUniqueId(), hestia);
                        }
                        // The broadcast fills only {player}; the new delay itself is not inserted
                        // into the message.
                        Bukkit.broadcastMessage(hestia.getMessageUtil().fileM("chat", "slowchat")
                            .replace("{player}", profile != null ? profile.getRank(true).getColor() + profile.getName()
                                : ChatColor.translateAlternateColorCodes('&', hestia.getConfig().getString("server.console"))));
                    } else sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-number"));
                } else
                    sender.sendMessage(hestia.getMessageUtil().fileM("general", "usage")
                        .replace("{usage}", "/" + command.getName() + " [Time]")
                        .replace("{usage-c}", "/" + command.getName().toLowerCase() + ChatColor.WHITE + " [Time]"));
            } else sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
        }
        return true;
    }

}
