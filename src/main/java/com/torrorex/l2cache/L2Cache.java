/*
 * Two-level cache: a per-node map (L1) in front of Redis (L2). computeIfAbsent tries L1, then L2,
 * then the loader, and put writes Redis before the local map. Version mode checks each L1 hit
 * against Redis, and broadcast mode publishes each changed key so that subscribers drop their
 * copy.
 */
package com.torrorex.l2cache;

import com.torrorex.l2cache.exception.L1CacheSizeLimitException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.util.SerializationUtils;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.util.SafeEncoder;

// L2 holds a Redis hash per key: the serialized value and the version of the put that wrote it.
public class L2Cache<V> {
    private static final byte[] VERSION = SafeEncoder.encode("v");

    private static final byte[] DATA = SafeEncoder.encode("d");

    private final L2CacheConfig config;

    // The cache's prefix and name: L2 keys lie under it, and it names the broadcast channel.
    private final String namespace;

    private final JedisPooled redis = L2CacheManager.getInstance().redis();

    private final Map<String, Entry> l1 = new ConcurrentHashMap<>();

    /**
     * expireAt is in epoch milliseconds, with 0 meaning no expiry; version holds the bytes of the
     * counter value from the put that wrote the entry.
     */
    private record Entry(Object value, byte[] version, long expireAt) {
        boolean expired(long now) {
            return expireAt != 0 && expireAt <= now;
        }
    }

    public L2Cache(L2CacheConfig config) {
        this.config = config;
        // Prefix "test1" and name "c" give "test1:c", so key "k" is stored at "test1:c:k".
        this.namespace = config.getL2Prefix() + ":" + config.getName();
        if (config.isBroadcast()) {
            subscribe();
        }
    }

    @SuppressWarnings("unchecked")
    public V computeIfAbsent(String key, Function<? super String, ? extends V> loader, boolean cacheNull, long expire, TimeUnit unit) {
        long now = System.currentTimeMillis();
        byte[] l2Key = l2Key(key);
        Entry entry = l1.get(key);
        // In version mode an L1 hit also costs one HGET. A newer put elsewhere changes the version
        // and a removal makes it null, so either case falls through to L2.
        if (entry != null && !entry.expired(now)
                && (!config.isVersion() || Arrays.equals(entry.version(), redis.hget(l2Key, VERSION)))) {
            return (V) entry.value();
        }
        // An expired or stale entry already holds this key's slot. The check runs before the
        // loader, so a full L1 throws without loading anything.
        if (entry == null) {
            ensureRoom(key, now);
        }
        List<byte[]> hit = redis.hmget(l2Key, VERSION, DATA);
        if (hit.get(0) != null) {
            // A PTTL of -1 means no expiry and becomes expireAt 0; otherwise L1 ends when L2 does,
            // e.g. 200 ms left at now 1000 gives 1200.
            long ttl = redis.pttl(l2Key);
            Object value = deserialize(hit.get(1));
            l1.put(key, new Entry(value, hit.get(0), ttl == -1 ? 0 : now + ttl));
            return (V) value;
        }
        V value = loader.apply(key);
        if (value != null || cacheNull) {
            put(key, value, expire, unit);
        }
        return value;
    }

    public void put(String key, V value, long expire, TimeUnit unit) {
        if (unit == null) {
            expire = config.getDefaultExpireAfterWrite();
            unit = config.getDefaultExpireAfterWriteTimeUnit();
        }
        long ttl = unit.toMillis(expire);
        byte[] l2Key = l2Key(key);
        // INCR on the namespace's shared counter gives every put a distinct version for the check
        // in computeIfAbsent to compare.
        byte[] version = SafeEncoder.encode(String.valueOf(redis.incr(namespace + "#version")));
        redis.hset(l2Key, Map.of(VERSION, version, DATA, serialize(value)));
        // A ttl of zero or less calls PERSIST, which clears any expiry left by an earlier put of
        // the key.
        if (ttl > 0) {
            redis.pexpire(l2Key, ttl);
        } else {
            redis.persist(l2Key);
        }
        publish(key);
        long now = System.currentTimeMillis();
        ensureRoom(key, now);
        l1.put(key, new Entry(value, version, ttl > 0 ? now + ttl : 0));
    }

    public void remove(String key) {
        redis.del(l2Key(key));
        l1.remove(key);
        publish(key);
    }

    /**
     * Passes when L1 is under the limit or already holds the key. Otherwise expired entries are
     * purged, and a map that is still full throws; e.g. with limit 2 and live keys a and b, key c
     * is refused.
     */
    private void ensureRoom(String key, long now) {
        if (l1.size() < config.getL1Limit() || l1.containsKey(key)) {
            return;
        }
        l1.values().removeIf(entry -> entry.expired(now));
        if (l1.size() >= config.getL1Limit()) {
            throw new L1CacheSizeLimitException("L1 of " + namespace + " is full");
        }
    }

    private void publish(String key) {
        if (config.isBroadcast()) {
            redis.publish(namespace, key);
        }
    }

    /**
     * SUBSCRIBE blocks, so it runs on a daemon thread with its own connection. Each message drops
     * that key from L1, including messages this node published itself.
     */
    private void subscribe() {
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onSubscribe(String channel, int subscribedChannels) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String key) {
                l1.remove(key);
            }
        };
        Thread thread = new Thread(() -> {
            try (Jedis jedis = L2CacheManager.getInstance().connect()) {
                jedis.subscribe(listener, namespace);
            }
        }, "l2cache-" + namespace);
        thread.setDaemon(true);
        thread.start();
        try {
            // Waits up to five seconds so that publishes made right after construction are heard;
            // on timeout or interrupt, construction continues anyway.
            subscribed.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] l2Key(String key) {
        return SafeEncoder.encode(namespace + ":" + key);
    }

    // A stored null is an empty array.
    private static byte[] serialize(Object value) {
        return value == null ? new byte[0] : SerializationUtils.serialize(value);
    }

    @SuppressWarnings("deprecation")
    private static Object deserialize(byte[] bytes) {
        return bytes.length == 0 ? null : SerializationUtils.deserialize(bytes);
    }
}
