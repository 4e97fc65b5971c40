// Stand-in for the Bukkit 1.8.8 API (org.bukkit.GameMode): the four game modes.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
