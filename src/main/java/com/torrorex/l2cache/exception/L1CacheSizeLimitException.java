/*
 * Unchecked error raised when a cache's L1 has no room for a new key.
 */
package com.torrorex.l2cache.exception;

public class L1CacheSizeLimitException extends RuntimeException {
    public L1CacheSizeLimitException(String message) {
        super(message);
    }
}
