/*
 * Hands out strictly increasing longs taken from the millisecond clock, under a class lock.
 */
package com.jalrorio.web.lte.utils;

/**
 * 唯一id: 毫秒时间乘以1000再加序号，重启后也不重复
 */
public class Idw {

	private static long last = 0;

	public static synchronized long id() {
		long id = System.currentTimeMillis() * 1000;
		// Two calls in the same millisecond 5 give 5000 and then 5001; a clock that steps back
		// still gives last + 1.
		if (id <= last) {
			id = last + 1;
		}
		last = id;
		return id;
	}
}
