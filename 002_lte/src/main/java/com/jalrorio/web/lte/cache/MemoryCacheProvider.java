/*
 * Hands out one MemoryCache per region name from a concurrent map. start does nothing, and stop
 * empties every cache and then forgets them all.
 */
package com.jalrorio.web.lte.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 内存缓存Provider，按region名保存{@link MemoryCache}
 */
public class MemoryCacheProvider implements ICacheProvider {

	private final ConcurrentMap<String, MemoryCache> caches = new ConcurrentHashMap<String, MemoryCache>();

	@Override
	public ICache buildCache(String regionName, boolean autoCreate) {
		if (autoCreate) {
			// computeIfAbsent gives concurrent first calls for one region the same instance.
			return caches.computeIfAbsent(regionName, r -> new MemoryCache());
		}
		// Without autoCreate an unknown region gives null.
		return caches.get(regionName);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		cleanAll();
		caches.clear();
	}

	@Override
	public void cleanAll() {
		for (MemoryCache cache : caches.values()) {
			cache.destroy();
		}
	}
}
