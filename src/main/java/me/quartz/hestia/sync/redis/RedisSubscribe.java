package me.quartz.hestia.sync.redis;

import me.quartz.libs.jedis.jedis.Jedis;

/**
 * One subscription on its own thread, because subscribe blocks until the listener unsubscribes.
 * The listener's onMessage runs on this thread.
 */
public class RedisSubscribe extends Thread {

    private String host;
    private int port;
    private String password;
    private RedisListener listener;
    private String channel;

    /**
     * password is null when Redis needs no AUTH.
     */
    public RedisSubscribe(String host, int port, String password) {
        this.host = host;
        this.port = port;
        this.password = password;
    }

    public void setChannelAndListener(RedisListener listener, String channel) {
        this.listener = listener;
        this.channel = channel;
    }

    /**
     * listener.unsubscribe() ends the subscription and so this thread.
     */
    public RedisListener getListener() {
        return listener;
    }

    @Override
    public void run() {
        try (Jedis jedis = new Jedis(host, port)) {
            if (password != null) {
                jedis.auth(password);
            }
            jedis.subscribe(listener, channel);
        }
    }
}
