/*
 * Provides /disguise and the static disguise logic shared by the other commands. For a player, the
 * command builds a "Choose a Rank" chest with glass-pane border rows. Its middle slots hold one
 * book per rank, read from the MySQL or MongoDB rank store depending on the data-storage setting.
 * changePlayer applies a disguise in this order: record it as a Disguise, rename the player in the
 * tab list and on the server-side entity through reflection, re-show the player to everyone online
 * on the next tick, and apply a skin through a SkinNMS class chosen by server version. The static
 * list and maps are process-wide and reached through the static getters.
 */
package me.quartz.hestia.commands.core.disguise;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.core.disguise.nms.SkinNMS;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

public class DisguiseCMD implements CommandExecutor {

	private Hestia hestia;

	@com.allatori.annotations.DoNotRename
	private static List<Disguise> disguises = new ArrayList<Disguise>();
	@com.allatori.annotations.DoNotRename
	private static HashMap<UUID, String> disguiseRank = new HashMap<UUID, String>();
	@com.allatori.annotations.DoNotRename
	private static HashMap<UUID, String> disguiseName = new HashMap<UUID, String>();
	@com.allatori.annotations.DoNotRename
	private static HashMap<UUID, String> disguiseSkin = new HashMap<UUID, String>();

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public static List<Disguise> getDisguises() {
		return disguises;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public static HashMap<UUID, String> getDisguiseRank() {
		return disguiseRank;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public static HashMap<UUID, String> getDisguiseName() {
		return disguiseName;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public static HashMap<UUID, String> getDisguiseSkin() {
		return disguiseSkin;
	}

	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public DisguiseCMD(final Hestia hestia) {
		this.hestia = hestia;
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		if (command.getName().equalsIgnoreCase("disguise")) {

			if (sender.hasPermission("hestia.disguise")) {

				// A non-player sender with permission gets no reply at all.
				if (sender instanceof Player) {

					Player player = (Player) sender;

					// "MySQL" in any letter case selects the MySQL rank store. Any other value
					// falls through to MongoDB.
					if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {

						// Maps each rank to its priority so that getUtil().sorted can order them.
						// Books are placed in the key order of the map it returns.
						HashMap<Rank, Integer> ranks = new HashMap<Rank, Integer>();

						for (final Rank rank : hestia.getRankMySQL().getRanks()) {
							ranks.put(rank, rank.getPriority());
						}

						// The size comes from the count of all ranks, not just the ones shown, so
						// filtering can leave empty middle slots.
						final Inventory inventory = Bukkit.createInventory(null, invSize(ranks.size()),
								ChatColor.GRAY + "Choose a Rank");

						// Fills the first row (slots 0–8) and the last row with grey panes (data
						// value 7). Rank books therefore start at slot 9.
						for (int i = 0; i < 9; i++) {
							inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 7, ""));
						}

						for (int i = inventory.getSize() - 9; i < inventory.getSize(); i++) {
							inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 7, ""));
						}

						int i = 9;
						
						// Only the player's own rank from getRank(false) is compared against the
						// candidate ranks below.
						Rank playerRank = Profile.getProfile(player.getUniqueId(), hestia).getRank(false);

						for (final Rank rank : hestia.getUtil().sorted(ranks).keySet()) {
							
							// A rank is listed when the config allows higher ranks, when the
							// player is op, or when its priority is strictly lower than the
							// player's. For example, a player at priority 5 sees priorities 0–4
							// but not their own rank.
							if(hestia.getConfig().getBoolean("disguise.higher-ranks") || player.isOp() || rank.getPriority() < playerRank.getPriority()) {

								// Turns the colour enum name into readable words, e.g. DARK_RED
								// becomes "dark red". The loop then capitalises each word and
								// prefixes it with the colour's code, leaving a trailing space.
								final String color = rank.getColor().name().toLowerCase().replace("_", " ");
								StringBuilder sb = new StringBuilder();
								for (String s : color.split(" ")) {
									sb.append(rank.getColor()).append(s.substring(0, 1).toUpperCase()).append(s.substring(1))
											.append(" ");
								}
	
								inventory.setItem(i,
										hestia.getUtil().itemStack(Material.BOOK, 1, 0, rank.getColor() + rank.getName(),
												ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "---------------------",
												ChatColor.GRAY + "Prefix: "
														+ ChatColor.translateAlternateColorCodes('&', rank.getPrefix()),
												ChatColor.GRAY + "Suffix: "
														+ ChatColor.translateAlternateColorCodes('&', rank.getSuffix()),
												" ", ChatColor.GRAY + "Color: " + sb.toString(),
												ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH
														+ "---------------------"));
								// The slot advances only for ranks actually shown, so the books
								// sit next to each other with no gaps.
								i++;
								
							}

						}

						player.openInventory(inventory);

					} else {
						
						// Follows the same layout and filtering as the MySQL branch, but reads
						// ranks from the MongoDB store.
						HashMap<Rank, Integer> ranks = new HashMap<Rank, Integer>();

						for (final Rank rank : hestia.getRankMongoDB().getRanks()) {
							ranks.put(rank, rank.getPriority());
						}

						final Inventory inventory = Bukkit.createInventory(null, invSize(ranks.size()),
								ChatColor.GRAY + "Choose a Rank");

						for (int i = 0; i < 9; i++) {
							inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 7, ""));
						}

						for (int i = inventory.getSize() - 9; i < inventory.getSize(); i++) {
							inventory.setItem(i, hestia.getUtil().itemStack(Material.STAINED_GLASS_PANE, 1, 7, ""));
						}

						int i = 9;

						Rank playerRank = Profile.getProfile(player.getUniqueId(), hestia).getRank(false);
						
						for (final Rank rank : hestia.getUtil().sorted(ranks).keySet()) {
							
							if(hestia.getConfig().getBoolean("disguise.higher-ranks") || player.isOp() || rank.getPriority() < playerRank.getPriority()) {

								final String color = rank.getColor().name().toLowerCase().replace("_", " ");
								StringBuilder sb = new StringBuilder();
								for (String s : color.split(" ")) {
									sb.append(rank.getColor()).append(s.substring(0, 1).toUpperCase()).append(s.substring(1))
											.append(" ");
								}
	
								inventory.setItem(i,
										hestia.getUtil().itemStack(Material.BOOK, 1, 0, rank.getColor() + rank.getName(),
												ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "---------------------",
												ChatColor.GRAY + "Prefix: "
														+ ChatColor.translateAlternateColorCodes('&', rank.getPrefix()),
												ChatColor.GRAY + "Suffix: "
														+ ChatColor.translateAlternateColorCodes('&', rank.getSuffix()),
												" ", ChatColor.GRAY + "Color: " + sb.toString(),
												ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH
														+ "---------------------"));
	
								i++;
								
							}

						}

						player.openInventory(inventory);

					}

				}

			} else {
				sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
			}

		}

		return true;
	}

	/**
	 * Reserves a border row above and below and adds one middle row per nine ranks. For example,
	 * 12 ranks gives 36 slots, leaving slots 9–26 for books.
	 */
	private int invSize(int i) {
		if (i <= 9) {
			return 27;
		} else if (i <= 18) {
			return 36;
		} else if (i <= 27) {
			return 45;
		} else if (i <= 36) {
			return 54;
		} else {
			return 63;
		}
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public static void changePlayer(final String name, final String skin, String rank, final Player player,
			final boolean message, final Hestia hestia) {
		// When the plugin is disabled, nothing is recorded or changed.
		if (hestia.isEnabled()) {
			try {

				// The player's current name is stored as both the real name and the real skin, and
				// the profile's rank string from getRankString(false) as the real rank. The
				// constructor then either adds a record or updates a matching one.
				new Disguise(player.getUniqueId(), player.getName(), name, player.getName(), skin,
						Profile.getProfile(player.getUniqueId(), hestia).getRankString(false), rank);

				
				// Every occurrence of the current name inside the tab-list name is swapped for the
				// new name, which keeps any colour codes around it.
				player.setPlayerListName(player.getPlayerListName().replace(player.getName(), name));
				
				// getHandle is called by reflection to reach the server's internal player object
				// without compiling against one server version.
				Method getHandle = player.getClass().getMethod("getHandle");
				Object entityPlayer = getHandle.invoke(player);

				// Detect whether this server version has an authlib GameProfile
				boolean useNewGameProfile = false;

				// Each probe sets the flag when a GameProfile class exists under that package, so
				// finding either one selects the profile path.
				try {
					Class.forName("net.minecraft.util.com.mojang.authlib.GameProfile");
					useNewGameProfile = true;
				} catch (ClassNotFoundException e) {
				}

				try {
					Class.forName("com.mojang.authlib.GameProfile");
					useNewGameProfile = true;
				} catch (ClassNotFoundException e) {
				}

				if (!useNewGameProfile) {
					// Without a GameProfile, the name is a private "name" field declared on the
					// entity's superclass.
					Field nameField = entityPlayer.getClass().getSuperclass().getDeclaredField("name");
					nameField.setAccessible(true);
					nameField.set(entityPlayer, name);
				} else {
					// With a GameProfile, the private "name" field on the profile returned by
					// getProfile is overwritten.
					Object profile = entityPlayer.getClass().getMethod("getProfile").invoke(entityPlayer);
					Field nameField = profile.getClass().getDeclaredField("name");
					nameField.setAccessible(true);
					nameField.set(profile, name);
				}

				// getOnlinePlayers returns a Collection on some Bukkit versions and a Player[] on
				// others, so it is called by reflection and cast according to the return type.
				if (Bukkit.class.getMethod("getOnlinePlayers").getReturnType() == Collection.class) {

					Collection<? extends Player> players = (Collection<? extends Player>) Bukkit.class
							.getMethod("getOnlinePlayers").invoke(null);

					// Hiding and then showing the player to each viewer, scheduled on the main
					// thread, makes each client despawn and respawn the entity, so it picks up the
					// changed name.
					new BukkitRunnable() {
						public void run() {
							for (Player p : players) {
								p.hidePlayer(player);
								p.showPlayer(player);
							}
						}
					}.runTask(hestia);

				} else {

					Player[] players = (Player[]) Bukkit.class.getMethod("getOnlinePlayers").invoke(null);

					new BukkitRunnable() {
						public void run() {
							for (Player p : players) {
								p.hidePlayer(player);
								p.showPlayer(player);
							}
						}
					}.runTask(hestia);

				}
				
				// The second enabled check avoids loading and running the skin code after the
				// plugin has been disabled.
				if(hestia.isEnabled()) {
					// The class suffix comes from the server package name. For example,
					// org.bukkit.craftbukkit.v1_8_R3 splits into parts whose fourth is "v1_8_R3",
					// and dropping the "v" selects SkinNMS_v1_8_R3.
					SkinNMS nms = (SkinNMS)
							Class.forName("me.quartz.hestia.commands.core.disguise.nms.SkinNMS_v"
							+ Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3].substring(1))
							.newInstance();
					nms.setSkin(player, skin, hestia);
				}

				// UnDisguiseCMD passes false here, so a revert sends only its own "undisguised"
				// reply.
				if (message) {
					player.sendMessage(
							hestia.getMessageUtil().fileM("disguise", "disguised").replace("{name}", name).replace("{skin}", skin));
				}

			} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchFieldException | ClassNotFoundException | InstantiationException e) {
				// A reflection failure is only printed. The Disguise record and any renaming done
				// before the failing step stay in place.
				e.printStackTrace();
			}
		}
	}

}
