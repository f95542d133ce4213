/*
 * Process-wide singleton holding the shared Redis pool and the registry of caches by name. The
 * builder registers caches through it, and each L2Cache takes the pool when it is constructed.
 */
package com.torrorex.l2cache;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPooled;

public class L2CacheManager {
    private static final L2CacheManager INSTANCE = new L2CacheManager();

    /**
     * Read once when the class loads, so the l2cache.redis property must be set before first use.
     */
    private final URI redisUri = URI.create(System.getProperty("l2cache.redis", "redis://localhost:6379"));

    private final JedisPooled redis = new JedisPooled(redisUri);

    private final Map<String, L2Cache<?>> caches = new ConcurrentHashMap<>();

    public static L2CacheManager getInstance() {
        return INSTANCE;
    }

    public boolean exist(String name) {
        return caches.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public <V> L2Cache<V> get(String name) {
        return (L2Cache<V>) caches.get(name);
    }

    @SuppressWarnings("unchecked")
    <V> L2Cache<V> register(String name, L2CacheConfig config) {
        // computeIfAbsent builds at most one cache per name, and configs passed later for that
        // name are ignored.
        return (L2Cache<V>) caches.computeIfAbsent(name, n -> new L2Cache<V>(config));
    }

    JedisPooled redis() {
        return redis;
    }

    // A subscribed connection serves nothing else, so each subscriber opens its own.
    Jedis connect() {
        return new Jedis(redisUri);
    }
}
