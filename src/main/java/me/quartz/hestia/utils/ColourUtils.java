package me.quartz.hestia.utils;

import com.allatori.annotations.DoNotRename;

import org.bukkit.ChatColor;

public class ColourUtils {

    /**
     * Turns a colour name or code into its ChatColor. "red", "RED", "dark_red", "DARK RED",
     * "darkred", "&c", "c" are all accepted. Formats (bold, italic, ...) and unknown text give
     * null.
     */
    @DoNotRename
    public static ChatColor format(String s) {
        String name = s.replace("&", "").replace("\u00a7", "").replace(" ", "").replace("_", "").replace("-", "");
        for (ChatColor chatColor : ChatColor.values()) {
            // toString is the section sign followed by the code; 0-9 and a-f are the colours.
            char code = chatColor.toString().charAt(1);
            if ("0123456789abcdef".indexOf(code) == -1) continue;
            if (name.equalsIgnoreCase(String.valueOf(code)) || name.equalsIgnoreCase(chatColor.name().replace("_", ""))) {
                return chatColor;
            }
        }
        return null;
    }
}
