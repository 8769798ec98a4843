/*
 * Keeps one region's entries in a ConcurrentHashMap. put and update both overwrite, and destroy
 * only empties the map, so the instance stays usable afterwards.
 */
package com.jalrorio.web.lte.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 内存缓存，一个region一个实例
 */
public class MemoryCache implements ICache {

	private final ConcurrentMap<Object, Object> map = new ConcurrentHashMap<Object, Object>();

	@Override
	public Object get(Object key) {
		return map.get(key);
	}

	@Override
	public void put(Object key, Object value) {
		// ConcurrentHashMap throws NullPointerException for a null key or value, so null can't be
		// stored.
		map.put(key, value);
	}

	@Override
	public void update(Object key, Object value) {
		map.put(key, value);
	}

	@Override
	public List keys() {
		// A copy, so the list doesn't change when the map does later.
		return new ArrayList<Object>(map.keySet());
	}

	@Override
	public void remove(Object key) {
		map.remove(key);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public void destroy() {
		map.clear();
	}
}
