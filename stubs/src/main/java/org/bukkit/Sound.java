// Stand-in for the Bukkit 1.8.8 API (org.bukkit.Sound): the sounds HestiaCore plays, plus a few common ones.
package org.bukkit;

public enum Sound {
    CLICK,
    LEVEL_UP,
    NOTE_PLING,
    ORB_PICKUP,
    SUCCESSFUL_HIT
}
