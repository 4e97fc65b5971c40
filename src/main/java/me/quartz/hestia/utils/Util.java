/*
 * Helpers shared by the commands. They parse game-mode arguments, change a player's game mode
 * after a permission check and send the matching messages, build named items and sort rank maps by
 * value. Static accessors return the plugin's profile and rank lists and SystemCMD's server and
 * sender lists as the same list objects, not copies.
 */
package me.quartz.hestia.utils;

import com.allatori.annotations.DoNotRename;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.server.Server;
import me.quartz.hestia.commands.server.SystemCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Util {
	
	private Hestia hestia;
	public Util(Hestia hestia) {
		this.hestia = hestia;
	}

	public GameMode getGameMode(Player player, String s) {
			// Accepts a letter, a name or a number, all case-insensitive. Spectator is accepted
			// only when hestia.version is 8 or more, so "3" on version 7 falls through. Any
			// unknown input returns the player's current mode, so applying it changes nothing.
			if (s.equalsIgnoreCase("c") || s.equalsIgnoreCase("creative") || s.equalsIgnoreCase("1")) return GameMode.CREATIVE;
			else if (s.equalsIgnoreCase("s") || s.equalsIgnoreCase("survival") || s.equalsIgnoreCase("0")) return GameMode.SURVIVAL;
			else if (s.equalsIgnoreCase("a") || s.equalsIgnoreCase("adventure") || s.equalsIgnoreCase("2")) return GameMode.ADVENTURE;
			else if ((hestia.version >= 8) && (s.equalsIgnoreCase("sp") || s.equalsIgnoreCase("spectator") || s.equalsIgnoreCase("3")))
				return GameMode.SPECTATOR;
			else return player.getGameMode();
	}

	public void setGamemodePersonal(CommandSender sender, Player player, GameMode gameMode, Hestia hestia) {
		// The sender needs hestia.gamemode.<mode in lowercase>, e.g. hestia.gamemode.creative, or
		// the general hestia.gamemode; the hestia parameter is used, not the field.
		if (sender.hasPermission("hestia.gamemode." + gameMode.name().toLowerCase()) || sender.hasPermission("hestia.gamemode")) {
			player.setGameMode(gameMode);
			player.sendMessage(hestia.getMessageUtil().fileM("essentials", "gamemode").replace("{gamemode}", gameMode.name()));
		} else sender.sendMessage(hestia.getMessageUtil().fileM("general", "no-perms"));
	}

	public void setGamemode(CommandSender sender, Player player, GameMode gameMode, Hestia hestia) {
		// Same as the personal variant but with ".other" nodes. The target is always told, and the
		// sender gets a second message only when it is a different object from the target.
		if (sender.hasPermission("hestia.gamemode." + gameMode.name().toLowerCase() + ".other") || sender.hasPermission("hestia.gamemode.other")) {
			player.setGameMode(gameMode);
			player.sendMessage(hestia.getMessageUtil().fileM("essentials", "gamemode").replace("{gamemode}", gameMode.name()));
			if (sender != player) {
				sender.sendMessage(
						(hestia.getMessageUtil().fileM("essentials", "gamemode-other").replace("{gamemode}", gameMode.name()).replace("{player}", player.getName())));
			}
		} else sender.sendMessage((hestia.getMessageUtil().fileM("general", "no-perms")));
	}

	@DoNotRename
	public ItemStack itemStack(Material material, int amount, int id, String name, String... lore) {
		ItemStack itemStack = new ItemStack(material, amount);
		// The id is cast to short and stored as the item's durability (data value); the name is
		// colour-translated but the lore lines are not.
		itemStack.setDurability((short) id);
		ItemMeta itemMeta = itemStack.getItemMeta();
		itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
		itemMeta.setLore(Arrays.asList(lore));
		itemStack.setItemMeta(itemMeta);
		return itemStack;
	}
	
	@DoNotRename
	public Map<Rank, Integer> sorted(HashMap<Rank, Integer> ranksHashmap) {
		return ranksHashmap.entrySet()
				.stream()
				.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
						(e1, e2) -> e2, LinkedHashMap::new));
	}

	// Only marks the database connection as established.
	@DoNotRename
	public static void createMessagesFile(Hestia hestia) {
		hestia.setConnectedToDB(true);
	}
	
	@DoNotRename
	public static List<Profile> getProfiles(Hestia hestia)  {
		return hestia.profiles;
	}
	
	@DoNotRename
	public static List<Rank> getRanks(Hestia hestia) {
		return hestia.ranks;
	}

	@DoNotRename
	public static List<Server> getServers() {
		return SystemCMD.servers;
	}
	
	@DoNotRename
	public static List<String> getCommandSenders() {
		return SystemCMD.commandSenders;
	}
	
}
