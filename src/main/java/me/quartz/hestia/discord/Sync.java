/*
 * Stores a Discord id on the profile of the given player UUID. If no profile is found for that
 * UUID, the call is silently ignored.
 */
package me.quartz.hestia.discord;

import com.allatori.annotations.DoNotRename;

import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;

public @DoNotRename class Sync {

    private @DoNotRename Hestia hestia;

    public Sync(Hestia hestia) {
        this.hestia = hestia;
    }

    public @DoNotRename void syncDiscordId(UUID uuid, String id) {
        Profile profile = Profile.getProfile(uuid, hestia);
        if(profile != null) {
            // A null or empty id is stored as given, and the desync command treats either one as
            // not linked.
            profile.setDiscordid(id);
            if (hestia.getConfig().getBoolean("discord.sync.enabled") && id != null && !id.equalsIgnoreCase("")) {
            }
        }
    }

}
