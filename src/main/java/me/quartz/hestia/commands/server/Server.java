/*
 * Holds one server's reported name, version, online players, player cap and plugins text; the
 * values are set once in the constructor, and the class offers getters but no setters.
 */
package me.quartz.hestia.commands.server;

import com.allatori.annotations.DoNotRename;

/**
 * What one server reported about itself for /system info.
 */
@DoNotRename
public class Server {

    private String name;
    private String version;
    private int players;
    /**
     * The cap sits beside players, but nothing here checks players against it.
     */
    private int max;
    private String plugins;

    public Server(String name, String version, int players, int max, String plugins) {
        this.name = name;
        this.version = version;
        this.players = players;
        this.max = max;
        this.plugins = plugins;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getPlayers() {
        return players;
    }

    public int getMax() {
        return max;
    }

    public String getPlugins() {
        return plugins;
    }
}
