/*
 * AspectJ aspect that routes calls of methods carrying the three cache annotations through a named
 * L2Cache. Each advice first derives a key, either from the annotation's SpEL expression or from
 * the method signature and arguments, then looks the cache up in L2CacheManager. For cacheable and
 * put, a missing cache is built from the annotation's settings; eviction never builds one.
 * Cacheable reads through the cache, put always runs the method before storing, and evict removes
 * the key before running the method.
 */
package com.torrorex.l2cache.aspect;

import com.torrorex.l2cache.L2Cache;
import com.torrorex.l2cache.L2CacheBuilder;
import com.torrorex.l2cache.L2CacheConfig;
import com.torrorex.l2cache.L2CacheManager;
import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.exception.L1CacheSizeLimitException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Aspect
public class L2CacheAspect {
    private static final Logger LOGGER = LoggerFactory.getLogger(L2CacheAspect.class);

    private SpelExpressionParser parser = new SpelExpressionParser();

    private DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();

    /**
     * Prefix copied into every cache built here, both the default cache and those built from
     * annotations.
     */
    private String l2Prefix;

    public L2CacheAspect(String l2Prefix) {
        this.l2Prefix = l2Prefix;
        //初始化默认提供的缓存配置
        this.initBaseCacheIntoL2CacheGroup();
    }

    /**
     * Builds the cache named by the annotations' default cacheNames at construction, with an L1
     * limit of 100 and 120-second write expiry.
     */
    private void initBaseCacheIntoL2CacheGroup() {
        L2CacheBuilder.builder()
                .l1Limit(100)
                .expireAfterWrite(120L, TimeUnit.SECONDS)
                .l2Prefix(l2Prefix)
                .buildCache("base-object-cache");
    }

    @Around(value = "@annotation(l2Cacheable)")
    public Object executeCacheableCall(ProceedingJoinPoint pjp, L2Cacheable l2Cacheable) throws Throwable {
        String key = generateKeyBySpEL(l2Cacheable.cacheNames(), l2Cacheable.key(), pjp);
        L2Cache<Object> l2Cache = getCache(l2Cacheable.cacheNames(), createConfig(l2Cacheable), true);
        Object res;
        try {
            // A zero expire is passed with a null unit rather than the annotation's unit.
            res = l2Cache.computeIfAbsent(key, k -> {
                Object result = null;
                try {
                    result = pjp.proceed();
                } catch (Throwable throwable) {
                    // The lambda cannot throw checked exceptions, so doThrow rethrows the original
                    // throwable unchanged instead of wrapping it.
                    doThrow(throwable);
                }
                return result;
            }, l2Cacheable.cacheNull(), l2Cacheable.expire(), l2Cacheable.expire() == 0 ? null : l2Cacheable.expireUnit());
        } catch (L1CacheSizeLimitException ex) {
            LOGGER.error(ex.getMessage(), ex);
            // On an L1 size limit failure the call falls back to invoking the method directly,
            // uncached.
            res = pjp.proceed();
        }
        return res;
    }

