/*
 * Root object for cache key expressions, so a key such as #root.args[0] reads the first argument
 * through getArgs. The getters return the stored references, and getArgs hands back the
 * constructor's array itself.
 */
package com.torrorex.l2cache.aspect;

import java.lang.reflect.Method;
import java.util.Collection;

import com.torrorex.l2cache.L2Cache;

public class L2CacheExpressionRootObject {
    private final Method method;

    private final Object[] args;

    private final Object target;

    private final Class<?> targetClass;

    public L2CacheExpressionRootObject(Collection<L2Cache<?>> caches, Method method, Object[] args, Object target, Class<?> targetClass) {
        this.method = method;
        this.args = args;
        this.target = target;
        this.targetClass = targetClass;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getTarget() {
        return target;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }
}
