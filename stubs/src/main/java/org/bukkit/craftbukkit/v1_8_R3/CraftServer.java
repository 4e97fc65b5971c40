// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.CraftServer): the Server, its main thread, and host actions for tests and the console.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.v1_8_R3.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_8_R3.command.BuiltinCommand;
import org.bukkit.craftbukkit.v1_8_R3.command.CraftCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.command.CraftConsoleSender;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;

/**
 * The server. Its package name ends in v1_8_R3 on purpose: HestiaCore reads the version from it.
 *
 * <p>Host-side API (for tests and the console start; everything else is the Bukkit Server interface):
 * <pre>
 *   new CraftServer(File root)               root folder; plugin data folders are root/plugins/&lt;name&gt;. Calls Bukkit.setServer(this).
 *   void setTickMillis(long)                 length of a tick (default 50 ms); before start()
 *   void setEcho(boolean)                    print what players and the console receive to stdout (default true)
 *   void start()                             starts the main thread ("Server thread"); do this first
 *   Plugin loadPlugin(ClassLoader)           a plugin whose plugin.yml and classes that loader reaches (e.g. target/classes)
 *   Plugin[] loadPlugins(File dir)           every dir/*.jar, each in its own class loader (parent: the host's loader)
 *   void enablePlugins()                     enables the loaded plugins (on the main thread)
 *   void stop()                              disables plugins, stops the main thread, clears Bukkit's server
 *   boolean isRunning()
 *   &lt;T&gt; T sync(Callable&lt;T&gt;)                runs on the main thread and waits for the result (exceptions are thrown on)
 *   void flush()                             waits until the tasks due now (runTask and chains of them) have run
 *   void await(BooleanSupplier, long ms)     polls the condition; AssertionError when it stays false that long
 *   CraftPlayer join(String name, String ip) PlayerLoginEvent, then (if allowed) PlayerJoinEvent; a refused player stays
 *                                            offline, with getKickMessage() set. ip may be null (127.0.0.1)
 *   void quit(Player)                        PlayerQuitEvent, then the player is offline
 *   void chat(Player, String message)        "/..." is a typed command; else AsyncPlayerChatEvent on another thread, then the
 *                                            formatted line goes to the recipients; waits until done
 *   boolean command(CommandSender, String)   a player types "/"+line (PlayerCommandPreprocessEvent first); the console
 *                                            dispatches it. A leading "/" is optional.
 *   void click(Player, int rawSlot)          InventoryClickEvent on the open window (raw slots: top inventory first)
 *   boolean move(Player, Location)           PlayerMoveEvent; true when the player ends up there
 *   boolean damage(Player victim, Entity damager[, double amount])  EntityDamageByEntityEvent (default 1.0); true unless
 *                                            cancelled, then the victim's health drops by the event's damage
 *   void op(OfflinePlayer, boolean)
 *   List&lt;String&gt; tabComplete(CommandSender, String line)
 *   CraftConsoleSender getConsole()          getMessages() / clearMessages()
 *   List&lt;Throwable&gt; getErrors()              what plugins threw in events, commands, tasks, enable/disable (also logged)
 *   void setShutdownHook(Runnable)           run after shutdown() has stopped the server (the console start exits there)
 * </pre>
 * A player records what it is sent: CraftPlayer.getMessages(), clickChat(text), getKickMessage().
 */
public class CraftServer implements Server {

    public static final String BUKKIT_VERSION = "1.8.8-R0.1-SNAPSHOT";
    public static final String MINECRAFT_VERSION = "1.8.8";

    private static final AtomicInteger CHAT_THREADS = new AtomicInteger();
    private static final AtomicInteger PORTS = new AtomicInteger(50000);
    private static final Logger LOGGER = createLogger();

    private final File root;
    private final CraftScheduler scheduler;
    private final CraftPluginManager pluginManager;
    private final CraftCommandMap commandMap = new CraftCommandMap();
    private final CraftConsoleSender console;
    private final CraftWorld world = new CraftWorld("world");
    private final Map<UUID, CraftPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private final int maxPlayers = 20;

    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile boolean echo = true;
    private volatile long tickMillis = 50;
    private volatile Runnable shutdownHook;
    private long completedTick;

