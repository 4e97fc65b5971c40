package me.quartz.hestia.sync.redis;

import me.quartz.libs.jedis.jedis.Jedis;
import me.quartz.libs.jedis.jedis.JedisPool;
import me.quartz.libs.jedis.jedis.JedisPoolConfig;
import me.quartz.libs.jedis.jedis.Protocol;

/**
 * Publishes on Redis. Callers run on the main thread and on worker threads, so every publish
 * borrows its own connection from the pool.
 */
public class RedisPublish {

    private JedisPool jedisPool;

    /**
     * password is null when Redis needs no AUTH.
     */
    public RedisPublish(String host, int port, String password) {
        jedisPool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, password);
    }

    public void pub(String channel, String message) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.publish(channel, message);
        }
    }
}
