/*
 * Drives the annotation aspect through a Spring context holding the example BookService and Other,
 * counting method-body runs to tell cache hits from real calls. Each test instance takes its id
 * from nanoTime, so its keys are unlikely to meet entries left in Redis by earlier runs.
 */
package com.torrorex.l2cache;

import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.example.Example;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class L2CacheAspectTest {
    private static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext(Example.Config.class, Other.class);

    private final Example.BookService books = CONTEXT.getBean(Example.BookService.class);

    private final Other other = CONTEXT.getBean(Other.class);

    private final int id = (int) System.nanoTime();

    public static class Other {
        @L2CacheEvict(cacheNames = "never-built")
        public int drop(int id) {
            return id;
        }

        @L2Cacheable
        public int echo(int id) {
            return id;
        }

        @L2CachePut(cacheNames = "book", key = "#id", cacheNull = false)
        public String forget(int id) {
            return null;
        }

        @L2Cacheable(cacheNames = "tiny", key = "#id", l1Limit = 1)
        public int tiny(int id) {
            return id;
        }
    }

    @Test
    void readPutAndEvictByNameIndexAndRootObject() {
        int runs = books.runs();
        assertEquals("book " + id, books.find(id));
        assertEquals("book " + id, books.find(id));
        assertEquals(runs + 1, books.runs());
        books.rename(id, "Dune");
        assertEquals("Dune", books.find(id));
        other.forget(id);
        assertEquals("Dune", books.find(id));
        books.delete(id);
        assertEquals("book " + id, books.find(id));
        assertEquals(runs + 4, books.runs());
    }

    @Test
    void defaultKeyAndCache() {
        // The second total comes from cache, since a fresh body run would return a higher count.
        assertEquals(books.total(), books.total());
        other.echo(id);
        // Getting id + 1 back shows that the default key differs by argument.
        assertEquals(id + 1, other.echo(id + 1));
    }

    @Test
    void evictOnCacheNeverBuiltRunsMethod() {
        assertEquals(id, other.drop(id));
        assertFalse(L2CacheManager.getInstance().exist("never-built"));
    }

    @Test
    void fullL1CallsMethodUncached() {
        other.tiny(id);
        // With l1Limit 1 the second key finds L1 full, yet the call still returns the method's
        // result.
        assertEquals(id + 1, other.tiny(id + 1));
    }
}
