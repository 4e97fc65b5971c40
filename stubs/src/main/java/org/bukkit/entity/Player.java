// Stand-in for the Bukkit 1.8.8 API (org.bukkit.entity.Player): an online player; only the members HestiaCore calls (and a few setters for the host).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    @Override
    String getName();

    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    InetSocketAddress getAddress();

    /** Says the message in chat as this player; a message starting with "/" runs that command instead. */
    void chat(String message);

    /** Runs the command line (without its leading "/") as this player. */
    boolean performCommand(String command);

    void kickPlayer(String message);

    void hidePlayer(Player player);

    void showPlayer(Player player);

    boolean canSee(Player player);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    int getFoodLevel();

    void setFoodLevel(int value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    float getFlySpeed();

    void setFlySpeed(float value);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    /** Spigot's additions to the player. */
    class Spigot {

        /** Sends a chat component (with its click and hover events). */
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