    public CraftServer(File root) {
        this.root = root.getAbsoluteFile();
        this.scheduler = new CraftScheduler(this::recordError);
        this.pluginManager = new CraftPluginManager(this);
        this.console = new CraftConsoleSender(this);
        Server previous = Bukkit.getServer();
        if (previous instanceof CraftServer && ((CraftServer) previous).stopped) {
            Bukkit.setServer(null);
        }
        Bukkit.setServer(this);
        commandMap.register("bukkit", new BuiltinCommand("stop", "Stops the server", (sender, args) -> {
            sender.sendMessage("Stopping the server..");
            shutdown();
        }));
        commandMap.register("bukkit", new BuiltinCommand("plugins", "Lists the plugins", (sender, args) -> {
            StringBuilder list = new StringBuilder();
            Plugin[] all = pluginManager.getPlugins();
            for (Plugin plugin : all) {
                if (list.length() > 0) {
                    list.append(ChatColor.WHITE).append(", ");
                }
                list.append(plugin.isEnabled() ? ChatColor.GREEN : ChatColor.RED).append(plugin.getDescription().getName());
            }
            sender.sendMessage("Plugins (" + all.length + "): " + list);
        }, "pl"));
        commandMap.register("bukkit", new BuiltinCommand("version", "Shows the server version", (sender, args) ->
                sender.sendMessage("This server is running " + getName() + " version " + getVersion()
                        + " (Implementing API version " + getBukkitVersion() + ")"), "ver"));
    }