    @Around(value = "@annotation(l2CachePut)")
    public Object executeCachePutCall(ProceedingJoinPoint pjp, L2CachePut l2CachePut) throws Throwable {
        String key = generateKeyBySpEL(l2CachePut.cacheNames(), l2CachePut.key(), pjp);
        //调用业务方法
        Object result = pjp.proceed();
        // The method has already run, so an exception from it leaves the cache untouched and is
        // never caught here.
        L2Cache<Object> l2Cache = getCache(l2CachePut.cacheNames(), createConfig(l2CachePut), true);
        try {
            // Null results are stored only when cacheNull is true; a size-limit failure is only
            // logged and the result is still returned.
            if (result != null || l2CachePut.cacheNull()) {
                l2Cache.put(key, result, l2CachePut.expire(), l2CachePut.expire() == 0 ? null : l2CachePut.expireUnit());
            }
        } catch (L1CacheSizeLimitException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return result;
    }

    @Around(value = "@annotation(l2CacheEvict)")
    public Object executeCacheEvictCall(ProceedingJoinPoint pjp, L2CacheEvict l2CacheEvict) throws Throwable {
        String key = generateKeyBySpEL(l2CacheEvict.cacheNames(), l2CacheEvict.key(), pjp);
        // Eviction never builds a cache: if none by this name exists, there is nothing to remove.
        L2Cache<Object> l2Cache = getCache(l2CacheEvict.cacheNames(), null, false);
        if (l2Cache != null) {
            // Removal happens before proceeding, so the entry is gone even if the method then
            // throws.
            l2Cache.remove(key);
        }
        return pjp.proceed();
    }

    //用于根据业务注解配置初始化缓存配置参数对象
    private L2CacheConfig createConfig(Object cacheAnnotation) {
        L2CacheConfig cacheConfig = new L2CacheConfig();
        cacheConfig.setL2Prefix(l2Prefix);
        if (cacheAnnotation instanceof L2Cacheable) {
            L2Cacheable l2CacheAnnotation = (L2Cacheable) cacheAnnotation;
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
            cacheConfig.setL1Limit(l2CacheAnnotation.l1Limit());
            cacheConfig.setBroadcast(l2CacheAnnotation.broadcast());
            cacheConfig.setVersion(l2CacheAnnotation.version());
            cacheConfig.setDefaultExpireAfterWrite(l2CacheAnnotation.expire());
            cacheConfig.setDefaultExpireAfterWriteTimeUnit(l2CacheAnnotation.expireUnit());
        } else if (cacheAnnotation instanceof L2CachePut) {
            L2CachePut l2CacheAnnotation = (L2CachePut) cacheAnnotation;
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
            cacheConfig.setL1Limit(l2CacheAnnotation.l1Limit());
            cacheConfig.setBroadcast(l2CacheAnnotation.broadcast());
            cacheConfig.setVersion(l2CacheAnnotation.version());
            cacheConfig.setDefaultExpireAfterWrite(l2CacheAnnotation.expire());
            cacheConfig.setDefaultExpireAfterWriteTimeUnit(l2CacheAnnotation.expireUnit());
        } else if (cacheAnnotation instanceof L2CacheEvict) {
            L2CacheEvict l2CacheAnnotation = (L2CacheEvict) cacheAnnotation;
            cacheConfig.setName(l2CacheAnnotation.cacheNames());
        }
        return cacheConfig;
    }

    //工具方法：用于获取缓存实例
    private L2Cache<Object> getCache(String cacheName, L2CacheConfig cacheConfig, boolean createCache) {
        // An existing cache is returned as is, so the annotation's l1Limit, broadcast, version and
        // expiry only shape the cache in the call that first builds it.
        if (L2CacheManager.getInstance().exist(cacheName)) {
            return L2CacheManager.getInstance().get(cacheName);
        }
        if (!createCache) {
            return null;
        }
        return L2CacheBuilder.builder().config(cacheConfig).buildCache(cacheName);
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> void doThrow(Throwable e) throws E {
        throw (E) e;
    }

    //工具方法：用于提取方法动态参数
    private Object[] extractArgs(Method method, Object[] args) {
        if (!method.isVarArgs()) {
            return args;
        }
        // Flattens the trailing varargs array into the list, e.g. f(String a, Object... r) called
        // with ("x", [1, 2]) yields ["x", 1, 2].
        Object[] varArgs = ObjectUtils.toObjectArray(args[args.length - 1]);
        Object[] combinedArgs = new Object[args.length - 1 + varArgs.length];
        System.arraycopy(args, 0, combinedArgs, 0, args.length - 1);
        System.arraycopy(varArgs, 0, combinedArgs, args.length - 1, varArgs.length);
        return combinedArgs;
    }

    private String generateKeyBySpEL(String cacheName, String spELString, ProceedingJoinPoint joinPoint) {
        //获取连接点方法签名
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();

        //如果没有配置key的生成方式，则直接采用注解所在的方法签名作为key
        if (!StringUtils.hasText(spELString)) {
            // Fallback key is the signature text plus a deep rendering of the arguments, without
            // the cache-name prefix the SpEL branch adds.
            return methodSignature.toString() + Arrays.deepToString(joinPoint.getArgs());
        }

        //解析spEL表达式
        Expression expression = parser.parseExpression(spELString);
        // The root object gets the flattened varargs, while the named and pN variables below get
        // the raw arguments, so for a varargs method the last pN is the whole array.
        L2CacheExpressionRootObject rootObject = new L2CacheExpressionRootObject(null, methodSignature.getMethod(), extractArgs(methodSignature.getMethod(), joinPoint.getArgs()), joinPoint.getTarget(), joinPoint.getTarget().getClass());
        EvaluationContext context = new StandardEvaluationContext(rootObject);

        //获取被拦截方法参数名列表(使用Spring支持类库)
        String[] paramNames = nameDiscoverer.getParameterNames(methodSignature.getMethod());
        //参数值列表
        Object[] args = joinPoint.getArgs();
        //遍历参数填充环境
        for (int i = 0; i < args.length; i++) {
            // 以方法参数名为上下文变量赋值
            context.setVariable(paramNames[i], args[i]);
            // 兼容以下标形式访问参数 (p0 下标从0开始)
            context.setVariable("p" + i, args[i]);
        }

        // This default only affects the key text; the cache lookup uses the annotation's
        // cacheNames as given.
        if (StringUtils.isEmpty(cacheName)) {
            cacheName = "base-object-cache";
        }
        // E.g. cacheNames "user" and key "#id" with id 7 gives "user:7"; a null expression result
        // makes toString throw a NullPointerException here.
        return cacheName + ":" + expression.getValue(context).toString();
    }
}
