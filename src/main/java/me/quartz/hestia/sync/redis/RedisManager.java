/*
 * Holds the Redis publisher and the per-channel subscribers. All of them connect using the
 * sync.host, sync.port and sync.password settings. The one-argument constructor also creates a
 * RedisListener, while the two-argument one builds only the publisher and leaves redisListener
 * null. createListener opens a separate subscriber for one channel, gives it its own
 * RedisListener, starts it and indexes it by channel name.
 */
package me.quartz.hestia.sync.redis;

import com.allatori.annotations.DoNotRename;

import java.util.HashMap;

import me.quartz.hestia.Hestia;

@DoNotRename
public class RedisManager {
	
	@DoNotRename
	public RedisListener redisListener;
	@DoNotRename
	public RedisPublish redisPublish;
	/**
	 * Keyed by channel; a second createListener for the same channel overwrites the entry, so the
	 * map reaches only the latest subscriber.
	 */
	@DoNotRename
	private HashMap<String, RedisSubscribe> redisListenerList = new HashMap<>();
	
	@DoNotRename
	public HashMap<String, RedisSubscribe> getRedisListenerList() {
		return redisListenerList;
	}

	public RedisManager(Hestia hestia) {
		redisListener = new RedisListener(hestia);
		// An empty password setting becomes null, so the publisher gets no password.
		redisPublish = new RedisPublish(hestia.getConfig().getString("sync.host"), hestia.getConfig().getInt("sync.port"),
				(hestia.getConfig().getString("sync.password").equalsIgnoreCase("") ? null : hestia.getConfig().getString("sync.password")));
	}
	
	/**
	 * The flag is never read; it only selects this constructor.
	 */
	public RedisManager(Hestia hestia, boolean ignored) {
		redisPublish = new RedisPublish(hestia.getConfig().getString("sync.host"), hestia.getConfig().getInt("sync.port"),
				(hestia.getConfig().getString("sync.password").equalsIgnoreCase("") ? null : hestia.getConfig().getString("sync.password")));
	}
	
	@DoNotRename
	public RedisPublish getRedisPublish() {
		return redisPublish;
	}
	
	@DoNotRename
	public void createListener(Hestia hestia, String channel) {
		RedisSubscribe redisSubscribe = new RedisSubscribe(hestia.getConfig().getString("sync.host"), hestia.getConfig().getInt("sync.port"),
				(hestia.getConfig().getString("sync.password").equalsIgnoreCase("") ? null : hestia.getConfig().getString("sync.password")));
		redisSubscribe.setChannelAndListener(new RedisListener(hestia), channel);
		redisSubscribe.start();
		redisListenerList.put(channel, redisSubscribe);
	}
}
