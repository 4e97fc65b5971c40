// Stand-in for the Minecraft 1.8.8 server (net.minecraft.server.v1_8_R3.EntityPlayer): the server-side player behind CraftPlayer.getHandle().
package net.minecraft.server.v1_8_R3;

import com.mojang.authlib.GameProfile;

public class EntityPlayer {

    /** The connection's latency in milliseconds, read by HestiaCore's /ping through reflection. */
    public int ping;

    private final GameProfile profile;

    public EntityPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public String getName() {
        return profile.getName();
    }
}
