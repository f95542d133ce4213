/*
 * Runtime-retained method annotation naming a cache and a key expression to evict; @Inherited has
 * no effect on annotations placed on methods.
 */
package com.torrorex.l2cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface L2CacheEvict {
    String cacheNames() default "base-object-cache";

    String key() default "";
}
