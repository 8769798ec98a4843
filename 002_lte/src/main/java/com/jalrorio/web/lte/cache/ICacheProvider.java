package com.jalrorio.web.lte.cache;

/**
 * 设计的缓存必须要继承自{@link ICache}.
 */
public interface ICacheProvider {

    /**
     * 构建Cache对象。
     */
    public ICache buildCache(String regionName, boolean autoCreate) throws CacheException;

    /**
     * 启动缓存Provider。
     */
    public void start() throws CacheException;

    /**
     * 取消缓存Provider时被调用。
     */
    public void stop();

    /**
     * 清空全部缓存。
     */
    public void cleanAll();

}
