// Stand-in for the Bukkit 1.8.8 API (org.bukkit.entity.Entity): something in a world with a location.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    /** A copy of the current location. */
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Entity destination);

    UUID getUniqueId();
}
