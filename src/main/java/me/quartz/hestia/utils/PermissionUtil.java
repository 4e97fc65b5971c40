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
	public void changeRank(Rank rankP, Profile profile) {
		Player player = Bukkit.getPlayer(profile.getUuid());
		if (rankP != null) {
			if (player != null) {
				for (String inherits : rankP.getInheritance()) {
					Rank rank;
					rank = Rank.getRank(inherits, hestia);
					if (rank != null) {
						for (String permissions : rank.getPermissions()) {
							if (!profile.getPermissions().contains(permissions)) {
								PermissionAttachment attachment = player.addAttachment(hestia);
								attachment.setPermission(permissions, false);
							}
						}
					}
				}
			}
			if (player != null) {
				for (String permissions : rankP.getPermissions()) {
					if (!profile.getPermissions().contains(permissions)) {
						PermissionAttachment attachment = player.addAttachment(hestia);
						attachment.setPermission(permissions, false);
					}
				}
			}
		}
		if (player != null) {
			Rank rank = profile.getRank(false);
			if (rank != null) {
				for (String permissions : rank.getPermissions()) {
					if (!permissions.equalsIgnoreCase("") && !permissions.equalsIgnoreCase(" ")) {
						PermissionAttachment attachment = player.addAttachment(hestia);
						attachment.setPermission(permissions, true);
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
						for (String permissions : inherit.getPermissions()) {
							PermissionAttachment attachment = player.addAttachment(hestia);
							attachment.setPermission(permissions, true);
						}
					}
				}
			}
		}
	}
	
	public void addPermToRank(Rank rank, String permissions) {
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
							PermissionAttachment attachment = player.addAttachment(hestia);
							attachment.setPermission(permissions, true);
						}
					}
				}
			});
		}
	}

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
	
	public void removePermToRank(Rank rank, String permissions) {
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
							if (!profile.getPermissions().contains(permissions) && !checkRank.getPermissions().contains(permissions)) {
								PermissionAttachment attachment = player.addAttachment(hestia);
								attachment.setPermission(permissions, false);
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

	public void addPermToPlayer(Player player, String permissions) {
		PermissionAttachment attachment = player.addAttachment(hestia);
		attachment.setPermission(permissions, true);
	}

	public void delPermFromPlayer(Player player, String permissions) {
		Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
		if (profile != null) {
			Rank rank = profile.getRank(false);
			if (rank != null) {
				if (!rank.getPermissions().contains(permissions)) {
					PermissionAttachment attachment = player.addAttachment(hestia);
					attachment.setPermission(permissions, false);
				}
			}
		}
	}
}
