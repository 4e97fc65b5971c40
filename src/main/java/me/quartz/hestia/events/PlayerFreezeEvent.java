/*
 * Describes one freeze or unfreeze action for listeners: the affected player, the player who
 * issued it, a flag for the direction and a name string, all fixed at construction. isFrozen and
 * isUnfrozen read the same flag, so exactly one of them is true.
 */
package me.quartz.hestia.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerFreezeEvent extends Event {

    private final Player player;
    private final Player executor;
    private final boolean freeze;
    private final String name;

    public PlayerFreezeEvent(Player player, Player executor, boolean freeze, String name) {
        this.player = player;
        this.executor = executor;
        this.freeze = freeze;
        this.name = name;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit reads this static list when registering listeners for the event type.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public Player getPlayer() {
        return player;
    }

    public Player getExecutor() {
        return executor;
    }

    public boolean isFrozen() {
        return freeze;
    }

    public boolean isUnfrozen() {
        return !freeze;
    }

    public String getName() {
        return name;
    }
}
