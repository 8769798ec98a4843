/*
 * Checked exception for a failed cache operation, with a message and optionally its cause.
 */
package com.jalrorio.web.lte.cache;

/**
 * 缓存操作失败
 */
public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;

	public CacheException(String msg) {
		super(msg);
	}

	public CacheException(String msg, Throwable e) {
		super(msg, e);
	}
}
