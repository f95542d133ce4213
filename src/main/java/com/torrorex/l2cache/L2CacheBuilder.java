/*
 * Fluent builder that fills one L2CacheConfig and registers it with the manager under a name;
 * broadcast and version can only be set through a config passed to config(...).
 */
package com.torrorex.l2cache;

import java.util.concurrent.TimeUnit;

public class L2CacheBuilder {
    private L2CacheConfig config = new L2CacheConfig();

    public static L2CacheBuilder builder() {
        return new L2CacheBuilder();
    }

    public L2CacheBuilder l1Limit(int l1Limit) {
        config.setL1Limit(l1Limit);
        return this;
    }

    public L2CacheBuilder expireAfterWrite(long expire, TimeUnit unit) {
        config.setDefaultExpireAfterWrite(expire);
        config.setDefaultExpireAfterWriteTimeUnit(unit);
        return this;
    }

    public L2CacheBuilder l2Prefix(String l2Prefix) {
        config.setL2Prefix(l2Prefix);
        return this;
    }

    /**
     * Replaces the whole config, so any settings made earlier on this builder are lost.
     */
    public L2CacheBuilder config(L2CacheConfig config) {
        this.config = config;
        return this;
    }

    // A name already registered returns the cache built first.
    public <V> L2Cache<V> buildCache(String name) {
        config.setName(name);
        return L2CacheManager.getInstance().register(name, config);
    }
}
