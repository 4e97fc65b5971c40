/*
 * A PlaceholderAPI expansion registered as "hestia" that turns per-player placeholders into text.
 * Values come from the player's profile, its rank and tag, and the static vanish and freeze sets.
 * A null player yields an empty string, a recognised name yields its value, and anything
 * unmatched, including a missing tag, yields null.
 */
package me.quartz.hestia.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.staff.freeze.FreezeCMD;
import me.quartz.hestia.commands.staff.vanish.VanishCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.tag.Tag;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class PlaceHolderAPIP extends PlaceholderExpansion {

    private Hestia hestia;
    public PlaceHolderAPIP(Hestia hestia) {
        this.hestia = hestia;
    }

    /**
     * This becomes the placeholder prefix, so the rank placeholder is written %hestia_rank%.
     */
    public String getIdentifier(){
        return "hestia";
    }

    public String getPlugin(){
        return "HestiaCore";
    }

    public String getAuthor(){
        return "ExampleDev";
    }

    public String getVersion(){
        return "1.0.6";
    }

    /**
     * identifier is the text after the prefix, matched case-insensitively against each branch in
     * turn.
     */
    public String onPlaceholderRequest(Player player, String identifier){

        if(player == null){
            return "";
        }

        if(identifier.equalsIgnoreCase("rank")){
            Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
            return profile.getRank(true).getName();
        }
        if(identifier.equalsIgnoreCase("rankcolor")){
            Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
            Rank rank = profile.getRank(true);
            // The result is the rank colour, then a bold code if set, then an italic code if set,
            // then the rank name.
            return rank.getColor() + (rank.isBold() ? ChatColor.BOLD + "" : "") + (rank.isItalic() ? ChatColor.ITALIC + "" : "") + profile.getRank(true).getName();
        }
        if(identifier.equalsIgnoreCase("rankprefix")){
            Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
            Rank rank = profile.getRank(true);
            return rank.getPrefix();
        }
        if(identifier.equalsIgnoreCase("ranksuffix")){
            Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
            Rank rank = profile.getRank(true);
            return rank.getSuffix();
        }
        // When the profile has no tag, the tag and tagprefix branches fall through to the final
        // null.
        if(identifier.equalsIgnoreCase("tag")){
            Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
            Tag tag = profile.getTag();
            if(tag != null) return tag.getName();
        } else if(identifier.equalsIgnoreCase("tagprefix")) {
            Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
            Tag tag = profile.getTag();
            if(tag != null) return tag.getPrefix();
        } else if(identifier.equalsIgnoreCase("vanished")){
            // Appending "" turns the membership test into the text "true" or "false".
            return VanishCMD.getVanished().contains(player) + "";
        } else if(identifier.equalsIgnoreCase("frozen")){
            return FreezeCMD.getFrozen().contains(player) + "";
        } else if(identifier.equalsIgnoreCase("alerts")){
            Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
            // This is the only branch that handles a missing profile, answering "false".
            return profile != null ? profile.isAlerts() + "" : "false";
        }

        return null;
    }
}
