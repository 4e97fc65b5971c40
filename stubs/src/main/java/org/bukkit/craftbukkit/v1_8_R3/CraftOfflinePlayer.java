// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.CraftOfflinePlayer): a player known by name and UUID who is not online.
package org.bukkit.craftbukkit.v1_8_R3;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CraftOfflinePlayer implements OfflinePlayer {

    private final CraftServer server;
    private final UUID uuid;
    private final String name;

    CraftOfflinePlayer(CraftServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    /** The name, or null when this UUID never joined. */
    @Override
    public String getName() {
        // An offline player's name is the one given at construction; CraftBukkit also falls back
        // to the last known name in the player's saved data.
        Player player = getPlayer();
        return player != null ? player.getName() : name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(uuid, value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CraftOfflinePlayer && ((CraftOfflinePlayer) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        return "CraftOfflinePlayer{name=" + name + ", uuid=" + uuid + "}";
    }
}
