/*
 * Bootstraps the plugin. onEnable loads settings and messages, applies a saved plugin name, reads
 * the server's minor version, connects either MySQL or MongoDB and builds that backend's stores,
 * and makes sure the default rank exists. It then starts Redis channel listeners when configured,
 * registers command executors and event listeners, and creates the API and placeholder objects.
 * Every other part reaches shared state through this instance: the in-memory profile and rank
 * lists, the utilities, the files and whichever storage stores were built. Each run of onEnable,
 * and onDisable, first unsubscribes the previous run's Redis listeners. The MySQL pool is closed
 * before a new one is opened and when the plugin stops.
 */
package me.quartz.hestia;

import com.allatori.annotations.DoNotRename;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.quartz.hestia.commands.chat.ClearChatCMD;
import me.quartz.hestia.commands.chat.MuteChatCMD;
import me.quartz.hestia.commands.chat.SlowChatCMD;
import me.quartz.hestia.commands.core.AddonCMD;
import me.quartz.hestia.commands.core.BackupCMD;
import me.quartz.hestia.commands.core.ConfirmCMD;
import me.quartz.hestia.commands.core.CustomizeCMD;
import me.quartz.hestia.commands.core.HCDebugCMD;
import me.quartz.hestia.commands.core.HestiaCoreCMD;
import me.quartz.hestia.commands.core.ImportCMD;
import me.quartz.hestia.commands.core.RebootCMD;
import me.quartz.hestia.commands.core.disguise.CheckDisguiseCMD;
import me.quartz.hestia.commands.core.disguise.DisguiseCMD;
import me.quartz.hestia.commands.core.disguise.UnDisguiseCMD;
import me.quartz.hestia.commands.essentials.*;
import me.quartz.hestia.commands.punishments.*;
import me.quartz.hestia.commands.ranks.GrantCMD;
import me.quartz.hestia.commands.ranks.PlayerCMD;
import me.quartz.hestia.commands.ranks.RankCMD;
import me.quartz.hestia.commands.ranks.SetRankCMD;
import me.quartz.hestia.commands.ranks.subcommands.*;
import me.quartz.hestia.commands.server.SystemCMD;
import me.quartz.hestia.commands.staff.*;
import me.quartz.hestia.commands.staff.freeze.FreezeCMD;
import me.quartz.hestia.commands.staff.vanish.HideStaffCMD;
import me.quartz.hestia.commands.staff.vanish.ShowStaffCMD;
import me.quartz.hestia.commands.staff.vanish.VanishCMD;
import me.quartz.hestia.commands.tags.SetTagCMD;
import me.quartz.hestia.commands.tags.TagCMD;
import me.quartz.hestia.commands.tags.TagsCMD;
import me.quartz.hestia.data.storage.MongoDB;
import me.quartz.hestia.data.storage.MySQL;
import me.quartz.hestia.data.storage.MySQLUtil;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.profile.ProfileMongoDB;
import me.quartz.hestia.data.system.profile.ProfileMySQL;
import me.quartz.hestia.data.system.punishment.PunishmentMongoDB;
import me.quartz.hestia.data.system.punishment.PunishmentMySQL;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.hestia.data.system.rank.RankHistoryMongoDB;
import me.quartz.hestia.data.system.rank.RankHistoryMySQL;
import me.quartz.hestia.data.system.rank.RankMongoDB;
import me.quartz.hestia.data.system.rank.RankMySQL;
import me.quartz.hestia.data.system.tag.TagMongoDB;
import me.quartz.hestia.data.system.tag.TagMySQL;
import me.quartz.hestia.discord.DesyncCMD;
import me.quartz.hestia.discord.SyncCMD;
import me.quartz.hestia.files.MessagesFile;
import me.quartz.hestia.files.SettingsFile;
import me.quartz.hestia.listeners.AsyncChatListener;
import me.quartz.hestia.listeners.DisconnectListener;
import me.quartz.hestia.listeners.FreezeListener;
import me.quartz.hestia.listeners.ImportListener;
import me.quartz.hestia.listeners.InventoryClickListener;
import me.quartz.hestia.listeners.VanishListener;
import me.quartz.hestia.listeners.connect.PermissionJoinListener;
import me.quartz.hestia.listeners.connect.PunishmentJoinListener;
import me.quartz.hestia.listeners.connect.ServerJoinListener;
import me.quartz.hestia.placeholderapi.PlaceHolderAPIP;
import me.quartz.hestia.sync.redis.RedisManager;
import me.quartz.hestia.utils.MessageUtil;
import me.quartz.hestia.utils.PermissionUtil;
import me.quartz.hestia.utils.Util;

