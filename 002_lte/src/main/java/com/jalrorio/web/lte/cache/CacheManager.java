/*
 * Static front for one in-memory cache provider: get and set pick the region's cache, creating it
 * on first use. Any CacheException is logged and swallowed, so callers only ever see a null miss
 * or a lost set.
 */
package com.jalrorio.web.lte.cache;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;

import java.io.Serializable;

/**
 * 缓存入口: 一个程序自建的{@link ICacheProvider}，每个region一个{@link ICache}。
 * cache.switch关闭时get总是返回null，set不保存。
 */
public class CacheManager {
	private static final Logger log = Logger.getLogger(CacheManager.class);

	private static final ICacheProvider provider = new MemoryCacheProvider();

	static {
		// Started once when the class loads; a failure is only logged and the class still loads.
		try {
			provider.start();
		} catch (CacheException e) {
			log.error("CacheManager, failt to start cache provider!", e);
		}
	}

	public static Object get(String region, Object key) {
		if (!Const.cacheSwitch()) {
			return null;
		}
		try {
			// autoCreate true: a region read before any set is created empty, so the lookup gives
			// null rather than failing.
			return provider.buildCache(region, true).get(key);
		} catch (CacheException e) {
			log.error("CacheManager->get, failt to get " + region + " cache!", e);
			return null;
		}
	}

	public static void set(String region, Object key, Serializable value) {
		if (!Const.cacheSwitch()) {
			return;
		}
		try {
			provider.buildCache(region, true).put(key, value);
		} catch (CacheException e) {
			log.error("CacheManager->set, failt to set " + region + " cache!", e);
		}
	}
}
