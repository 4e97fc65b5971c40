// Stand-in for the Bukkit 1.8.8 API (org.bukkit.World): a named world with a spawn point.
package org.bukkit;

public interface World {

    String getName();

    Location getSpawnLocation();
}