import org.bukkit.command.CommandExecutor;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The main class. onEnable may run again (/hestiacore reload without a database connection), so
 * each part is built anew and registered once.
 */
@DoNotRename
public class Hestia extends JavaPlugin {

    /**
     * Minor game version parsed in onEnable from the server package, for example 8 on a v1_8_R3
     * server; it is zero until onEnable reaches that step.
     */
    @DoNotRename
    public int version;
    // Changed while iterated and from worker threads, so both lists copy on write.
    @DoNotRename
    public List<Profile> profiles = new CopyOnWriteArrayList<>();
    /**
     * Besides what storage loads, createDefaultRank appends the default rank here when
     * Rank.getRank finds none by that name.
     */
    @DoNotRename
    public List<Rank> ranks = new CopyOnWriteArrayList<>();

    /**
     * Set true only after a MySQL data source or a MongoDB database handle was obtained; onEnable
     * reads it to decide whether to create the default rank.
     */
    private boolean connectedToDB;
    private MessageUtil messageUtil;
    private Util util;
    private PermissionUtil permissionUtil;
    private SettingsFile settingsFile;
    private MessagesFile messagesFile;
    /**
     * The MySQL-side fields are built only by registerDatabase and the Mongo-side ones only in
     * onEnable's else branch, so under one data-storage mode the other side's fields stay null
     * unless a run in the other mode built them earlier.
     */
    private MySQL mySQL;
    private MySQLUtil mySQLUtil;
    private MongoDB mongoDB;
    private ProfileMySQL profileMySQL;
    private ProfileMongoDB profileMongoDB;
    private RankMySQL rankMySQL;
    private RankMongoDB rankMongoDB;
    private RankHistoryMySQL rankHistoryMySQL;
    private RankHistoryMongoDB rankHistoryMongoDB;
    private PunishmentMySQL punishmentMySQL;
    private PunishmentMongoDB punishmentMongoDB;
    private TagMySQL tagMySQL;
    private TagMongoDB tagMongoDB;
    /**
     * Null unless sync-storage is Redis, and stopSync resets it, so callers of getRedisManager
     * must handle null.
     */
    private RedisManager redisManager;

