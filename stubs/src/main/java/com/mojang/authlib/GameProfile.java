// Stand-in for Mojang's authlib (com.mojang.authlib.GameProfile): a player's UUID, name and properties, as the server holds them.
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public class GameProfile {

    private final UUID id;
    // Not final: HestiaCore's disguise rewrites it by reflection, and the player's name is read from here.
    private String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The profile's properties, such as the skin's "textures". */
    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "GameProfile{id=" + id + ", name=" + name + "}";
    }
}
