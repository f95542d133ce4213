/*
 * Mutable settings read by L2Cache. The name and prefix form its namespace once, at construction,
 * while the limit, version flag and default expiry are read on each use.
 */
package com.torrorex.l2cache;

import java.util.concurrent.TimeUnit;

public class L2CacheConfig {
    private String name;

    /**
     * If left null, string concatenation makes the namespace begin with "null".
     */
    private String l2Prefix;

    /**
     * Default L1 limit of 100 keys; ensureRoom throws once that many live keys are held.
     */
    private int l1Limit = 100;

    private boolean broadcast;

    /**
     * Version checking is on by default, and broadcast is off.
     */
    private boolean version = true;

    /**
     * A default of 0 makes puts without a unit persist in Redis and never expire in L1.
     */
    private long defaultExpireAfterWrite;

    private TimeUnit defaultExpireAfterWriteTimeUnit = TimeUnit.SECONDS;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getL2Prefix() {
        return l2Prefix;
    }

    public void setL2Prefix(String l2Prefix) {
        this.l2Prefix = l2Prefix;
    }

    public int getL1Limit() {
        return l1Limit;
    }

    public void setL1Limit(int l1Limit) {
        this.l1Limit = l1Limit;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean isVersion() {
        return version;
    }

    public void setVersion(boolean version) {
        this.version = version;
    }

    public long getDefaultExpireAfterWrite() {
        return defaultExpireAfterWrite;
    }

    public void setDefaultExpireAfterWrite(long defaultExpireAfterWrite) {
        this.defaultExpireAfterWrite = defaultExpireAfterWrite;
    }

    public TimeUnit getDefaultExpireAfterWriteTimeUnit() {
        return defaultExpireAfterWriteTimeUnit;
    }

    public void setDefaultExpireAfterWriteTimeUnit(TimeUnit defaultExpireAfterWriteTimeUnit) {
        this.defaultExpireAfterWriteTimeUnit = defaultExpireAfterWriteTimeUnit;
    }
}