    @Override
    public void onEnable() {
        // Writes config.yml from the jar only when it is absent, before any getConfig read below.
        saveDefaultConfig();
        // Settings load first because the name override just below and createDefaultRank both read
        // them.
        settingsFile = new SettingsFile(this);
        settingsFile.createSettings();
        // A name saved by /customize is set again as CustomizeCMD sets it, on the description's private field.
        if (settingsFile.getSettingsConfig().getString("plugin") != null) {
            try {
                Field field = PluginDescriptionFile.class.getDeclaredField("name");
                field.setAccessible(true);
                field.set(getDescription(), settingsFile.getSettingsConfig().getString("plugin"));
            } catch (Exception e) {
                // A failed override only prints the trace; the plugin keeps the name from
                // plugin.yml and enabling continues.
                e.printStackTrace();
            }
        }
        messagesFile = new MessagesFile(this);
        messagesFile.createMessages();

        messageUtil = new MessageUtil(this);
        util = new Util(this);
        permissionUtil = new PermissionUtil(this);
        // The server package ends in the version, e.g. v1_8_R3 gives 8.
        String pkg = getServer().getClass().getPackage().getName();
        // Index 1 of the underscore split is the minor version; a package name without that form
        // makes this line throw, which ends onEnable here.
        version = Integer.parseInt(pkg.substring(pkg.lastIndexOf('.') + 1).split("_")[1]);

        // Only the value MySQL, in any case, selects MySQL; every other value, including a
        // misspelling, falls through to MongoDB.
        if (getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
            registerDatabase();
        } else {
            mongoDB = new MongoDB(this, getConfig().getString("database.host"), getConfig().getInt("database.port"),
                    getConfig().getString("database.database"), getConfig().getString("database.username"), getConfig().getString("database.password"));
            // hestiaDB is null when the connection failed; then no Mongo store is built and the
            // connected flag keeps its earlier value.
            if (mongoDB.hestiaDB != null) {
                profileMongoDB = new ProfileMongoDB(this);
                rankMongoDB = new RankMongoDB(this);
                rankHistoryMongoDB = new RankHistoryMongoDB(this);
                punishmentMongoDB = new PunishmentMongoDB(this);
                tagMongoDB = new TagMongoDB(this);
                setConnectedToDB(true);
            }
        }
        // Runs only with a working backend, because the default rank may be written through a
        // store.
        if (isConenctedToDB()) createDefaultRank();

        // Unsubscribes the listeners of a previous enable before new ones are made, so a reload
        // does not leave two subscribers on a channel.
        stopSync();
        if (getConfig().getString("sync-storage").equalsIgnoreCase("Redis")) {
            redisManager = new RedisManager(this);
            // Each of the 13 channel names gets its own listener through createListener; with any
            // other sync-storage value, redisManager stays null after stopSync.
            for (String channel : new String[]{"connect", "staffchat", "adminchat", "report", "helpop", "kick", "servers",
                    "alert", "server", "runcmd", "runnedcmd", "updateplayer", "updaterank"}) {
                redisManager.createListener(this, channel);
            }
        }

        // The executors keep state (slow chat, a reboot countdown, cooldowns), so only the first run sets them.
        if (getCommand("hestiacore").getExecutor() == this) registerCommands();

        // Removes every listener this plugin registered earlier, so re-running onEnable does not
        // handle each event twice; the nine listeners below are then created fresh on each run.
        HandlerList.unregisterAll(this);
        for (Listener listener : new Listener[]{new AsyncChatListener(this), new InventoryClickListener(this), new ImportListener(this),
                new DisconnectListener(this), new FreezeListener(this), new VanishListener(this), new PermissionJoinListener(this),
                new PunishmentJoinListener(this), new ServerJoinListener(this)}) {
            getServer().getPluginManager().registerEvents(listener, this);
        }

        // Both API objects are created on every enable, and their instances are not kept in this
        // class.
        new HestiaAPI(this);
        new AdvancedHestiaAPI(this);
        // The placeholder expansion is registered only when PlaceholderAPI is already enabled, so
        // the plugin also runs without it.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceHolderAPIP(this).register();
        }
    }

    @Override
    public void onDisable() {
        // Redis subscriptions are stopped before the pool is closed.
        stopSync();
        // Closes the pool only when a MySQL connection was made; under MongoDB, mySQL is null and
        // nothing is closed here.
        if (mySQL != null && mySQL.getDataSource() != null) mySQL.getDataSource().close();
    }

    private void stopSync() {
        if (redisManager != null) {
            // Filters on isSubscribed so that each subscription still active is ended once;
            // listeners that already stopped are skipped.
            redisManager.getRedisListenerList().values().stream().filter(subscribe -> subscribe.getListener().isSubscribed())
                    .forEach(subscribe -> subscribe.getListener().unsubscribe());
            // Clearing the reference makes later calls no-ops until onEnable builds a new manager.
            redisManager = null;
        }
    }

    /**
     * Connects to MySQL and builds the MySQL stores and their tables. A pool left from an earlier
     * call is closed first.
     */
    @DoNotRename
    public void registerDatabase() {
        if (mySQL != null && mySQL.getDataSource() != null) mySQL.getDataSource().close();
        mySQL = new MySQL(this, getConfig().getString("database.host"), getConfig().getInt("database.port"),
                getConfig().getString("database.database"), getConfig().getString("database.username"), getConfig().getString("database.password"));
        // A null data source marks the connection as failed, and the method returns before
        // building any store or table.
        setConnectedToDB(mySQL.getDataSource() != null);
        if (!isConenctedToDB()) return;
        // All five stores are built before any tableCreate call; tables are then created for
        // profiles, ranks, rank history, punishments and tags, in that order.
        mySQLUtil = new MySQLUtil(this);
        profileMySQL = new ProfileMySQL(this);
        rankMySQL = new RankMySQL(this);
        rankHistoryMySQL = new RankHistoryMySQL(this);
        punishmentMySQL = new PunishmentMySQL(this);
        tagMySQL = new TagMySQL(this);
        profileMySQL.tableCreate();
        rankMySQL.tableCreate();
        rankHistoryMySQL.tableCreate();
        punishmentMySQL.tableCreate();
        tagMySQL.tableCreate();
    }

    /**
     * A joining player's profile needs the rank settings.yml names as default, so it is created
     * when it does not exist yet. The ranks table is created on another thread; this waits for it.
     */
    private void createDefaultRank() {
        // Polls at most 100 times, 50 ms apart, so it waits about 5 seconds at most and then
        // checks the rank anyway; when registerDatabase never got a connection, mySQLUtil is null
        // and there is no wait.
        for (int i = 0; i < 100 && mySQLUtil != null && !mySQLUtil.doTableExist("ranks"); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption abandons the default-rank check entirely, so no rank is created
                // on this run.
                return;
            }
        }
        String name = settingsFile.getSettingsConfig().getString("default-rank");
        // Only a missing rank is created, so repeated enables do not add it twice.
        if (Rank.getRank(name, this) == null) {
            Rank rank = new Rank(this, name);
            // The store is chosen by the same data-storage test as onEnable, so it is the one that
            // was built.
            if (getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) rankMySQL.createRank(rank);
            else rankMongoDB.createRank(rank);
            // The rank is also appended to the shared ranks list, so that list includes it at
            // once.
            ranks.add(rank);
        }
    }

    private void registerCommands() {
        // Each name here must be declared in plugin.yml; otherwise getCommand returns null and the
        // call inside setExecutor throws.
        setExecutor("clearchat", new ClearChatCMD(this));
        setExecutor("mutechat", new MuteChatCMD(this));
        setExecutor("slowchat", new SlowChatCMD(this));
        setExecutor("addon", new AddonCMD(this));
        setExecutor("backup", new BackupCMD(this));
        setExecutor("confirm", new ConfirmCMD(this));
        setExecutor("customize", new CustomizeCMD(this));
        setExecutor("hcdebug", new HCDebugCMD(this));
        setExecutor("hestiacore", new HestiaCoreCMD(this));
        setExecutor("import", new ImportCMD(this));
        setExecutor("reboot", new RebootCMD(this));
        setExecutor("checkdisguise", new CheckDisguiseCMD(this));
        setExecutor("disguise", new DisguiseCMD(this));
        setExecutor("undisguise", new UnDisguiseCMD(this));
        setExecutor("alert", new AlertCMD(this));
        setExecutor("broadcast", new BroadcastCMD(this));
        setExecutor("feed", new FeedCMD(this));
        setExecutor("fly", new FlyCMD(this));
        setExecutor("gamemode", new GamemodeCMD(this));
        setExecutor("give", new GiveCMD(this));
        setExecutor("gma", new GmaCMD(this));
        setExecutor("gmc", new GmcCMD(this));
        setExecutor("gms", new GmsCMD(this));
        setExecutor("gmsp", new GmspCMD(this));
        setExecutor("heal", new HealCMD(this));
        setExecutor("ignore", new IgnoreCMD(this));
        setExecutor("invsee", new InvseeCMD(this));
        setExecutor("item", new ItemCMD(this));
        // Fully qualified because the rank subcommand package, also imported by wildcard, has a
        // class with the same simple name; the same holds for RenameCMD below.
        setExecutor("list", new me.quartz.hestia.commands.essentials.ListCMD(this));
        setExecutor("lore", new LoreCMD(this));
        setExecutor("message", new MessageCMD(this));
        setExecutor("onlinestaff", new OnlineStaffCMD(this));
        setExecutor("ping", new PingCMD(this));
        setExecutor("rename", new me.quartz.hestia.commands.essentials.RenameCMD(this));
        setExecutor("reply", new ReplyCMD(this));
        setExecutor("sounds", new SoundsCMD(this));
        setExecutor("speed", new SpeedCMD(this));
        setExecutor("staffalerts", new StaffAlertsCMD(this));
        setExecutor("sudo", new SudoCMD(this));
        setExecutor("teleport", new TeleportCMD(this));
        setExecutor("teleporthere", new TeleportHereCMD(this));
        setExecutor("teleportpos", new TeleportPosCMD(this));
        setExecutor("toggleglobalchat", new ToggleGlobalChatCMD(this));
        setExecutor("togglepm", new TogglePMCMD(this));
        setExecutor("ban", new BanCMD(this));
        setExecutor("blacklist", new BlacklistCMD(this));
        setExecutor("kick", new KickCMD(this));
        setExecutor("mute", new MuteCMD(this));
        setExecutor("punishments", new PunishmentsCMD(this));
        setExecutor("staffhistory", new StaffHistoryCMD(this));
        setExecutor("staffrollback", new StaffRollbackCMD(this));
        setExecutor("unban", new UnbanCMD(this));
        setExecutor("unblacklist", new UnblacklistCMD(this));
        setExecutor("unmute", new UnmuteCMD(this));
        setExecutor("warn", new WarnCMD(this));
        setExecutor("player", new PlayerCMD(this));
        setExecutor("setrank", new SetRankCMD(this));
        // A single GrantCMD serves both grant and grants, and its onCommand branches on the
        // command name.
        GrantCMD grantCMD = new GrantCMD(this);
        setExecutor("grant", grantCMD);
        setExecutor("grants", grantCMD);
        setExecutor("system", new SystemCMD(this));
        setExecutor("adminchat", new AdminChatCMD(this));
        setExecutor("alts", new AltsCMD(this));
        setExecutor("helpop", new HelpopCMD(this));
        setExecutor("lookup", new LookupCMD(this));
        setExecutor("notes", new NotesCMD(this));
        setExecutor("report", new ReportCMD(this));
        setExecutor("staffchat", new StaffChatCMD(this));
        setExecutor("freeze", new FreezeCMD(this));
        setExecutor("hidestaff", new HideStaffCMD(this));
        setExecutor("showstaff", new ShowStaffCMD(this));
        setExecutor("vanish", new VanishCMD(this));
        setExecutor("tags", new TagsCMD(this));
        setExecutor("settag", new SetTagCMD(this));
        setExecutor("sync", new SyncCMD(this));
        setExecutor("desync", new DesyncCMD(this));

        // Subcommands are registered on the dispatcher before it becomes the executor; CreateCMD,
        // DeleteCMD and PrefixCMD exist in both the tag and the rank packages, hence the qualified
        // names.
        TagCMD tagCMD = new TagCMD(this);
        tagCMD.register("create", new me.quartz.hestia.commands.tags.subcommands.CreateCMD(this));
        tagCMD.register("delete", new me.quartz.hestia.commands.tags.subcommands.DeleteCMD(this));
        tagCMD.register("prefix", new me.quartz.hestia.commands.tags.subcommands.PrefixCMD(this));
        setExecutor("tag", tagCMD);

        RankCMD rankCMD = new RankCMD(this);
        rankCMD.register("addpermsfrom", new AddPermsFromCMD(this));
        rankCMD.register("addbungeeperm", new AddBungeePermCMD(this));
        rankCMD.register("addperm", new AddPermCMD(this));
        rankCMD.register("bold", new BoldCMD(this));
        rankCMD.register("clear", new ClearCMD(this));
        rankCMD.register("color", new ColorCMD(this));
        rankCMD.register("create", new me.quartz.hestia.commands.ranks.subcommands.CreateCMD(this));
        rankCMD.register("delbungeeperm", new DelBungeePermCMD(this));
        rankCMD.register("delete", new me.quartz.hestia.commands.ranks.subcommands.DeleteCMD(this));
        rankCMD.register("delperm", new DelPermCMD(this));
        rankCMD.register("info", new InfoCMD(this));
        rankCMD.register("inherit", new InheritCMD(this));
        rankCMD.register("italic", new ItalicCMD(this));
        rankCMD.register("list", new me.quartz.hestia.commands.ranks.subcommands.ListCMD(this));
        rankCMD.register("prefix", new me.quartz.hestia.commands.ranks.subcommands.PrefixCMD(this));
        rankCMD.register("priority", new PriorityCMD(this));
        rankCMD.register("rename", new me.quartz.hestia.commands.ranks.subcommands.RenameCMD(this));
        // One instance is registered under both setdefault and default, so the two words act the
        // same.
        SetDefaultCMD setDefaultCMD = new SetDefaultCMD(this);
        rankCMD.register("setdefault", setDefaultCMD);
        rankCMD.register("default", setDefaultCMD);
        rankCMD.register("suffix", new SuffixCMD(this));
        rankCMD.register("uninherit", new UninheritCMD(this));
        setExecutor("rank", rankCMD);
        // Only /rank gets a tab completer, and the RankCMD dispatcher fills that role itself.
        getCommand("rank").setTabCompleter(rankCMD);
    }

    private void setExecutor(String name, CommandExecutor executor) {
        getCommand(name).setExecutor(executor);
    }

    /**
     * Returns the flag set by registerDatabase or by a successful MongoDB connect in onEnable.
     */
    @DoNotRename
    public boolean isConenctedToDB() {
        return connectedToDB;
    }

    @DoNotRename
    public void setConnectedToDB(boolean connectedToDB) {
        this.connectedToDB = connectedToDB;
    }

    /**
     * Returns the live shared list, not a copy, so changes by callers are seen everywhere.
     */
    @DoNotRename
    public List<Profile> getProfiles() {
        return profiles;
    }

    @DoNotRename
    public List<Rank> getRanks() {
        return ranks;
    }

    @DoNotRename
    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    @DoNotRename
    public Util getUtil() {
        return util;
    }

    @DoNotRename
    public PermissionUtil getPermissionUtil() {
        return permissionUtil;
    }

    @DoNotRename
    public SettingsFile getSettingsFile() {
        return settingsFile;
    }

    @DoNotRename
    public MessagesFile getMessagesFile() {
        return messagesFile;
    }

    /**
     * Null until registerDatabase runs; after a failed connect, the object exists but its data
     * source is null.
     */
    @DoNotRename
    public MySQL getMySQL() {
        return mySQL;
    }

    @DoNotRename
    public MySQLUtil getMySQLUtil() {
        return mySQLUtil;
    }

    /**
     * Null until MongoDB storage is chosen in onEnable.
     */
    @DoNotRename
    public MongoDB getMongoDB() {
        return mongoDB;
    }

    /**
     * Like each store getter below, this returns null when that backend's stores were never built.
     */
    @DoNotRename
    public ProfileMySQL getProfileMySQL() {
        return profileMySQL;
    }

    @DoNotRename
    public ProfileMongoDB getProfileMongoDB() {
        return profileMongoDB;
    }

    @DoNotRename
    public RankMySQL getRankMySQL() {
        return rankMySQL;
    }

    @DoNotRename
    public RankMongoDB getRankMongoDB() {
        return rankMongoDB;
    }

    @DoNotRename
    public RankHistoryMySQL getRankHistoryMySQL() {
        return rankHistoryMySQL;
    }

    @DoNotRename
    public RankHistoryMongoDB getRankHistoryMongoDB() {
        return rankHistoryMongoDB;
    }

    @DoNotRename
    public PunishmentMySQL getPunishmentMySQL() {
        return punishmentMySQL;
    }

    @DoNotRename
    public PunishmentMongoDB getPunishmentMongoDB() {
        return punishmentMongoDB;
    }

    @DoNotRename
    public TagMySQL getTagMySQL() {
        return tagMySQL;
    }

    @DoNotRename
    public TagMongoDB getTagMongoDB() {
        return tagMongoDB;
    }

    /**
     * Null when Redis sync is off and after stopSync.
     */
    @DoNotRename
    public RedisManager getRedisManager() {
        return redisManager;
    }
}
