/*
 * Handles messages arriving on the sync Redis channels and turns each one into an action on this
 * server. Five channels (connect, staffchat, adminchat, report, helpop) are relayed as chat to
 * online players who hold a matching permission. The others carry commands: kick a player, answer
 * or collect a server-list request, broadcast, run a console command, or reload a profile or rank
 * from storage. Fields in a message are split on "/-/", and "/_/" separates the details inside a
 * server reply. Work that touches players or the world, or reloads data, goes through the Bukkit
 * scheduler so it runs on the main thread.
 */
package me.quartz.hestia.sync.redis;

import java.util.Objects;
import java.util.UUID;

import me.quartz.hestia.Hestia;
import me.quartz.hestia.commands.server.Server;
import me.quartz.hestia.commands.server.SystemCMD;
import me.quartz.hestia.data.system.profile.Profile;
import me.quartz.hestia.data.system.rank.Rank;
import me.quartz.libs.jedis.jedis.JedisPubSub;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RedisListener extends JedisPubSub {
	
	private Hestia hestia;
	public RedisListener(Hestia hestia) {
		this.hestia = hestia;
	}

	@Override
	public void onMessage(String channel, String message) {
		// Channel names are matched case-insensitively; the five relay channels fall to the final
		// else branch.
		if (!channel.equalsIgnoreCase("connect") && !channel.equalsIgnoreCase("staffchat") && !channel.equalsIgnoreCase("adminchat") && !channel.equalsIgnoreCase("report") && !channel.equalsIgnoreCase("helpop")) {
			if (channel.equalsIgnoreCase("kick")) {
				// Expects "name/-/reason"; a message without "/-/" throws
				// ArrayIndexOutOfBoundsException at parts[1].
				String[] parts = message.split("/-/");
				String playerName = parts[0];
				String reason = parts[1];
				Player player = Bukkit.getPlayer(playerName);
				// Players not online here are ignored, so every subscribed server can receive the
				// same kick and only the one holding the player acts.
				if (player != null) Bukkit.getScheduler().runTask(hestia, () -> player.kickPlayer(ChatColor.translateAlternateColorCodes('&', reason)));
			} else if (channel.equalsIgnoreCase("servers")) {
				// Enabled plugins are white and disabled ones red, each followed by a gray ", ",
				// so the list ends with a trailing separator.
				StringBuilder sb = new StringBuilder();
				for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
					sb.append((plugin.isEnabled() ? ChatColor.WHITE + plugin.getName() : ChatColor.RED + plugin.getName())).append(ChatColor.GRAY).append(", ");
				}
				// The reply starts with the incoming message (the asking server's name), so only
				// that server keeps it; with 12 of 100 slots used it reads
				// "asker/-/thisname/_/version/_/12/_/100/_/plugins".
				hestia.getRedisManager().getRedisPublish().pub("server", message + "/-/" + hestia.getConfig().getString("server.server-name") +
						"/_/" + Bukkit.getServer().getBukkitVersion() + "/_/" + Bukkit.getServer().getOnlinePlayers().size() + "/_/" +
						Bukkit.getMaxPlayers() + "/_/" + sb.toString());
			} else if (channel.equalsIgnoreCase("alert")) {
				Bukkit.broadcastMessage(message);
			} else if (channel.equalsIgnoreCase("server")) {
				String[] parts = message.split("/-/");
				String server = parts[0];
				String target = parts[1];
				String[] info = target.split("/_/");
				if (server.equalsIgnoreCase(hestia.getConfig().getString("server.server-name"))) {
					// info[2] and info[3] are the online and max player counts; a non-numeric
					// value throws NumberFormatException.
					SystemCMD.getServers().add(new Server(info[0], info[1], Integer.parseInt(info[2]), Integer.parseInt(info[3]), info[4]));
				}
			} else if (channel.equalsIgnoreCase("runcmd")) {
				// Expects "origin/-/sender/-/target/-/command"; a command that itself contains
				// "/-/" keeps only the part before it.
				String[] parts = message.split("/-/");
				String serverFrom = parts[0];
				String sender = parts[1];
				String server = parts[2];
				String cmd = parts[3];
				if (server.equalsIgnoreCase(hestia.getConfig().getString("server.server-name"))) {
					// callSyncMethod queues the command on the main thread and its Future is not
					// awaited, so the acknowledgement below is published before the command has
					// run.
					Bukkit.getScheduler().callSyncMethod(hestia, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
					hestia.getRedisManager().getRedisPublish().pub("runnedcmd", serverFrom + "/-/" + sender);
				}
			} else if (channel.equalsIgnoreCase("runnedcmd")) {
				String[] parts = message.split("/-/");
				String serverFrom = parts[0];
				String sender = parts[1];
				// Only the origin server records the sender as answered.
				if (serverFrom.equalsIgnoreCase(hestia.getConfig().getString("server.server-name"))) SystemCMD.getCommandSenders().add(sender);
			} else if (channel.equalsIgnoreCase("updateplayer")) {
				// The message is the player's UUID. The profile is read again from storage a second
				// later, once the sender's write (made on its own thread) has landed.
				Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> {
				UUID uuid = UUID.fromString(message);
				// Any data-storage value other than MySQL (case-insensitive) reads from MongoDB; a
				// null result leaves the loaded profiles unchanged.
				Profile profile = hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL") ? hestia.getProfileMySQL().createPlayer(uuid) : hestia.getProfileMongoDB().createPlayer(uuid);
				if (profile != null) {
					for (Profile loaded : hestia.getProfiles()) {
						if (loaded != null && Objects.equals(loaded.getUuid(), profile.getUuid())) {
							hestia.getProfiles().remove(loaded);
						}
					}
					hestia.getProfiles().add(profile);
				}
				}, 20);
			} else if (channel.equalsIgnoreCase("updaterank")) {
				// Read again from storage, not from the loaded ranks, as for updateplayer. The loaded
				// rank of the message's name goes either way: after a rename the store has none.
				Bukkit.getScheduler().scheduleSyncDelayedTask(hestia, () -> {
				Rank rank = hestia.getConfig().getString("data-storage").equalsIgnoreCase("MySQL") ? hestia.getRankMySQL().getRank(message) : hestia.getRankMongoDB().getRank(message);
				for (Rank loaded : hestia.getRanks()) {
					// The name match here is case-sensitive, unlike most rank lookups in these
					// files.
					if (loaded != null && loaded.getName().equals(message)) {
						hestia.getRanks().remove(loaded);
					}
				}
				if (rank != null) {
					hestia.getRanks().add(rank);
				}
				}, 20);
			}
		} else {
			for (Player player : Bukkit.getOnlinePlayers()) {
				if (channel.equalsIgnoreCase("connect")) {
					// The permission node is "hestia." plus the channel, with report and helpop
					// both mapped to "notify": "connect" needs hestia.connect. Connect messages
					// ignore the player's alerts setting.
					if (player.hasPermission("hestia." + channel.replace("report", "notify").replace("helpop", "notify"))) {
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
					}
				} else {
					// The other channels also need a loaded profile with alerts on, e.g. helpop
					// needs hestia.notify; a player with no profile gets nothing.
					Profile profile = Profile.getProfile(player.getUniqueId(), hestia);
					if (profile != null && profile.isAlerts() && player.hasPermission("hestia." +
							channel.replace("report", "notify").replace("helpop", "notify"))) {
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
					}
				}
			}
		}
	}

	/**
	 * Pattern and subscription callbacks do nothing; only plain channel messages lead to an
	 * action.
	 */
	@Override
	public void onPMessage(String pattern, String channel, String message) {

	}

	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
	}

	@Override
	public void onUnsubscribe(String channel, int subscribedChannels) {

	}

	@Override
	public void onPUnsubscribe(String pattern, int subscribedChannels) {

	}

	@Override
	public void onPSubscribe(String pattern, int subscribedChannels) {

	}
}