    private static Logger createLogger() {
        Logger logger = Logger.getLogger("Minecraft");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder();
                line.append('[').append(new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis()))).append(' ')
                        .append(record.getLevel().getName()).append("]: ").append(record.getMessage());
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().trim());
                }
                System.out.println(line);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ======================================================================================
    // Host side: lifecycle
    // ======================================================================================

    public File getRoot() {
        return root;
    }

    public void setTickMillis(long tickMillis) {
        if (tickMillis < 1) {
            throw new IllegalArgumentException("tickMillis must be at least 1");
        }
        this.tickMillis = tickMillis;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public void setShutdownHook(Runnable hook) {
        this.shutdownHook = hook;
    }

    public synchronized void start() {
        if (mainThread != null) {
            throw new IllegalStateException("The server was already started");
        }
        running = true;
        Thread thread = new Thread(this::mainLoop, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        thread.start();
        LOGGER.info("Starting minecraft server version " + MINECRAFT_VERSION + " (stand-in " + getVersion() + ")");
    }

    public boolean isRunning() {
        return running;
    }

    private void mainLoop() {
        long tickNanos = tickMillis * 1_000_000L;
        long nextTick = System.nanoTime() + tickNanos;
        long tick = 0;
        while (running) {
            long now = System.nanoTime();
            if (now - nextTick >= 0) {
                tick++;
                scheduler.mainThreadHeartbeat(tick);
                synchronized (tickLock) {
                    completedTick = tick;
                    tickLock.notifyAll();
                }
                nextTick += tickNanos;
                if (System.nanoTime() - nextTick > 0) {
                    nextTick = System.nanoTime() + tickNanos;
                }
                continue;
            }
            Runnable job;
            try {
                job = inbox.poll(nextTick - now, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ex) {
                continue;
            }
            if (job != null) {
                try {
                    job.run();
                } catch (Throwable ex) {
                    recordError("Exception on the main thread", ex);
                }
            }
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
        cancelInbox();
    }

    private void cancelInbox() {
        Runnable job;
        while ((job = inbox.poll()) != null) {
            if (job instanceof Future) {
                ((Future<?>) job).cancel(false);
            }
        }
    }

    /** Disables the plugins, drops the players, stops the main thread and clears Bukkit's server. Safe to call twice. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        LOGGER.info("Stopping server");
        Callable<Void> work = () -> {
            pluginManager.disablePlugins();
            for (CraftPlayer player : new ArrayList<>(players.values())) {
                player.dropConnection("Server closed");
            }
            players.clear();
            return null;
        };
        try {
            if (running && !isPrimaryThread()) {
                sync(work);
            } else {
                work.call();
            }
        } catch (Throwable ex) {
            recordError("Error while stopping the server", ex);
        }
        running = false;
        scheduler.cancelAllTasks();
        Thread thread = mainThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(5000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        cancelInbox();
        synchronized (Bukkit.class) {
            if (Bukkit.getServer() == this) {
                Bukkit.setServer(null);
            }
        }
    }

    // ======================================================================================
    // Host side: threads
    // ======================================================================================

    /** Runs the task on the main thread (directly when called there) and returns its result. */
    public <T> T sync(Callable<T> task) {
        if (Thread.currentThread() == mainThread) {
            try {
                return task.call();
            } catch (RuntimeException | Error ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server is not running (start() it first)");
        }
        FutureTask<T> future = new FutureTask<>(task);
        inbox.add(future);
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (TimeoutException ex) {
            throw new IllegalStateException("The main thread did not run the task within 60 s");
        } catch (CancellationException ex) {
            throw new IllegalStateException("The server stopped before the task ran");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    private void waitForTick(long target, long deadline) {
        synchronized (tickLock) {
            while (completedTick < target && running) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("The main thread did not reach tick " + target + " in time");
                }
                try {
                    tickLock.wait(left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    private long completedTick() {
        synchronized (tickLock) {
            return completedTick;
        }
    }

    /** Waits (at least one tick) until no task that runs once is due by the next tick. Not on the main thread. */
    public void flush() {
        if (isPrimaryThread()) {
            throw new IllegalStateException("flush() cannot wait for the main thread on the main thread");
        }
        long deadline = System.currentTimeMillis() + 30_000;
        do {
            waitForTick(completedTick() + 1, deadline);
        } while (running && scheduler.hasOneShotDueBy(scheduler.getCurrentTick() + 1));
    }

    /** Polls the condition every 10 ms until it holds; AssertionError after timeoutMillis. */
    public void await(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting", ex);
            }
        }
    }

    // ======================================================================================
    // Host side: plugins
    // ======================================================================================

    public Plugin loadPlugin(ClassLoader classLoader) {
        return sync(() -> {
            try {
                return pluginManager.loadPlugin(classLoader);
            } catch (InvalidPluginException | InvalidDescriptionException ex) {
                throw new IllegalStateException("Could not load the plugin: " + ex.getMessage(), ex);
            }
        });
    }

    public Plugin[] loadPlugins(File directory) {
        return sync(() -> pluginManager.loadPlugins(directory));
    }

    public void enablePlugins() {
        sync(() -> {
            pluginManager.enablePlugins();
            return null;
        });
    }

    public CraftCommandMap getCommandMap() {
        return commandMap;
    }

    // ======================================================================================
    // Host side: players
    // ======================================================================================

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public CraftPlayer join(String name, String ip) {
        InetAddress address;
        try {
            address = InetAddress.getByName(ip == null ? "127.0.0.1" : ip);
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("Not an address: " + ip, ex);
        }
        return sync(() -> {
            CraftPlayer old = getPlayerExact(name);
            if (old != null) {
                old.kickPlayer("You logged in from another location");
            }
            UUID uuid = offlineUuid(name);
            CraftPlayer player = new CraftPlayer(this, new EntityPlayer(new GameProfile(uuid, name)),
                    new InetSocketAddress(address, PORTS.getAndIncrement()), world.getSpawnLocation());
            PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", address);
            if (players.size() >= maxPlayers) {
                login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full!");
            }
            pluginManager.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                player.refuse(login.getKickMessage());
                echo("Login", name + " was refused (" + login.getResult() + "): " + login.getKickMessage());
                return player;
            }
            knownNames.put(uuid, name);
            player.setOnline(true);
            players.put(uuid, player);
            LOGGER.info(name + "[" + player.getAddress() + "] logged in");
            PlayerJoinEvent join = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
            pluginManager.callEvent(join);
            if (join.getJoinMessage() != null) {
                LOGGER.info(ChatColor.stripColor(join.getJoinMessage()));
                for (CraftPlayer online : getOnlinePlayers()) {
                    online.sendMessage(join.getJoinMessage());
                }
            }
            return player;
        });
    }

    public void quit(Player player) {
        sync(() -> {
            ((CraftPlayer) player).disconnect();
            return null;
        });
    }

    /** Called by CraftPlayer when it goes offline. */
    public void removePlayer(CraftPlayer player) {
        players.remove(player.getUniqueId(), player);
    }

    public void chat(Player player, String message) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        if (message.startsWith("/")) {
            command(player, message);
            return;
        }
        if (isPrimaryThread()) {
            craftPlayer.chat(message);
            return;
        }
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                craftPlayer.chat(message);
            } catch (Throwable ex) {
                failure[0] = ex;
            }
        }, "Async Chat Thread - #" + CHAT_THREADS.getAndIncrement());
        thread.start();
        try {
            thread.join(60_000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
        if (thread.isAlive()) {
            throw new IllegalStateException("The chat event did not finish within 60 s");
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new IllegalStateException(failure[0]);
        }
    }

    /** Fires AsyncPlayerChatEvent on the calling thread; unless cancelled, sends the formatted line to the recipients. */
    public void processChat(CraftPlayer player, String message, boolean async) {
        if (!player.isOnline()) {
            return;
        }
        Set<Player> recipients = new LinkedHashSet<>(getOnlinePlayers());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(async, player, message, recipients);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String line = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
        LOGGER.info(ChatColor.stripColor(line));
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
    }

    public boolean command(CommandSender sender, String line) {
        String commandLine = line.startsWith("/") ? line.substring(1) : line;
        return sync(() -> {
            if (sender instanceof CraftPlayer) {
                CraftPlayer player = (CraftPlayer) sender;
                if (!player.isOnline()) {
                    throw new IllegalStateException(player.getName() + " is not online");
                }
                LOGGER.info(player.getName() + " issued server command: /" + commandLine);
                return player.typeCommand("/" + commandLine);
            }
            return dispatchCommand(sender, commandLine);
        });
    }

    public void click(Player player, int rawSlot) {
        sync(() -> {
            pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot));
            return null;
        });
    }

    public boolean move(Player player, Location to) {
        return sync(() -> ((CraftPlayer) player).move(to));
    }

    public boolean damage(Player victim, Entity damager, double amount) {
        return sync(() -> {
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, amount);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            victim.setHealth(Math.max(0, victim.getHealth() - event.getDamage()));
            return true;
        });
    }

    /** A hit of 1.0 damage. */
    public boolean damage(Player victim, Entity damager) {
        return damage(victim, damager, 1.0);
    }

    public void op(OfflinePlayer player, boolean value) {
        setOp(player.getUniqueId(), value);
    }

    public boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    public void setOp(UUID uuid, boolean value) {
        if (value) {
            ops.add(uuid);
        } else {
            ops.remove(uuid);
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String commandLine = line.startsWith("/") ? line.substring(1) : line;
        return sync(() -> commandMap.tabComplete(sender, commandLine));
    }

    public CraftConsoleSender getConsole() {
        return console;
    }

    public List<Throwable> getErrors() {
        return new ArrayList<>(errors);
    }

    /** Logs and keeps what plugin code threw. */
    public void recordError(String message, Throwable error) {
        errors.add(error);
        LOGGER.log(Level.SEVERE, message, error);
    }

    /** Prints "[receiver] message" (colour codes stripped, one line each) when echo is on. */
    public void echo(String receiver, String message) {
        if (!echo) {
            return;
        }
        for (String line : ChatColor.stripColor(message).split("\n", -1)) {
            System.out.println("[" + receiver + "] " + line);
        }
    }

    // ======================================================================================
    // Server
    // ======================================================================================

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        // A fixed string, where CraftBukkit reports the version of the build it is running.
        return "git-Spigot-stand-in (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    /** A snapshot of the online players, in join order. */
    @Override
    public List<CraftPlayer> getOnlinePlayers() {
        // The list is a copy taken under the map's lock, so later joins and quits do not show in
        // it. In CraftBukkit the list is a live, unmodifiable view of the server's player list.
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    @Override
    public int getMaxPlayers() {
        // Always 20, and join() refuses the next login with KICK_FULL once that many players are
        // online. CraftBukkit takes the limit from its server configuration.
        return maxPlayers;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, so every name maps to the UUID that offlineUuid derives. CraftBukkit
        // reports the online-mode setting from its configuration.
        return false;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int current = player.getName().length() - lower.length();
                if (current < delta) {
                    found = player;
                    delta = current;
                }
            }
        }
        return found;
    }

    @Override
    public CraftPlayer getPlayerExact(String name) {
        for (CraftPlayer player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        return new CraftOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        return new CraftOfflinePlayer(this, id, knownNames.get(id));
    }

    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count;
    }

    /** Runs the command line (no leading "/"); an exception from the command is logged and reported to the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == null) {
            throw new IllegalArgumentException("Sender cannot be null");
        }
        if (commandLine == null) {
            throw new IllegalArgumentException("CommandLine cannot be null");
        }
        // This stub catches CommandException, sends the sender the internal-error line and records
        // the cause. CraftBukkit's dispatchCommand lets that exception propagate and leaves the
        // message to the caller, such as the player connection.
        try {
            return commandMap.dispatch(sender, commandLine);
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            recordError(ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return false;
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public CraftConsoleSender getConsoleSender() {
        return console;
    }

    /** Sizes must be a positive multiple of 9 (27..63 and so on). */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        }
        return new CraftInventory(owner, size, title == null ? "Chest" : title);
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public List<World> getWorlds() {
        // The stub has only the one world, "world", and getWorld matches only that name.
        // CraftBukkit returns every loaded world.
        return Collections.singletonList(world);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equalsIgnoreCase(name) ? world : null;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    /** Stops the server (see stop()), then runs the shutdown hook if one is set. */
    @Override
    public void shutdown() {
        stop();
        Runnable hook = shutdownHook;
        if (hook != null) {
            hook.run();
        }
    }
}
