/*
 * Minimal Spring setup showing the cache annotations. Config enables AspectJ proxies and registers
 * the aspect and BookService, whose methods bump a counter whenever their body runs. main calls
 * them in order and prints, for each call, whether the counter moved or the result came from
 * cache.
 */
package com.torrorex.l2cache.example;

import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.aspect.L2CacheAspect;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

public class Example {
    @Configuration
    @EnableAspectJAutoProxy
    public static class Config {
        @Bean
        public L2CacheAspect l2CacheAspect() {
            return new L2CacheAspect("example");
        }

        @Bean
        public BookService bookService() {
            return new BookService();
        }
    }

    public static class BookService {
        private final AtomicInteger runs = new AtomicInteger();

        // How many times a method body ran.
        public int runs() {
            return runs.get();
        }

        /**
         * Keys name the argument three ways: by name here, by position with #p0 in rename, and
         * through the root object in delete.
         */
        @L2Cacheable(cacheNames = "book", key = "#id")
        public String find(int id) {
            runs.incrementAndGet();
            return "book " + id;
        }

        @L2CachePut(cacheNames = "book", key = "#p0")
        public String rename(int id, String title) {
            runs.incrementAndGet();
            return title;
        }

        @L2CacheEvict(cacheNames = "book", key = "#root.args[0]")
        public void delete(int id) {
            runs.incrementAndGet();
        }

        /**
         * There is no cache name or key, so the defaults apply; once cached, total keeps returning
         * the count from its first run.
         */
        @L2Cacheable
        public int total() {
            return runs.incrementAndGet();
        }
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            BookService books = context.getBean(BookService.class);
            // On a fresh Redis the output runs: ran, cache, ran, cache (Dune), ran, ran, ran,
            // cache.
            for (String call : List.of("find", "find", "rename", "find", "delete", "find", "total", "total")) {
                int runs = books.runs();
                Object result = switch (call) {
                    case "find" -> books.find(1);
                    case "rename" -> books.rename(1, "Dune");
                    case "delete" -> {
                        books.delete(1);
                        yield null;
                    }
                    default -> books.total();
                };
                // Comparing the counter before and after the call is what tells a body run from a
                // cache hit.
                System.out.println(call + " -> " + result + (books.runs() > runs ? " (method ran)" : " (from cache)"));
            }
        }
    }
}
