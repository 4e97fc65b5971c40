// Stand-in for Mojang's authlib (com.mojang.authlib.GameProfile): a player's UUID and name, as the server holds them.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {

    private final UUID id;
    // Not final: HestiaCore's disguise rewrites it by reflection, and the player's name is read from here.
    private String name;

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

    @Override
    public String toString() {
        return "GameProfile{id=" + id + ", name=" + name + "}";
    }
}
