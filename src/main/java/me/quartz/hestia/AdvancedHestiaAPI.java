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
 * Static entry point for other plugins to read a player's rank, tag, chat and staff state by UUID.
 * Every profile getter falls back to a fixed value when no profile is found, so callers get a
 * value instead of reaching into a missing profile.
 */
@DoNotRename
@ControlFlowObfuscation("disable")
@ExtensiveFlowObfuscation("disable")
public class AdvancedHestiaAPI {

    @DoNotRename
    private static Hestia hestia;

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    private static void setHestia(Hestia hestia) {

        AdvancedHestiaAPI.hestia = hestia;
    }

    @DoNotRename
    public static AdvancedHestiaAPI instance;

    /**
     * All getters read the static plugin reference, so this constructor must run before any call.
     * Building a second instance replaces both the reference and the shared instance for every
     * caller.
     */
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public AdvancedHestiaAPI(Hestia hestia) {

        AdvancedHestiaAPI.setHestia(hestia); // this is needed for the Profile.getProfile().
        AdvancedHestiaAPI.instance = this;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public String getRank(UUID uuid) {

        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.getRankString(true);
        }
        // With no profile, the name getters return the word "None", while the prefix and suffix
        // getters return an empty string that can be joined into chat text unseen.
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
        // White is the colour reported when no profile exists.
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
        // A missing profile reports the string "0", not null.
        return "0";

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean isVanished(UUID uuid) {

        // Vanish and freeze state is kept per online Player. Bukkit.getPlayer returns null for a
        // UUID that is not online, so offline players always report false here.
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

        // A missing profile counts as alerts off.
        Profile profile = Profile.getProfile(uuid, hestia);
        if (profile != null) {
            return profile.isAlerts();
        }
        return false;

    }

    @DoNotRename
    @ControlFlowObfuscation("disable")
    @ExtensiveFlowObfuscation("disable")
    public boolean isJailServer() {
        // Read from the config on every call, so a reloaded config takes effect at once. A missing
        // key reads as false.
        return hestia.getConfig().getBoolean("punishment.jail");
    }

}
