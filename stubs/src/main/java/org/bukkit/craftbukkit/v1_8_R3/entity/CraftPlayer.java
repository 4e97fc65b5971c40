// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer): a player without a client that records what it is sent.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.minecraft.server.v1_8_R3.EntityPlayer;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryView;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Host-side members (beyond Player): getHandle(), getMessages()/clearMessages(), getComponents(),
 * clickChat(text), getKickMessage(), getSounds(). Use CraftServer's host actions (join, quit, chat, command,
 * click, move, damage, op) to make the player act.
 */
public class CraftPlayer implements Player {

    private final CraftServer server;
    private final EntityPlayer handle;
    private final InetSocketAddress address;
    private final PermissibleBase perm;
    private final CraftInventoryPlayer inventory;
    private final CraftInventory crafting;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<BaseComponent> components = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final List<PotionEffect> potionEffects = new CopyOnWriteArrayList<>();
    private final Set<UUID> hiddenPlayers = ConcurrentHashMap.newKeySet();
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            receive(component);
        }
    };

    private volatile boolean online;
    private volatile String kickMessage;
    private volatile String displayName;
    private volatile String playerListName;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile int foodLevel = 20;
    private volatile double health = 20.0;
    private volatile double maxHealth = 20.0;
    private volatile float walkSpeed = 0.2f;
    private volatile float flySpeed = 0.1f;
    private volatile Location location;
    private volatile CraftInventoryView openView;
    private volatile int teleports;

    public CraftPlayer(CraftServer server, EntityPlayer handle, InetSocketAddress address, Location location) {
        this.server = server;
        this.handle = handle;
        this.address = address;
        this.location = location.clone();
        this.perm = new PermissibleBase(this);
        this.inventory = new CraftInventoryPlayer(this);
        this.crafting = new CraftInventory(this, 5, "container.crafting");
    }

    /** The server-side player (public: HestiaCore finds it by reflection). */
    public EntityPlayer getHandle() {
        return handle;
    }

    // ----- host-side -----

    /** Everything this player was sent, oldest first, colour codes kept (components as their legacy text). */
    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public void clearMessages() {
        messages.clear();
        components.clear();
    }

    /** The chat components this player was sent, oldest first. */
    public List<BaseComponent> getComponents() {
        return new ArrayList<>(components);
    }

    /** The sounds played to this player (Sound names or the names given), oldest first. */
    public List<String> getSounds() {
        return new ArrayList<>(sounds);
    }

    /** The message of the kick or refused login that took this player offline, or null. */
    public String getKickMessage() {
        return kickMessage;
    }

    /**
     * Clicks the newest received chat component (or part of one) whose text contains the given text (colour
     * codes ignored) and that has a click event: a RUN_COMMAND or SUGGEST_COMMAND value starting with "/" is
     * run as a typed command, any other value is said in chat. False when no such component was received.
     */
    public boolean clickChat(String contains) {
        String needle = ChatColor.stripColor(contains);
        for (int i = components.size() - 1; i >= 0; i--) {
            ClickEvent click = findClick(components.get(i), null, needle);
            if (click != null) {
                server.echo(getName(), "(clicks " + click.getAction() + " " + click.getValue() + ")");
                if (click.getAction() == ClickEvent.Action.RUN_COMMAND || click.getAction() == ClickEvent.Action.SUGGEST_COMMAND) {
                    server.chat(this, click.getValue());
                }
                return true;
            }
        }
        return false;
    }

    private static ClickEvent findClick(BaseComponent component, ClickEvent inherited, String needle) {
        ClickEvent own = component.getClickEvent() != null ? component.getClickEvent() : inherited;
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                ClickEvent found = findClick(extra, own, needle);
                if (found != null) {
                    return found;
                }
            }
        }
        if (own != null && ChatColor.stripColor(component.toPlainText()).contains(needle)) {
            return own;
        }
        return null;
    }

    private void receive(BaseComponent component) {
        if (!online || component == null) {
            return;
        }
        String text = component.toLegacyText();
        components.add(component);
        messages.add(text);
        server.echo(getName(), text);
    }

    /** Runs a typed line ("/" + command): fires PlayerCommandPreprocessEvent, then, unless cancelled, dispatches it. */
    public boolean typeCommand(String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, line);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        return server.dispatchCommand(event.getPlayer(), event.getMessage().substring(1));
    }

    /** Moves the player (fires PlayerMoveEvent). True when the player ends up at the target. */
    public boolean move(Location to) {
        Location from = getLocation();
        int before = teleports;
        PlayerMoveEvent event = new PlayerMoveEvent(this, from.clone(), to.clone());
        server.getPluginManager().callEvent(event);
        if (teleports != before) {
            return location.equals(to);
        }
        if (event.isCancelled()) {
            location = event.getFrom().clone();
            return false;
        }
        location = event.getTo().clone();
        return location.equals(to);
    }

    /** Marks the player online (the server does this after a permitted login). */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** A refused login: the player stays offline with this message. */
    public void refuse(String message) {
        this.kickMessage = message;
        this.online = false;
    }

    /** Leaves the server: fires PlayerQuitEvent (while still listed online), then removes the player and broadcasts the quit message. */
    public void disconnect() {
        if (!online) {
            return;
        }
        closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(this, ChatColor.YELLOW + getName() + " left the game");
        server.getPluginManager().callEvent(event);
        online = false;
        server.removePlayer(this);
        perm.clearAttachments();
        if (event.getQuitMessage() != null) {
            server.getLogger().info(ChatColor.stripColor(event.getQuitMessage()));
            for (Player player : server.getOnlinePlayers()) {
                player.sendMessage(event.getQuitMessage());
            }
        }
    }

    /** Goes offline without events (when the server stops). */
    public void dropConnection(String message) {
        if (online) {
            kickMessage = message;
            online = false;
            openView = null;
            perm.clearAttachments();
        }
    }

    // ----- CommandSender / OfflinePlayer -----

    @Override
    public void sendMessage(String message) {
        if (!online || message == null) {
            return;
        }
        messages.add(message);
        server.echo(getName(), message);
    }

    @Override
    public void sendMessage(String[] messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    /** The name in the game profile (a disguise may change it). */
    @Override
    public String getName() {
        return handle.getProfile().getName();
    }

    @Override
    public UUID getUniqueId() {
        return handle.getProfile().getId();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    // ----- permissions -----

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(getUniqueId(), value);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return perm.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return perm.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        perm.removeAttachment(attachment);
    }

    // ----- Player -----

    @Override
    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public String getPlayerListName() {
        return playerListName == null ? getName() : playerListName;
    }

    @Override
    public void setPlayerListName(String name) {
        this.playerListName = name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    /** A line starting with "/" is run as a typed command; anything else fires AsyncPlayerChatEvent (asynchronous off the main thread). */
    @Override
    public void chat(String message) {
        if (message.startsWith("/")) {
            server.sync(() -> typeCommand(message));
        } else {
            server.processChat(this, message, !server.isPrimaryThread());
        }
    }

    /** Dispatches the command line (without "/") as this player; no PlayerCommandPreprocessEvent, as in Bukkit. */
    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Goes offline with this message (recorded in getKickMessage), firing PlayerQuitEvent. */
    @Override
    public void kickPlayer(String message) {
        // Off the main thread, the kick is handed to server.sync here; Spigot's own kickPlayer
        // throws an IllegalStateException in that case instead.
        if (!server.isPrimaryThread()) {
            server.sync(() -> {
                kickPlayer(message);
                return null;
            });
            return;
        }
        if (!online) {
            return;
        }
        // Only PlayerQuitEvent fires, from disconnect; in CraftBukkit a kick first fires
        // PlayerKickEvent, and cancelling that event keeps the player online.
        kickMessage = message;
        server.echo("Kick", getName() + ": " + message);
        disconnect();
    }

    @Override
    public void hidePlayer(Player player) {
        if (player != this) {
            hiddenPlayers.add(player.getUniqueId());
        }
    }

    @Override
    public void showPlayer(Player player) {
        hiddenPlayers.remove(player.getUniqueId());
    }

    @Override
    public boolean canSee(Player player) {
        return !hiddenPlayers.contains(player.getUniqueId());
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) {
            flying = false;
        }
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    private static void checkSpeed(float value) {
        if (value < -1f || value > 1f) {
            throw new IllegalArgumentException(value + " is too " + (value < 0 ? "low" : "high") + ": speed must be between -1 and 1");
        }
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        walkSpeed = value;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        checkSpeed(value);
        flySpeed = value;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (online && location != null && sound != null) {
            // Nothing is played; the sound's name is only recorded for getSounds, where
            // CraftBukkit sends the sound to the client.
            sounds.add(sound.name());
        }
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (online && location != null && sound != null) {
            sounds.add(sound);
        }
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    // ----- HumanEntity -----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        CraftInventoryView view = openView;
        return view != null ? view : new CraftInventoryView(this, crafting, inventory);
    }

    /** Opens the inventory as the top of a new window (closing the one open). */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        CraftInventoryView view = new CraftInventoryView(this, inventory, this.inventory);
        if (inventory instanceof CraftInventory) {
            ((CraftInventory) inventory).addViewer(this);
        }
        openView = view;
        return view;
    }

    @Override
    public void closeInventory() {
        CraftInventoryView view = openView;
        openView = null;
        if (view != null && view.getTopInventory() instanceof CraftInventory) {
            ((CraftInventory) view.getTopInventory()).removeViewer(this);
        }
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Creative and spectator allow flight; survival and adventure take it (and flying) away. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("Mode cannot be null");
        }
        // No PlayerGameModeChangeEvent is fired here, so a listener cannot cancel the change;
        // CraftBukkit fires one whenever the new mode differs from the current one.
        gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            allowFlight = true;
            if (mode == GameMode.SPECTATOR) {
                flying = true;
            }
        } else {
            allowFlight = false;
            flying = false;
        }
    }

    // ----- LivingEntity / Entity -----

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + health + ")");
        }
        // A health of 0 is only stored here; in CraftBukkit, setting 0 makes the entity die.
        this.health = health;
    }

    @Override
    public double getMaxHealth() {
        return maxHealth;
    }

    @Override
    public void setMaxHealth(double amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Max health must be greater than 0");
        }
        maxHealth = amount;
        if (health > amount) {
            health = amount;
        }
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(potionEffects);
    }

    /** Replaces any effect of the same type. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // This replaces the effect and returns true even when an effect of that type is already
        // active; CraftBukkit's one-argument form keeps the existing effect and returns false.
        removePotionEffect(effect.getType());
        // Effects are only stored here and never run out, whatever their duration; on a real
        // server they tick down and are removed.
        potionEffects.add(effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        potionEffects.removeIf(effect -> effect.getType() == type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        for (PotionEffect effect : potionEffects) {
            if (effect.getType() == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("location (and its world) cannot be null");
        }
        // No PlayerTeleportEvent is fired and the result is always true; in CraftBukkit a listener
        // can cancel that event, and teleport then returns false.
        this.location = location.clone();
        teleports++;
        return true;
    }

    @Override
    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + getName() + "}";
    }
}
