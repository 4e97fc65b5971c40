/*
 * Applies rank and player permissions to online players through Bukkit permission attachments
 * owned by the plugin. Each grant or revoke adds a new attachment that sets one node to true or
 * false, and nothing here removes an attachment. Rank data comes from the loaded ranks or from the
 * configured store, MySQL or otherwise MongoDB. Methods that loop over online players run each
 * player's update on the main thread through runTask. Revoking usually leaves a node alone when
 * the player's own profile lists it.
 */
package me.quartz.hestia.utils;

import com.allatori.annotations.ControlFlowObfuscation;
import com.allatori.annotations.DoNotRename;
import com.allatori.annotations.ExtensiveFlowObfuscation;

import java.util.ArrayList;
import java.util.List;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

public class PermissionUtil {
	
	public Hestia hestia;
	public PermissionUtil(Hestia hestia) {
		this.hestia = hestia;
	}

	@DoNotRename
	public void changeRank(Rank oldRank, Profile profile) {
		Player player = Bukkit.getPlayer(profile.getUuid());
		if (oldRank != null) {
			if (player != null) {
				for (String inherits : oldRank.getInheritance()) {
					Rank rank = Rank.getRank(inherits, hestia);
					if (rank != null) {
						for (String permission : rank.getPermissions()) {
							if (!profile.getPermissions().contains(permission)) {
								PermissionAttachment attachment = player.addAttachment(hestia);
								attachment.setPermission(permission, false);
							}
						}
					}
				}
			}
			if (player != null) {
				for (String permission : oldRank.getPermissions()) {
					if (!profile.getPermissions().contains(permission)) {
						PermissionAttachment attachment = player.addAttachment(hestia);
						attachment.setPermission(permission, false);
					}
				}
			}
		}
		if (player != null) {
			Rank rank = profile.getRank(false);
			if (rank != null) {
				for (String permission : rank.getPermissions()) {
					// Empty and single-space entries are skipped, but only for the rank's own
					// list, not for inherited ranks.
					if (!permission.equalsIgnoreCase("") && !permission.equalsIgnoreCase(" ")) {
						PermissionAttachment attachment = player.addAttachment(hestia);
						attachment.setPermission(permission, true);
					}
				}
				for (String inherits : rank.getInheritance()) {
					Rank inherit;
					if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
						inherit = hestia.getRankMySQL().getRank(inherits);
					} else {
						inherit = hestia.getRankMongoDB().getRank(inherits);
					}
					if (inherit != null) {
						for (String permission : inherit.getPermissions()) {
							PermissionAttachment attachment = player.addAttachment(hestia);
							attachment.setPermission(permission, true);
						}
					}
				}
			}
		}
	}
	
	public void addPermToRank(Rank rank, String permission) {
		// Collects the rank itself (name compared case-insensitively) plus every stored rank that
		// lists it directly in its inheritance. Example: adding "fly" to vip when mvp inherits vip
		// gives [vip, mvp], so online vip and mvp players get fly=true.
		List<String> ranks = new ArrayList<>();
		if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
			for (Rank r : hestia.getRankMySQL().getRanks()) {
				if (r.getInheritance().contains(rank.getName()) || r.getName().equalsIgnoreCase(rank.getName())) {
					ranks.add(r.getName());
				}
			}
		} else {
			for (Rank r : hestia.getRankMongoDB().getRanks()) {
				if (r.getInheritance().contains(rank.getName()) || r.getName().equalsIgnoreCase(rank.getName())) {
					ranks.add(r.getName());
				}
			}
		}
		for (Player player : Bukkit.getOnlinePlayers()) {
			// The rank list is built on the calling thread before the per-player tasks are queued;
			// each task looks the profile up again when it runs.
			Bukkit.getScheduler().runTask(hestia, () -> {
				Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
				if (profile != null) {
					Rank checkRank = profile.getRank(false);
					if (checkRank != null) {
						if (ranks.contains(checkRank.getName())) {
							PermissionAttachment attachment = player.addAttachment(hestia);
							attachment.setPermission(permission, true);
						}
					}
				}
			});
		}
	}

	/**
	 * Affects only players whose rank is the same instance as getPermRank (compared with ==, not
	 * by name). Those players get every permission of givePermRank that neither their rank nor
	 * their profile already lists.
	 */
	public void inheritToRank(Rank getPermRank, Rank givePermRank) {
		for (Player player : Bukkit.getOnlinePlayers()) {
			Bukkit.getScheduler().runTask(hestia, () -> {
				Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
				if (profile != null) {
					if (profile.getRank(false) == getPermRank) {
						for (String permission : givePermRank.getPermissions()) {
							if (!getPermRank.getPermissions().contains(permission) && !profile.getPermissions().contains(permission)) {
								PermissionAttachment attachment = player.addAttachment(hestia);
								attachment.setPermission(permission, true);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Mirror of inheritToRank: the same players and the same filter, but the nodes are set to
	 * false.
	 */
	public void uninheritToRank(Rank getPermRank, Rank givePermRank) {
		for (Player player : Bukkit.getOnlinePlayers()) {
			Bukkit.getScheduler().runTask(hestia, () -> {
				Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
				if (profile != null) {
					if (profile.getRank(false) == getPermRank) {
						for (String permission : givePermRank.getPermissions()) {
							if (!getPermRank.getPermissions().contains(permission) && !profile.getPermissions().contains(permission)) {
								PermissionAttachment attachment = player.addAttachment(hestia);
								attachment.setPermission(permission, false);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Chooses players the same way as addPermToRank, but denies the node only when neither the
	 * profile nor the player's own rank lists it. An mvp that also lists "fly" itself therefore
	 * keeps it.
	 */
	public void removePermToRank(Rank rank, String permission) {
		List<String> ranks = new ArrayList<>();
		if (hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL")) {
			for (Rank r : hestia.getRankMySQL().getRanks()) {
				if (r.getInheritance().contains(rank.getName()) || r.getName().equalsIgnoreCase(rank.getName())) {
					ranks.add(r.getName());
				}
			}
		} else {
			for (Rank r : hestia.getRankMongoDB().getRanks()) {
				if (r.getInheritance().contains(rank.getName()) || r.getName().equalsIgnoreCase(rank.getName())) {
					ranks.add(r.getName());
				}
			}
		}
		for (Player player : Bukkit.getOnlinePlayers()) {
			Bukkit.getScheduler().runTask(hestia, () -> {
				Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
				if (profile != null) {
					Rank checkRank = profile.getRank(false);
					if (checkRank != null) {
						if (ranks.contains(checkRank.getName())) {
							if (!profile.getPermissions().contains(permission) && !checkRank.getPermissions().contains(permission)) {
								PermissionAttachment attachment = player.addAttachment(hestia);
								attachment.setPermission(permission, false);
							}
						}
					}
				}
			});
		}
	}

	@DoNotRename
	@ControlFlowObfuscation("disable")
	@ExtensiveFlowObfuscation("disable")
	public static String getPerms(String s1, String s2) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
			result.append(Byte.parseByte("" + s1.charAt(i)) ^ Byte.parseByte(s2.charAt(i) + ""));
		}
		return result.toString();
	}

	public void addPermToPlayer(Player player, String permission) {
		PermissionAttachment attachment = player.addAttachment(hestia);
		attachment.setPermission(permission, true);
	}

	public void delPermFromPlayer(Player player, String permission) {
		// Denies the node only for a player with a loaded profile whose rank does not list it;
		// with no profile or no rank nothing changes.
		Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
		if (profile != null) {
			Rank rank = profile.getRank(false);
			if (rank != null) {
				if (!rank.getPermissions().contains(permission)) {
					PermissionAttachment attachment = player.addAttachment(hestia);
					attachment.setPermission(permission, false);
				}
			}
		}
	}
}
