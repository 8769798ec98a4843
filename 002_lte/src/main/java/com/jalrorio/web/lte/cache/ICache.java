/*
 * Contract for a keyed object store with lookup, insert, replace, key listing, single and full
 * removal and teardown, each able to throw CacheException.
 */
package com.jalrorio.web.lte.cache;

import java.util.List;

/**
 * Minimalistic cache API
 */
public interface ICache {

	public Object get(Object key) throws CacheException;

	public void put(Object key, Object value) throws CacheException;

	public void update(Object key, Object value) throws CacheException;

	public List keys() throws CacheException;

	public void remove(Object key) throws CacheException;

	public void clear() throws CacheException;

	public void destroy() throws CacheException;

}
