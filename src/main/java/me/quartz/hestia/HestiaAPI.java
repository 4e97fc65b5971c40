package me.quartz.hestia;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.util.UUID;

import me.quartz.hestia.commands.staff.freeze.FreezeCMD;
import me.quartz.hestia.commands.staff.vanish.VanishCMD;
import me.quartz.hestia.data.system.profile.Profile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The same lookups as AdvancedHestiaAPI, without the jail check. Each class keeps its own static
 * plugin reference, so each must be constructed before its getters are used.
 */
@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public class HestiaAPI {

    @DoNotRename
    private static Hestia hestia;

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    private static void setHestia(Hestia hestia) {

        HestiaAPI.hestia = hestia;
    }

    @DoNotRename
    public static HestiaAPI instance;

    /**
     * Constructing another instance overwrites the static plugin reference and the shared instance
     * for every caller.
     */
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public HestiaAPI(Hestia hestia) {

        HestiaAPI.setHestia(hestia); // this is needed for the Profile.getProfile().
        HestiaAPI.instance = this;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public String getRank(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.getRankString(true);
        }
        // "None" stands in for the rank name when no profile is found. The prefix and suffix
        // getters below use an empty string instead.
        return "None";

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public ChatColor getRankColor(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.getRank(true).getColor();
        }
        return ChatColor.WHITE;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public String getRankPrefix(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.getRank(true).getPrefix();
        }
        // An empty string lets callers join the result into chat text without showing a
        // placeholder.
        return "";

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public String getRankSuffix(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.getRank(true).getSuffix();
        }
        return "";

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public String getTag(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.getTagString();
        }
        return "None";

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public String getTagPrefix(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null && profile.getTag() != null) {
            return profile.getTag().getPrefix();
        }
        return "";

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean isStaffChat(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.isStaffChat();
        }
        // Staff and admin chat, like alerts, default to off for an unknown profile.
        return false;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean isAdminChat(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.isAdminChat();
        }
        return false;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public String getDiscordUserID(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.getDiscordid();
        }
        // With no profile, the ID is the string "0", never null.
        return "0";

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean isVanished(UUID uuid) {

        // Only online players can be vanished or frozen here, so an offline UUID always gives
        // false.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return VanishCMD.getVanished().contains(player);
        }
        return false;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean isFrozen(UUID uuid) {

        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return FreezeCMD.getFrozen().contains(player);
        }
        return false;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean isAlerts(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.isAlerts();
        }
        return false;

    }

}
